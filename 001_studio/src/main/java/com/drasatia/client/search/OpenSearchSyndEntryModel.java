package com.drasatia.client.search;

import com.sun.syndication.feed.synd.SyndEntryImpl;

/**
 * A search result of an entry made in the program (the result lists' prototype cell).
 */
public class OpenSearchSyndEntryModel extends DefaultSyndEntryContentReference {

    /**
     * Takes a SyndEntryImpl, so the caller builds the prototype entry itself.
     */
    public OpenSearchSyndEntryModel(SyndEntryImpl pEntry) {
        super(pEntry);
    }
}
