/*
 * Joins named status sources into one report. Each request is passed on to every child in the same
 * type, and the answers are keyed by name. A reset is passed on to every child.
 */
package neo.util.stats;

import com.drasatia.common.util.JSONMap;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import neo.util.StatusSource;

/**
 * Status sources under names, reported together.
 */
public class CompositeStatusSource implements StatusSource {

    /**
     * A sorted concurrent map, so reports list children in name order and may be built while
     * sources are being added; adding under a name already present replaces that source.
     */
    private final Map<String, StatusSource> mSources = new ConcurrentSkipListMap<String, StatusSource>();

    public void addStatusSource(String pName, StatusSource pSource) {
        mSources.put(pName, pSource);
    }

    @Override
    public String getReport(String pType) {
        if ("application/json".equals(pType)) {
            JSONMap report = new JSONMap();
            for (Map.Entry<String, StatusSource> entry : mSources.entrySet()) {
                // Each child's JSON text goes into a JSONMap under the child's name.
                report.put(entry.getKey(), new JSONMap(entry.getValue().getReport(pType)));
            }
            return report.toString();
        }
        if ("text/plain".equals(pType)) {
            StringBuilder report = new StringBuilder();
            for (Map.Entry<String, StatusSource> entry : mSources.entrySet()) {
                report.append(entry.getKey()).append(": ").append(entry.getValue().getReport(pType)).append('\n');
            }
            return report.toString();
        }
        // Any other type ends here, null included, before any child is asked.
        throw new IllegalArgumentException(String.format("Report format '%s' is unsupported", pType));
    }

    @Override
    public void reset() {
        for (StatusSource source : mSources.values()) {
            source.reset();
        }
    }
}
