package com.drasatia.model.search;

import java.util.List;

/**
 * A search query: an ordered list of terms.
 */
public interface Query {

    void add(Term pTerm);

    /**
     * The terms in the order of the query.
     */
    List<Term> getTerms();
}
