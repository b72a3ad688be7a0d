/*
 * Saves one Content through the content service on a background thread, sending along the lock
 * handles known to the LockManager. It reports the title at start, and the title and elapsed
 * milliseconds on success.
 */
package com.drasatia.studio.core.tasks;

import com.drasatia.domain.Content;
import com.drasatia.studio.core.locking.LockManager;
import com.drasatia.swing.SwingHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SaveContentTask extends AbstractContentTask<Content, Void> {

	private final Content mContent;
	private final String mTitle;
	private LockManager mLockManager;

	public SaveContentTask(final Content pContent,
			final LockManager pLockManager, final String pTitle) {
		super(SaveContentTask.class.getName());
		mTitle = pTitle;
		message("initial", mTitle);
		mContent = pContent;
		mLockManager = pLockManager;
	}

	@Override
	protected Content doInBackground() throws IOException {

		final List<String> lockHandles = new ArrayList<String>();
		// The lock handles are read on the event dispatch thread, and the background thread waits
		// for them before saving; a null lock manager leaves the list empty.
		SwingHelper.runOnEDTAndWait(new Runnable() {

			public void run() {
				if (mLockManager != null) {
					lockHandles.addAll(mLockManager.getKnownLockHandles());
				}
			}
		});

		// An empty list is sent as null, so the save then carries no lock handles.
		return getContentService().saveContent(mContent,
				lockHandles.isEmpty() ? null : lockHandles);
	}

	@Override
	protected void succeeded(final Content pResult) {
		message("succeeded", mTitle, getExecutionDuration(TimeUnit.MILLISECONDS));
	}
}
