package com.drasatia.client.search;

import com.drasatia.model.search.Term;

/**
 * The field the results are sorted by, and the direction.
 */
public class OrderByTerm implements Term {

    private final String mField;
    private final boolean mAscending;

    /**
     * The field goes into sort as it is; ascending gives order=asc, anything else gives desc.
     */
    public OrderByTerm(String pField, boolean pAscending) {
        mField = pField;
        mAscending = pAscending;
    }

    public String getField() {
        return mField;
    }

    public boolean isAscending() {
        return mAscending;
    }
}
