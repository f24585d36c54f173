package com.pririmex.offlinesurveys.Models.Iterators;

import java.util.Iterator;

/**
 * Interface for iterators that also get closed
 * @param <T> type of the iterated elements
 */
public interface CloseableIterator<T> extends Iterator<T> {

    /**
     * Close the iterator
     */
    void close();
}
