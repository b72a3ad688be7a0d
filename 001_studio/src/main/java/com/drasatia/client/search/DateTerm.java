package com.drasatia.client.search;

import com.drasatia.model.search.Term;

/**
 * When the results were last changed: "-N" (the last N days), a date or a range "from..to".
 */
public class DateTerm implements Term {

    /** The field to sort by the date. */
    public static final String DATE_FIELD = "date";

    /**
     * Sent unparsed in date (or alldates), so the server decides the format.
     */
    private final String mDate;

    public DateTerm(String pDate) {
        mDate = pDate;
    }

    public String getDate() {
        return mDate;
    }
}
