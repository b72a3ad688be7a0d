package com.drasatia.client.search;

/**
 * A {@link DateTerm} any date of the results (created, changed, published) may meet.
 */
public class SearchInAllDatesTerm extends DateTerm {

    /**
     * Fills the alldates parameter instead of date in the query URI.
     */
    public SearchInAllDatesTerm(String pDate) {
        super(pDate);
    }
}
