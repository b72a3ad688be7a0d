/*
 * Reports a thread pool's current figures (threads, busy threads, queued tasks and completed
 * tasks) as JSON with a description, or as a text line led by the name. There is no sample to
 * start anew.
 */
package neo.util.stats;

import com.drasatia.common.util.JSONMap;

import java.util.concurrent.ThreadPoolExecutor;

import neo.util.StatusSource;

/**
 * Reports the current state of a thread pool.
 */
public class ThreadPoolExecutorStatusSource implements StatusSource {

    private final ThreadPoolExecutor mExecutor;

    private final String mName;

    public ThreadPoolExecutorStatusSource(ThreadPoolExecutor pExecutor, String pName) {
        mExecutor = pExecutor;
        mName = pName;
    }

    @Override
    public String getReport(String pType) {
        JSONMap report = new JSONMap();
        // The four figures are read one after another from the live pool, so under load they need
        // not describe one single moment.
        report.put("poolSize", mExecutor.getPoolSize());
        report.put("activeCount", mExecutor.getActiveCount());
        report.put("queueSize", mExecutor.getQueue().size());
        report.put("completedTaskCount", mExecutor.getCompletedTaskCount());
        if ("application/json".equals(pType)) {
            report.put("description", mName);
            return report.toString();
        }
        if ("text/plain".equals(pType)) {
            // The text form is the name, a colon and the figures, without the description entry,
            // since the name already leads the line.
            return mName + ": " + report;
        }
        throw new IllegalArgumentException(String.format("Report format '%s' is unsupported", pType));
    }

    /**
     * Does nothing: the figures are the pool's current state.
     */
    @Override
    public void reset() {
    }
}
