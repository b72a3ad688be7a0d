/*
 * Runs a search by reading an OpenSearch description from a descriptor URI through the
 * application's web service client, wrapping it in a DefaultOpenSearchHelper, and returning an
 * OpenSearchPager built from that helper. The pager is initialized before it is returned. The
 * protected steps getPager, getSearchHelper and getClient are separate methods, so a subclass can
 * replace any one of them.
 */
package com.drasatia.studio.core.search;

import com.drasatia.client.search.OpenSearchDescription;
import com.drasatia.client.search.OpenSearchHelper;
import com.drasatia.client.search.OpenSearchPager;
import com.drasatia.client.search.Pager;
import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.model.search.Query;
import com.drasatia.studio.core.ContentStudio;
import com.sun.syndication.io.FeedException;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.Application;

public class StudioSearchPager implements PagerFactory {

	private final Logger mLogger = Logger.getLogger(getClass().getName());

	private String mSearchName;

	private URI mDescriptorURI;

	private String mMIMEType = "application/atom+xml";

	/**
	 * Uses the client's "search-description" service URI as descriptor.
	 */
	public StudioSearchPager() {
		// This constructor leaves mSearchName null and keeps the Atom MIME type default.
		mDescriptorURI = getClient().getServiceURI("search-description");
	}

	public StudioSearchPager(String pSearchName, URI pDescriptorURI, String pMIMEType) {
		mSearchName = pSearchName;
		mDescriptorURI = pDescriptorURI;

		// A null or blank MIME type keeps the Atom default.
		if (StringUtils.isNotBlank(pMIMEType)) {
			mMIMEType = pMIMEType;
		}
	}

	@Override
	public Pager doSearch(Query pQuery) throws IOException, FeedException {
		Client client = getClient();

		mLogger.log(Level.INFO, String.format("Open Search Descriptor URI: %s",
				mDescriptorURI.toString()));

		ResourceHandle handle = new ResourceHandle(mDescriptorURI);

		OpenSearchHelper searchHelper = getSearchHelper(client, handle);
		OpenSearchPager pager = getPager(pQuery, client, searchHelper);

		// The pager is initialized here, so callers receive one that is ready to use.
		pager.initialize();

		return pager;
	}

	protected OpenSearchPager getPager(Query pQuery, Client pClient, OpenSearchHelper pSearchHelper) {
		// The page size comes from the description data held by the search helper.
		OpenSearchPager pager = new OpenSearchPager(pClient, pQuery,
				pSearchHelper.getNumberOfContentInPage(), pSearchHelper);
		return pager;
	}

	protected OpenSearchHelper getSearchHelper(Client pClient, ResourceHandle pHandle)
			throws IOException {
		// Reads the descriptor resource with no extra parameters and casts its data to
		// OpenSearchDescription; data of another type causes a ClassCastException.
		OpenSearchDescription data = (OpenSearchDescription) pClient.read(pHandle,
				Collections.emptyList()).getData();
		return new DefaultOpenSearchHelper(mSearchName, mMIMEType, data);
	}

	protected Client getClient() {
		return ((ContentStudio) Application.getInstance(ContentStudio.class)).getClient();
	}
}
