package com.drasatia.studio.core.performance.ui;

import com.drasatia.common.util.JSONMap;
import com.drasatia.nursery.Inject;

import java.util.logging.Level;

import neo.util.StatusSource;

/**
 * Interacts with the configured {@link StatusSource}, evaluates the statistics
 * and generates the {@link String UI elements}.
 * 
 */
public final class SimpleUISource extends AbstractUISource {
	private static final int NONE = -1;

	/**
	 * Printed on the left hand side of e.g. {@literal Response time = 1s >0.6s
	 * for 60s; turning on error light.}
	 */
	@Inject
	private String mDescription;

	/**
	 * Appended to the value and the threshold in e.g. {@literal Response time
	 * = 1s >0.6s for 60s; turning on error light.}
	 */
	@Inject("")
	private String mUnit;

	/**
	 * The status source to poll for statistics.
	 */
	@Inject
	private StatusSource mSource;

	/**
	 * Used to extract the {@link String value} of interest from
	 * {@link StatusSource#getReport(String) the status report}.
	 */
	@Inject
	private String mStatisticsKey;

	/**
	 * When the statistics' {@link String value} is above this limit an error
	 * state is flagged.
	 */
	@Inject
	private double mThreshold;

	/**
	 * When the statistics' {@link String value} exceeds {@link #mThreshold} the
	 * {@link #mErrorRatio ratio} is calculated by using this as a maximum
	 * value.
	 */
	@Inject
	private double mMaxValue;

	/**
	 * When the statistics' {@link String value} exceeds {@link #mThreshold} for
	 * this period of time an error state is flagged.
	 */
	@Inject("10000")
	private long mDelay;

	private boolean mError;

	/**
	 * When the statistics {@link String value} exceeds the {@link #mThreshold
	 * value threshold} for the first time this is set to the timestamp. This is
	 * reset to {@link #NONE} when the statistics {@link String value} goes
	 * below the threshold.
	 */
	private long mErrorSince = NONE;

	private double mErrorRatio;

	@Override
	public boolean isError() {
		return mError;
	}

	@Override
	public double getErrorRatio() {
		return mErrorRatio;
	}

	@Override
	public void refresh() {
		// now is taken before fetching the report, so the fetch time does not count toward mDelay.
		long now = System.currentTimeMillis();

		// If fetching or parsing fails, value stays null. The else branch then treats that as a
		// healthy reading and clears the error state.
		String report = mSource.getReport("application/json");

		Double value = null;

		try {
			JSONMap json = new JSONMap(report);
			value = json.getAsDouble(mStatisticsKey);
		}
		catch (Exception e) {
			mLogger.log(
				Level.INFO,
				String.format(
					"Failed to get report from \"%s\".",
					mDescription),
				e);
		}

		// Strict >, so a value equal to the threshold counts as healthy.
		if (value != null && value > mThreshold) {
			if (mErrorSince == NONE) {
				mErrorSince = now;
			}

			// The error turns on only after the value has stayed above the threshold for mDelay ms
			// across refreshes. The warning is logged once per entry. For example, with a 10000 ms
			// delay and a first breach at t = 0, a refresh at 4000 stays quiet and one at 10000
			// flags.
			if (!mError && now - mErrorSince >= mDelay) {
				mLogger.warning(String.format(
					"%s = %s%s > %s%s for %sms; turning on error light",
					mDescription,
					value,
					mUnit,
					mThreshold,
					mUnit,
					mDelay));

				mError = true;
			}

			// Computed on every breach, even before mError is set. For example, threshold 0.6, max
			// 1.0 and value 0.8 give 0.5. Values above mMaxValue give ratios above 1.
			mErrorRatio = (value - mThreshold) / (mMaxValue - mThreshold);
		}
		else {
			mErrorSince = NONE;
			mError = false;
			mErrorRatio = 0.0;
		}
	}
}
