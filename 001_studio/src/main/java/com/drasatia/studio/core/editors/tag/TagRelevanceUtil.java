package com.drasatia.studio.core.editors.tag;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.apache.commons.lang.Validate;

/**
 * Utility class for converting tag relevance values between percentages and integers.
 */
public class TagRelevanceUtil {

    /**
     * Convert relevance from string to integer.
     * @param pValue a nonempty value string.
     * @return a relevance integer value.
     */
    public static int convertToInteger(String pValue) {
        Validate.notEmpty(pValue, "Value may not be null or empty");
        try {
            // US locale fixes '.' as the decimal separator whatever the default locale is.
            NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
            double doubleValue = numberFormat.parse(pValue).doubleValue();
            // Truncated to a whole percent.
            int value = (int) (doubleValue * 100d);
            // Buckets of 20 percent: "1.0" gives ceil(5) - 1 = 4, "0.5" gives ceil(2.5) - 1 = 2,
            // and "0" gives -1.
            return (int) Math.ceil(value * 0.05) - 1;
        } catch (ParseException pe) {
            throw new IllegalArgumentException(String.format("Invalid relevance value : %s",
                    pValue), pe);
        }
    }

    /**
     * Convert relevance value from an integer to a string formatted with US locale.
     * @param pValue a value.
     * @return a relevance string value.
     */
    public static String convertToDouble(int pValue) {
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        // Inverse of convertToInteger: 4 gives "1", 2 gives "0.6", 0 gives "0.2". Formatting drops
        // floating-point noise such as 0.6000000000000001.
        return numberFormat.format((pValue + 1) * 0.2);
    }
}
