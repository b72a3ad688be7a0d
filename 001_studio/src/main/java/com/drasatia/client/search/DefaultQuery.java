package com.drasatia.client.search;

import com.drasatia.model.search.Query;
import com.drasatia.model.search.Term;

import java.util.ArrayList;
import java.util.List;

/**
 * A query made of the terms added to it, in order.
 */
public class DefaultQuery implements Query {

    private final List<Term> mTerms = new ArrayList<Term>();

    @Override
    public void add(Term pTerm) {
        mTerms.add(pTerm);
    }

    @Override
    public List<Term> getTerms() {
        // The live list, not a copy: terms added later show up here. The order is the order of
        // add.
        return mTerms;
    }

    @Override
    public String toString() {
        return mTerms.toString();
    }
}
