package com.drasatia.client.search;

import java.io.IOException;

/**
 * The results of a search, page by page.
 */
public interface Pager {

    /**
     * @return how many results the pages hold.
     */
    int getResultCount();

    /**
     * @return how many results the search found.
     */
    int getCompleteResultCount();

    /**
     * Pages needed for the result count, rounded up: 45 results at 20 give 3.
     */
    int getPageCount();

    /**
     * @param pIndex 1 for the first page.
     */
    Page getPage(int pIndex) throws IOException;
}
