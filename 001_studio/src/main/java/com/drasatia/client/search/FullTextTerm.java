package com.drasatia.client.search;

import com.drasatia.model.search.Term;

/**
 * Words the results contain (the search terms of OpenSearch).
 */
public class FullTextTerm implements Term {

    private final String mText;

    public FullTextTerm(String pText) {
        mText = pText;
    }

    /**
     * Sent as it is, URL-encoded, in the searchTerms parameter.
     */
    public String getText() {
        return mText;
    }
}
