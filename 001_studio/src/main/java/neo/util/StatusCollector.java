package neo.util;

import com.drasatia.nursery.Inject;

import java.util.List;

/**
 * Collects the reports of the configured status sources.
 */
public class StatusCollector {

    /**
     * Set from a comma-separated list of component paths, e.g. sources=/a,/b.
     */
    @Inject
    private List<StatusSource> mSources;

    /**
     * @param pReset whether to start a new sample in every source after reporting.
     * @return the plain-text reports of all sources, one line each.
     */
    public String getReport(boolean pReset) {
        StringBuilder report = new StringBuilder();
        for (StatusSource source : mSources) {
            report.append(source.getReport("text/plain")).append('\n');
            // Each source is reset right after its own report, not after all the sources have
            // reported.
            if (pReset) {
                source.reset();
            }
        }
        return report.toString();
    }
}
