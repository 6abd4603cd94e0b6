package com.sollario.reader_sdk.component.object.content;

/**
 * A named section of an edition, starting at a page number.
 */
public class ReaderSection {

    public int startPage;
    public String name;
}
