package com.drasatia.client.search;

import com.drasatia.domain.OpenSearchSyndEntryReference;
import com.sun.syndication.feed.synd.SyndEntry;

/**
 * A search result as its entry describes it.
 */
public class DefaultSyndEntryContentReference extends OpenSearchSyndEntryReference {

    /**
     * Adds nothing to the superclass; it gives search results their own type.
     */
    public DefaultSyndEntryContentReference(SyndEntry pEntry) {
        super(pEntry);
    }
}
