/*
 * Adapts one named search plugin to the OpenSearchHelper interface. The constructor looks up the
 * plugin manager on the GlobalBus and fetches the plugin by name. Every later call delegates to
 * that plugin, except the URI template, which is read from the OpenSearch description for the MIME
 * type given at construction.
 */
package com.drasatia.studio.core.search;

import com.drasatia.client.search.OpenSearchDescription;
import com.drasatia.client.search.OpenSearchHelper;
import com.drasatia.domain.OpenSearchSyndEntryReference;
import com.drasatia.model.search.Query;
import com.drasatia.studio.search.SearchPlugin;
import com.drasatia.studio.search.SearchPluginManager;
import com.sun.syndication.feed.synd.SyndEntry;

import java.net.URI;

import neo.nursery.GlobalBus;

public class DefaultOpenSearchHelper implements OpenSearchHelper {
    private static final String SEARCH_PLUGIN_MANAGER_NURSERY_PATH =
            "/com/drasatia/studio/search/SearchPluginManager";

    private final String mSearchName, mMIMEType;
    private final OpenSearchDescription mDescription;
    private SearchPluginManager mSearchPluginManager;
    private SearchPlugin mSearchPlugin;

    public DefaultOpenSearchHelper(String pSearchName, String pMIMEType, OpenSearchDescription pDescription) {
        mSearchName = pSearchName;
        mMIMEType = pMIMEType;
        mDescription = pDescription;
        mSearchPlugin = getSearchPlugin(mSearchName);
    }

    /**
     * Also stores the manager in a field as a side effect. This method runs from the constructor,
     * so an override sees the subclass's own fields still unset.
     */
    protected SearchPlugin getSearchPlugin(String pSearchName) {
        mSearchPluginManager = (SearchPluginManager) GlobalBus.lookupSafe(SEARCH_PLUGIN_MANAGER_NURSERY_PATH);
        return mSearchPluginManager.getPlugin(pSearchName);
    }

    /**
     * pTemplate is ignored; the template always comes from getURLTemplate, that is, from the
     * description and MIME type.
     */
    public URI resolveSearchURI(String pTemplate, Query pQuery, int pPage,
            int pPageSize) {
        return mSearchPlugin.createURIFromTemplate(getURLTemplate(), pQuery, pPage, pPageSize);
    }

	public String getURLTemplate() {
        return mDescription.getURITemplate(mMIMEType);
    }

	/**
	 * The plugin's result is cast, so a plugin returning any other reference type causes a
	 * ClassCastException here.
	 */
	public OpenSearchSyndEntryReference toSearchEntryReference(SyndEntry pSyndEntry) {
        return (OpenSearchSyndEntryReference) mSearchPlugin.getContentReferenceFromEntry(pSyndEntry);
    }

	public int getMaxSearchLimit() {
	    return mSearchPlugin.getMaxSearchLimit();
	}

	@Override
	public int getNumberOfContentInPage() {
	    return mSearchPlugin.getNumberOfContentInPage();
	}
}
