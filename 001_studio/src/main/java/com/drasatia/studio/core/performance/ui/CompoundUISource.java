package com.drasatia.studio.core.performance.ui;

import com.drasatia.nursery.Inject;

import java.util.List;

/**
 * Uses injected {@link UISource UI sources} to provide performance status UI
 * info. The error ratio and message from the UI source with the greatest error
 * ratio is used.
 */
public final class CompoundUISource extends AbstractUISource {
	@Inject
	private List<UISource> mSources;

	@Override
	public boolean isError() {
		for (UISource source : mSources) {
			if (source.isError()) {
				return true;
			}
		}

		return false;
	}

	@Override
	public double getErrorRatio() {
		// Starting at 0.0 means an empty list or only negative ratios yield 0.0.
		double ratio = 0.0;

		for (UISource source : mSources) {
			ratio = Math.max(ratio, source.getErrorRatio());
		}

		return ratio;
	}

	@Override
	public String getErrorMessage() {
		// Strict > from 0.0 means sources with ratio 0 or below are never picked, and on ties the
		// earliest source wins. With no positive ratio this returns "" instead of the ".error"
		// resource.
		double maxRatio = 0.0;
		UISource maxRatioSource = null;

		for (UISource source : mSources) {
			double ratio = source.getErrorRatio();

			if (ratio > maxRatio) {
				maxRatio = ratio;
				maxRatioSource = source;
			}
		}

		return maxRatioSource == null ? "" : maxRatioSource.getErrorMessage();
	}

	@Override
	public void refresh() {
		for (UISource source : mSources) {
			source.refresh();
		}
	}
}
