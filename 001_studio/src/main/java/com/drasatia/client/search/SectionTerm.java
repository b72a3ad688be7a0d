package com.drasatia.client.search;

import com.drasatia.model.search.Term;

import java.net.URI;

/**
 * The section (its display id, its URI relative to the web service) the results are placed in.
 */
public class SectionTerm implements Term {

    private final String mDisplayId;
    private final URI mRelativeSectionURI;

    public SectionTerm(String pDisplayId, URI pRelativeSectionURI) {
        mDisplayId = pDisplayId;
        mRelativeSectionURI = pRelativeSectionURI;
    }

    /**
     * Sent as a relative URI string in the section parameter; the display id is not sent.
     */
    public URI getRelativeSectionURI() {
        return mRelativeSectionURI;
    }
}
