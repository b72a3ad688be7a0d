package com.drasatia.client.search;

import com.drasatia.domain.ContentReference;

import java.util.Iterator;
import java.util.List;

/**
 * One page of search results.
 */
public class Page implements Iterable<ContentReference> {

    private final List<ContentReference> mReferences;

    public Page(List<ContentReference> pReferences) {
        mReferences = pReferences;
    }

    /**
     * @return how many results the page holds.
     */
    public int getPageSize() {
        // The references actually held, which may be fewer than the pager's page size, e.g. on the
        // last page.
        return mReferences.size();
    }

    @Override
    public Iterator<ContentReference> iterator() {
        // Iterates the given list, in feed order.
        return mReferences.iterator();
    }
}
