package com.sollario.reader_sdk.activity;

import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.fragment.reader.IReader;

/**
 * An activity that hosts a reader; the reader loader reuses its reader for later loads.
 */
public interface IReaderContainer {

    IReader<? extends PageCollection> getReader();

    void setReader(IReader<? extends PageCollection> reader);
}
