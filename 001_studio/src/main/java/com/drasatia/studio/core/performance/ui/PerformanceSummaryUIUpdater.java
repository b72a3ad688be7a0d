/*
 * Keeps the summary UI set by PerformanceSummaryUI.initState and refreshes it on each
 * singleExecute. Until one is set, singleExecute does nothing. The start and stop hooks have no
 * work to do.
 */
package com.drasatia.studio.core.performance.ui;

import com.drasatia.studio.core.service.SingleThreadedExecutorService;

public final class PerformanceSummaryUIUpdater extends
	SingleThreadedExecutorService {
	private PerformanceSummaryUI mPerformanceSummaryUI;

	public PerformanceSummaryUI getPerformanceSummaryUI() {
		return mPerformanceSummaryUI;
	}

	public void setPerformanceSummaryUI(
			PerformanceSummaryUI pPerformanceSummaryUI) {
		mPerformanceSummaryUI = pPerformanceSummaryUI;
	}

	@Override
	protected void startExecutor() throws Exception {
	}

	@Override
	protected void singleExecute() {
		if (mPerformanceSummaryUI != null) {
			mPerformanceSummaryUI.refresh();
		}
	}

	@Override
	protected void stopExecutor() throws Exception {
	}
}
