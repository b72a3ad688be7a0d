package com.drasatia.client.search;

import com.drasatia.model.search.Term;

/**
 * The names of the states the results may be in.
 */
public class StatesTerm implements Term {

    private final String[] mStates;

    public StatesTerm(String[] pStates) {
        mStates = pStates;
    }

    /**
     * The array itself, not a copy; joined with commas into the states parameter.
     */
    public Object[] getTerms() {
        return mStates;
    }
}
