package com.drasatia.client.search;

import com.drasatia.domain.OpenSearchSyndEntryReference;
import com.drasatia.model.search.Query;
import com.sun.syndication.feed.synd.SyndEntry;

import java.net.URI;

/**
 * What an {@link OpenSearchPager} needs to know of a search provider.
 */
public interface OpenSearchHelper {

    /**
     * @return the URL template of the results.
     */
    String getURLTemplate();

    /**
     * @param pPage 1 for the first page.
     * @return the URI of a page of results for the query.
     */
    URI resolveSearchURI(String pTemplate, Query pQuery, int pPage, int pPageSize);

    /**
     * Called for each entry a pager keeps on a page, in feed order.
     */
    OpenSearchSyndEntryReference toSearchEntryReference(SyndEntry pEntry);

    /**
     * @return how many results are read at most (0: all).
     */
    int getMaxSearchLimit();

    int getNumberOfContentInPage();
}
