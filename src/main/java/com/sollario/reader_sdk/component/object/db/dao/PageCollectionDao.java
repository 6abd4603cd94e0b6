package com.sollario.reader_sdk.component.object.db.dao;

/**
 * Common type of the DAOs that store page collections (editions).
 */
public interface PageCollectionDao {
}
