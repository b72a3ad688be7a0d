package com.drasatia.client.search;

import com.drasatia.model.search.Term;

/**
 * The id of the one item searched for ("id:42").
 */
public class IDTerm implements Term {

    private final String mText;

    public IDTerm(String pText) {
        mText = pText;
    }

    /**
     * Sent URL-encoded in the id parameter; the text is not parsed.
     */
    public String getText() {
        return mText;
    }
}
