package neo.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Dates as the user writes them in date ranges.
 */
public final class DateRange {

    private DateRange() {
    }

    /**
     * @return the locale's short date pattern with a four-digit year, e.g. {@code M/d/yyyy}.
     */
    public static String getPattern(Locale pLocale) {
        String pattern = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, pLocale)).toPattern();
        // Any run of y becomes four, e.g. M/d/yy becomes M/d/yyyy. The cast relies on the locale's
        // date format being a SimpleDateFormat.
        return pattern.replaceAll("y+", "yyyy");
    }
}
