package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;

/**
 * Advert settings of the reader, read from config. Carried as a whole; nothing reads into it yet.
 */
public class PSAdvert implements Serializable {

    public PSAdvert() { }
}
