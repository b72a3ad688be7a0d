package com.drasatia.client.webservice.bandwidth;

import java.util.Set;

import neo.util.StatusSource;

/**
 * Collects values (response times, byte counts) for the performance monitor.
 */
public interface LongHitCollector extends StatusSource {

    void hit();

    void hit(long pValue);

    /**
     * Returns the statistic under one of the getStatisticKeys names.
     */
    Number getStatistic(String pKey);

    Set<String> getStatisticKeys();
}
