package neo.util;

/**
 * A source of statistics.
 */
public interface StatusSource {

    /**
     * @param pType the report's MIME type: {@code application/json} or {@code text/plain}.
     * @return the current statistics.
     * @throws IllegalArgumentException if the type is not supported.
     */
    String getReport(String pType);

    /**
     * Starts a new sample.
     */
    void reset();
}
