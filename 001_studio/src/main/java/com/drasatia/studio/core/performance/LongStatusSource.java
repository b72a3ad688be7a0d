/*
 * Keeps a running minimum, maximum, count, integer average and last value of the long samples
 * passed to hit. It reports them as a JSON object, as plain text, or one statistic at a time by
 * key. hit and reset are synchronized, so each update of the related counters happens as one step;
 * readers take each value from its AtomicLong without the lock.
 */
package com.drasatia.studio.core.performance;

import com.drasatia.client.webservice.bandwidth.LongHitCollector;
import com.drasatia.common.util.JSONMap;
import com.drasatia.nursery.Inject;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Accumulates statistics about value of the long type for performance sensor.
 * 
 * 
 */
public final class LongStatusSource implements LongHitCollector {

    /**
     * Insertion-ordered and read-only; the names match the cases in getStatistic and the JSON
     * keys.
     */
    private static final Set<String> KEYS = Collections.unmodifiableSet(new LinkedHashSet<String>() {

        {
            add("minValue");
            add("maxValue");
            add("count");
            add("averageValue");
            add("lastValue");
        }
    });

    @Inject
    private String mDescription;
    @Inject
    private String mCountUnit;
    @Inject
    private String mValueUnit;

    /**
     * -1 marks that no sample has been seen yet; hit replaces any negative minimum with the next
     * value.
     */
    private AtomicLong mMin = new AtomicLong(-1);
    /**
     * Starts at 0, so the maximum stays 0 until a positive value arrives.
     */
    private AtomicLong mMax = new AtomicLong(0);
    private AtomicLong mCount = new AtomicLong(0);
    private AtomicLong mAverage = new AtomicLong(0);
    private AtomicLong mSum = new AtomicLong(0);
    private AtomicLong mLastValue = new AtomicLong(-1);

    /**
     * {@inheritDoc}
     */
    @Override
    public String getReport(String pType) {

        if ("application/json".equals(pType)) {

            return getReportAsJson();
        }
        if ("text/plain".equals(pType)) {

            return getReportAsPlainText();
        }

        // Any other type, including null, is rejected; calling equals on the constant string
        // avoids a NullPointerException.
        throw new IllegalArgumentException(String.format("Report format '%s' is unsupported", pType));
    }

    private String getReportAsJson() {

        final JSONMap jsonMap = new JSONMap();

        jsonMap.put("description", mDescription);
        jsonMap.put("minValue", mMin.get());
        jsonMap.put("maxValue", mMax.get());
        jsonMap.put("count", mCount.get());
        jsonMap.put("averageValue", mAverage.get());
        jsonMap.put("lastValue", mLastValue.get());

        return jsonMap.toString();
    }

    private String getReportAsPlainText() {

        final StringBuilder sb = new StringBuilder();

        sb.append(mDescription).append(": ");
        sb.append("Since last sample: ");
        sb.append(mCount.get()).append(" ").append(mCountUnit).append(", ");
        sb.append("min: ").append(mMin.get()).append(" ").append(mValueUnit).append(", ");
        sb.append("max: ").append(mMax.get()).append(" ").append(mValueUnit).append(", ");
        sb.append("average: ").append(mAverage.get()).append(" ").append(mValueUnit).append(", ");
        sb.append("last: ").append(mLastValue.get()).append(" ").append(mValueUnit);

        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void reset() {

        mMin.set(-1);
        mMax.set(0);
        mCount.set(0);
        mAverage.set(0);
        mSum.set(0);
        mLastValue.set(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Number getStatistic(final String pKey) {

        // Switching on a null key throws NullPointerException rather than the
        // IllegalArgumentException below.
        switch (pKey) {
        case "minValue":
            return mMin.get();
        case "maxValue":
            return mMax.get();
        case "count":
            return mCount.get();
        case "averageValue":
            return mAverage.get();
        case "lastValue":
            return mLastValue.get();
        }

        throw new IllegalArgumentException("Wrong key: " + pKey);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getStatisticKeys() {

        return KEYS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void hit() {

        // A plain hit counts as the value 0, so it also pulls the minimum down to 0 and lowers the
        // average.
        hit(0L);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void hit(final long pValue) {

        if (pValue < mMin.get() || mMin.get() < 0) {
            mMin.set(pValue);
        }
        if (pValue > mMax.get()) {
            mMax.set(pValue);
        }

        // The average is the integer quotient of the sum and the incremented count: values 4 and 7
        // give sum 11, count 2 and average 5.
        final long sum = mSum.addAndGet(pValue);
        mAverage.set(sum / mCount.incrementAndGet());
        mLastValue.set(pValue);
    }

}
