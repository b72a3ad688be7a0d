/*
 * Deletes a fixed list of content items one by one in the background, reporting progress per item
 * and returning the URIs that were actually deleted. Each delete passes the item's known lock
 * handles when a LockManager is mapped for that URI. It also passes a confirmation handler that
 * shows a ConfirmationUI titled from the resource map. Failures are logged and collected instead
 * of stopping the loop, so the task fails only when nothing was deleted and nothing was cancelled.
 */
package com.drasatia.studio.core.tasks;

import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.domain.Content;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.editors.ConfirmationUI;
import com.drasatia.studio.core.locking.LockManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang.Validate;

public class DeleteContentTask extends StudioTask<List<URI>, Void> {

	private final ContentStudio mApplication;
	private final List<URI> mContentURIs;
	private final Map<URI, LockManager> mLockManagerMap;

	public DeleteContentTask(List<URI> pContentURIs, Map<URI, LockManager> pLockManagerMap) {
		super("com.drasatia.studio.core.tasks.DeleteContentTask", true);
		mApplication = ContentStudio.getInstance();
		Validate.notEmpty(pContentURIs, "Content URI list may not be null or empty");
		Validate.noNullElements(pContentURIs, "Content URI list may not contain any null element");
		// The list and map are copied so later changes by the caller do not affect the running
		// task; a null map means no lock handles are sent for any item.
		mContentURIs = new ArrayList<URI>(pContentURIs);
		if (pLockManagerMap != null) {
			mLockManagerMap = new HashMap<URI, LockManager>(pLockManagerMap);
		} else {
			mLockManagerMap = null;
		}
		message("initial", mContentURIs.size());
	}

	@Override
	protected List<URI> doInBackground() throws Exception {
		int counter = 0;
		final int size = mContentURIs.size();
		List<URI> deletedContentURIs = new ArrayList<URI>();
		List<URI> canceledContentURIs = new ArrayList<URI>();
		Exception lastException = null;
		for (URI contentURI : mContentURIs) {
			LockManager lockManager = mLockManagerMap != null ? mLockManagerMap.get(contentURI)
					: null;
			counter++;
			setProgress(counter, 0, size);
			message("progress", counter, size);
			try {
				final boolean success = mApplication.getContentService().deleteContent(contentURI,
						lockManager == null ? null : lockManager.getKnownLockHandles(),
						new DrasatiaContentService.ConfirmationHandler() {

							@Override
							public Content confirm(Content pContent) {
								String title = mApplication.getContext().getResourceMap()
										.getString("com.drasatia.delete.text");
								return new ConfirmationUI(pContent, title).show();
							}
						});
				// A false return counts as cancelled, and one cancelled item alone is enough to
				// keep the check below from failing the task.
				if (success) {
					deletedContentURIs.add(contentURI);
				} else {
					canceledContentURIs.add(contentURI);
				}
			} catch (Exception ex) {
				// One failed deletion shouldn't stop the other content items to be deleted.
				lastException = ex;
				mApplication.getLogger().log(Level.WARNING,
						String.format("Unable to delete %s", contentURI), ex);
			}
		}

		// Example: three URIs that all throw give the generic exception; one URI that throws
		// rethrows its own exception; if any item was deleted or cancelled, the other failures are
		// only logged.
		if (deletedContentURIs.isEmpty() && canceledContentURIs.isEmpty()) {
			if (mContentURIs.size() == 1 && lastException != null) {
				// If there was only one item in the list and the deletion
				// was not cancelled then throw the underlying exception to
				// present a more meaningful message.
				throw lastException;
			}
			// If there was multiple items in the list or no exception then generate a
			// generic message.
			throw new Exception("Unable to delete contents");
		}

		return deletedContentURIs;
	}

	@Override
	protected void succeeded(List<URI> pDeletedContentURIs) {
		message("succeeded", pDeletedContentURIs.size());
	}
}
