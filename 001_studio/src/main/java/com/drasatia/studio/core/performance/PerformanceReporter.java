/*
 * Writes the StatusCollector's aggregated report to this service's logger at INFO level, either on
 * the service's executor through logReport or when singleExecute runs. The collector must be
 * injected before the executor starts.
 */
package com.drasatia.studio.core.performance;

import com.drasatia.common.util.thread.SafeRunnable;
import com.drasatia.nursery.Inject;
import com.drasatia.studio.core.service.SingleThreadedExecutorService;

import java.util.logging.Level;

import neo.util.StatusCollector;

/**
 * Reporter for collected performance data.
 * 
 */
public final class PerformanceReporter extends SingleThreadedExecutorService {

    @Inject
    private StatusCollector mStatusCollector;

    @Override
    protected void startExecutor() throws Exception {

        validateNotNull(mStatusCollector, "StatusCollector");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void singleExecute() {

        if (canLogReport()) {
            mLogger.info(mStatusCollector.getReport(true));
        }
    }

    /**
     * Logs collected data as aggregated metrics report.
     */
    public void logReport() {

        // Checked here to avoid queuing work, and again in singleExecute because the service may
        // stop or the log level may change before the task runs.
        if (canLogReport()) {

            mExecutor.execute(new SafeRunnable() {

                @Override
                public void safeRun() {

                    singleExecute();
                }
            });
        }
    }

    private boolean canLogReport() {

        return isServiceRunning() && mLogger.isLoggable(Level.INFO);
    }

    @Override
    protected void stopExecutor() throws Exception {

        // nothing to do
    }

}
