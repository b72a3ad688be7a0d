/*
 * Adds one content item to, or removes it from, each of several list pools as a background task.
 * For each pool URI, the task loads the pool content and reads its LIST_URI property to get the
 * list's edit URI. To add, it posts a text/uri-list body with the content ID to that URI. To
 * remove, it reads the list as XHTML, maps each content ID to its handle and deletes that handle's
 * URI. Pools are handled in list order, so an exception from any call ends the loop and leaves the
 * earlier pools already changed.
 */
package com.drasatia.studio.core.editors.section;

import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.ResourceAdapter;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.common.util.URIListUtil;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.HandleContentReference;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.itemlist.EditURIHandleParser;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nu.xom.Document;

import org.apache.commons.lang.Validate;

class UpdateListPoolTask extends StudioTask<Void, Void> {
	private final List<URI> mPoolURIs;
	private final URI mContentId;
	private final boolean mRemove;
	/**
	 * The client and content service are static, fetched from ContentStudio once when the class
	 * initializes, and shared by every task instance.
	 */
	private final static Client mClient = ContentStudio.getInstance().getClient();
	private final static DrasatiaContentService mContentService = ContentStudio.getInstance().getContentService();

	/**
	 * 
	 * @param pPoolURIs - The pool content IDs
	 * @param pContentId - The ID of the content to be added to the pools
	 * @param pRemove - Should the content be removed from the pools?
	 */
	public UpdateListPoolTask(final List<URI> pPoolURIs, final URI pContentId, final boolean pRemove) {
		super("broken.window.task", false);
		// Only the content ID is checked; the pool list must also be non-null because
		// doInBackground iterates it directly.
		Validate.notNull(pContentId, "Content ID may not be null");
		mPoolURIs = pPoolURIs;
		mContentId = pContentId;
		mRemove = pRemove;
	}


	@Override
	protected Void doInBackground() throws Exception {
		for(URI poolURI : mPoolURIs) {
			final Content linkContent = mContentService.getContent(poolURI);
			// The cast assumes the pool content stores its list edit URI as a java.net.URI under
			// LIST_URI.
			final URI listPoolEditURI = (URI)linkContent.getProperty(ContentDescriptorArchetypes.LIST_URI);
			if(!mRemove) {
				// The request body is a URI list with exactly one entry, the content ID being
				// added.
				final ResourceAdapter resource = new ResourceAdapter(new ResourceHandle(listPoolEditURI).toUnconditional(), URIListUtil.fromURIList(Arrays.asList(mContentId)));
				mClient.create(resource, Collections.singletonMap("Content-Type", "text/uri-list"));
			} else {
				// The list is requested with an XHTML Accept type, and its data is cast to a XOM
				// Document so the handle parser can read it.
				final Document resource = (Document)mClient.read(new ResourceHandle(listPoolEditURI), Collections.singletonList("application/xhtml+xml")).getData();
				final EditURIHandleParser handleParser = new EditURIHandleParser(listPoolEditURI, resource);
				final Map<URI, HandleContentReference.Handle> map = new HashMap<URI, HandleContentReference.Handle>();
				handleParser.extractToMap(map);
				// The parsed map is keyed by content URI, so a content item that is not in this
				// pool gives a null handle.
				final HandleContentReference.Handle handle = map.get(mContentId);
				// Removing content that is absent from a pool, or whose handle has no URI, is a
				// silent no-op for that pool.
				if(handle != null && handle.getURI() != null) {
					mClient.delete(new ResourceHandle(handle.getURI()), null);
				}
			}
		}
		// The task produces no value; callers only learn of failure through the thrown exception.
		return null;
	}

}
