/*
 * A configurable SearchPlugin for OpenSearch entries that holds a URI generator, a model creator,
 * a page size and a search limit, all set through setters. Its work is delegation: URIs come from
 * the generator, and entry references come from the model creator. It supports no references and
 * offers no menu or click actions. The generator and the model creator must be set before use, or
 * the delegating calls throw NullPointerException.
 */
package com.drasatia.studio.core.search;

import com.drasatia.client.search.OpenSearchQueryURIGenerator;
import com.drasatia.domain.OpenSearchSyndEntryReference;
import com.drasatia.model.search.Query;
import com.drasatia.studio.SearchMenuAction;
import com.drasatia.studio.search.SearchPlugin;
import com.sun.syndication.feed.synd.SyndEntry;

import java.net.URI;
import java.util.List;

public class DefaultSearchPlugin implements SearchPlugin<OpenSearchSyndEntryReference> {

    private OpenSearchQueryURIGenerator mQueryURIGenerator;
    private SearchModelCreator mModelCreator;
    private int mNumberOfContentInPage;
    private int mMaxSearchLimit;

    public OpenSearchQueryURIGenerator getQueryURIGenerator() {
        return mQueryURIGenerator;
    }

    public void setQueryURIGenerator(OpenSearchQueryURIGenerator pQueryURIGenerator) {
        mQueryURIGenerator = pQueryURIGenerator;
    }

    /**
     * Returns false for every list, including an empty one.
     */
    public boolean supports(List<OpenSearchSyndEntryReference> pReferences) {
        return false;
    }

    @Override
    public List<SearchMenuAction> getContextMenuActions(List<OpenSearchSyndEntryReference> pReferences) {
        // Returns null rather than an empty list, so callers must check for null.
        return null;
    }

    @Override
    public SearchMenuAction getClickAction(List<OpenSearchSyndEntryReference> pReferences) {
        return null;
    }

    @Override
    public OpenSearchSyndEntryReference getContentReferenceFromEntry(SyndEntry pEntry) {
        return mModelCreator.getModel(pEntry);
    }

    @Override
    public URI createURIFromTemplate(String pTemplate, Query pQuery, int pPage, int pPageSize) {
        // The configured maximum search limit is passed to the generator and stays 0 until
        // setMaxSearchLimit is called.
        return mQueryURIGenerator.generate(pTemplate, pQuery, pPage, pPageSize, getMaxSearchLimit());
    }

    public SearchModelCreator getModelCreator() {
        return mModelCreator;
    }

    public void setModelCreator(SearchModelCreator pModelCreator) {
        mModelCreator = pModelCreator;
    }

    /**
     * Also 0 until set; nothing here checks that the value is positive.
     */
    @Override
    public int getNumberOfContentInPage() {
        return mNumberOfContentInPage;
    }

    public void setNumberOfContentInPage(int pNumberOfContentInPage) {
        mNumberOfContentInPage = pNumberOfContentInPage;
    }

    @Override
    public int getMaxSearchLimit() {
        return mMaxSearchLimit;
    }

    public void setMaxSearchLimit(int pMaxSearchLimit) {
        mMaxSearchLimit = pMaxSearchLimit;
    }
}
