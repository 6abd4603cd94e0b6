package com.sollario.reader_sdk.component.reader;

/**
 * The reader loader ReaderManager hands out; every load path is ReaderLoader's.
 */
public class PSReaderLoader extends ReaderLoader {
}
