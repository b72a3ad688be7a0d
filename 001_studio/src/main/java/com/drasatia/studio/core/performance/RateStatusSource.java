/*
 * Counts hits or amounts between samples and turns them into rates per second, measured in units
 * of mUnitValue. hit adds to an atomic counter from any thread. Each singleExecute takes and
 * clears that counter, divides it by the time since the previous sample, and folds the rate into a
 * running minimum, maximum and mean. Reports and getStatistic return those three rates, not the
 * raw counter.
 */
package com.drasatia.studio.core.performance;

import com.drasatia.client.webservice.bandwidth.LongHitCollector;
import com.drasatia.common.util.JSONMap;
import com.drasatia.nursery.Inject;
import com.drasatia.studio.core.service.SingleThreadedExecutorService;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;

/**
 * Accumulates rate statistics for performance sensor.
 * 
 * 
 */
public final class RateStatusSource extends SingleThreadedExecutorService implements
        LongHitCollector {

    private static final Set<String> KEYS = Collections.unmodifiableSet(new LinkedHashSet<String>() {

        {
            add("minRate");
            add("maxRate");
            add("averageRate");
        }
    });

    @Inject
    private String mDescription;

    @Inject
    private long mUnitValue;

    /**
     * Pattern for String.format in the plain-text report; with "%.0f" a rate of 2.7 prints as 3.
     */
    @Inject("%.0f")
    private String mFormat;

    private final AtomicLong mLastCalculationTime = new AtomicLong();
    private final AtomicLong mValue = new AtomicLong();
    private double mMinRate = 0;
    private double mMaxRate = 0;
    private double mAverageRate = 0;
    /**
     * Number of completed samples; 0 tells singleExecute that the next rate is the first.
     */
    private long mCount = 0;

    @Override
    protected void startExecutor() throws Exception {

        validateIsTrue(StringUtils.isNotBlank(mDescription), "Description is not set");
        validateIsTrue(mUnitValue > 0, "Unit value is not not positive");

        // Starts the first measurement window when the service starts.
        mLastCalculationTime.set(System.currentTimeMillis());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void singleExecute() {

        final long currentTime = System.currentTimeMillis();
        final long interval = currentTime - mLastCalculationTime.getAndSet(currentTime);
        // Rate per second in units: 5000 counted in a 2000 ms window with mUnitValue 1000 gives
        // 5000 * 1000 / 2000 / 1000 = 2.5. Two samples in the same millisecond give an interval of
        // 0, and the double division then yields Infinity, or NaN if nothing was counted.
        final double rate = mValue.getAndSet(0) * 1000.0 / interval / mUnitValue;

        // the first sample sets the minimum
        mMinRate = mCount == 0 ? rate : Math.min(mMinRate, rate);
        mMaxRate = Math.max(mMaxRate, rate);
        // Running mean: with a mean of 2.0 over 3 samples, a new rate of 6.0 gives (2.0 * 3 + 6.0)
        // / 4 = 3.0; the pre-increment updates mCount in the same step.
        mAverageRate = (mAverageRate * mCount + rate) / ++mCount;
    }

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

        throw new IllegalArgumentException(String.format("Report format '%s' is unsupported", pType));
    }

    private String getReportAsJson() {

        final JSONMap jsonMap = new JSONMap();

        jsonMap.put("description", mDescription);
        jsonMap.put("minRate", mMinRate);
        jsonMap.put("maxRate", mMaxRate);
        jsonMap.put("averageRate", mAverageRate);

        return jsonMap.toString();
    }

    private String getReportAsPlainText() {

        final StringBuilder sb = new StringBuilder();

        sb.append(mDescription).append(": ");
        sb.append("Since last sample: ");
        sb.append("min: ").append(format(mMinRate)).append(", ");
        sb.append("max: ").append(format(mMaxRate)).append(", ");
        sb.append("average: ").append(format(mAverageRate));

        return sb.toString();
    }

    private String format(final double pValue) {

        return String.format(mFormat, pValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {

        // Restarts the window at the current time, so the next sample measures only the time since
        // reset; hits not yet sampled are discarded.
        mLastCalculationTime.set(System.currentTimeMillis());
        mValue.set(0);
        mMinRate = 0;
        mMaxRate = 0;
        mAverageRate = 0;
        mCount = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Number getStatistic(final String pKey) {

        switch (pKey) {
        case "minRate":
            return mMinRate;
        case "maxRate":
            return mMaxRate;
        case "averageRate":
            return mAverageRate;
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

        mValue.incrementAndGet();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void hit(final long pBites) {

        mValue.addAndGet(pBites);
    }

    @Override
    protected void stopExecutor() throws Exception {

        // nothing to do
    }

}
