package com.drasatia.studio.core.tasks;

import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.util.BrowserUtil;

import java.net.URI;

import org.apache.commons.lang.Validate;

/**
 * A task which opens a given URI in a standard web browser.
 */
public class BrowseTask extends StudioTask {

	private final URI mUri;

	public BrowseTask(URI pUri) {
		super("com.drasatia.studio.core.tasks.BrowseTask", true);
		Validate.notNull(pUri, "pUri may not be null");
		mUri = pUri;
	}

	/**
	 * The result is always null; only opening the browser matters.
	 */
	@Override
	protected Void doInBackground() throws Exception {
        BrowserUtil.browse(mUri);
		return null;
	}
}
