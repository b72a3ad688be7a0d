package com.drasatia.studio.core.tasks;

import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.client.webservice.Client;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;

/**
 * Task base which initializes and offers convenient access to commonly needed content related
 * services.
 * 
 * @param <T> The type of the result delivered by the <code>doInBackground</code> method.
 * @param <V> The type of the intermediate results which will be delivered by the
 *            <code>publish</code> method.
 */

public abstract class AbstractContentTask<T, V> extends StudioTask<T, V> {

	private final DrasatiaContentService mContentService;
	private final Client mClient;

	/**
	 * Both services are taken from the ContentStudio singleton once, at construction. Later calls
	 * to the getters return these instances, not whatever the singleton holds then.
	 */
	public AbstractContentTask(String pResourcePrefix) {
		super(pResourcePrefix, true);
		mContentService = ContentStudio.getInstance().getContentService();
		mClient = ContentStudio.getInstance().getClient();
	}

	protected DrasatiaContentService getContentService() {
		return mContentService;
	}

	protected Client getClient() {
		return mClient;
	}
}
