package com.drasatia.client.search;

import com.drasatia.domain.OpenSearchSyndEntryReference;
import com.sun.syndication.feed.synd.SyndEntry;

/**
 * Makes the references of the search results of one kind.
 */
public interface SearchResultModelFactory {

    /**
     * Whether this factory makes the reference for the entry.
     */
    boolean supports(SyndEntry pEntry);

    OpenSearchSyndEntryReference create(SyndEntry pEntry);
}
