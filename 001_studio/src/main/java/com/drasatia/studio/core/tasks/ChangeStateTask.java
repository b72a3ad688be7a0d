package com.drasatia.studio.core.tasks;

import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.client.webservice.Client;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.StatePropertyDescriptor;
import com.drasatia.domain.lock.Lock;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.locking.LockAdapter;
import com.drasatia.studio.core.locking.LockManager;
import com.drasatia.swing.application.SingleThreadTaskService;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import neo.util.ExceptionUtil;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.TaskService;

/**
 * A task which changes the content state for a given list of content URIs.
 */
public class ChangeStateTask extends StudioTask<Void, Void> {

	private final List<URI> mContentURIs;
	private final Object mState;
	private final DrasatiaContentService mContentService;
	private final SingleThreadTaskService mSingleThreadTaskService;

	/**
	 * Create an instance of the task for the given list of content URIs.
	 * 
	 * @param pApplication The reference to the application to be able to create a nested task.
	 * @param pContentService The service used to save contents.
	 * @param pContentURIs The list of content URIs for which the new state should be set.
	 * @param pNewState The new state to set.
	 */
	public ChangeStateTask(Application pApplication, DrasatiaContentService pContentService,
			List<URI> pContentURIs, Object pNewState) {
		super(pApplication, "com.drasatia.studio.core.tasks.ChangeStateTask", true);
		Validate.notNull(pContentService, "ContentService may not be null");
		Validate.notNull(pNewState, "New state may not be null");
		// A null list is treated as empty, so the task then does no work.
		mContentURIs = pContentURIs != null ? pContentURIs : Collections.<URI> emptyList();
		mState = pNewState;
		mContentService = pContentService;
		// Each task owns a single-thread service, so its saves and lock requests run one at a
		// time, in the order they were submitted.
		mSingleThreadTaskService = new SingleThreadTaskService(String.valueOf(mContentURIs
				.hashCode()));
		message("initial", mContentURIs.size());
	}

	@Override
	protected Void doInBackground() throws Exception {
		int counter = 0;
		final int totalNumberOfContents = mContentURIs.size();
		for (URI contentId : mContentURIs) {
			counter++;
			// Progress counts from 1: the third of ten URIs reports 3 of 10.
			setProgress(counter, 0, totalNumberOfContents);
			message("progress", counter, totalNumberOfContents);
			final Content content = mContentService.getContent(contentId);
			final PropertyDescriptor statePropertyDescriptor = content.getDescriptor()
					.getPropertyDescriptor(ContentDescriptorArchetypes.CONTENT_STATE.getName());
			// Contents whose descriptor has no content-state property are skipped without saving.
			if (statePropertyDescriptor == null)
				continue;
			content.setProperty(statePropertyDescriptor, mState);
			// Only a StatePropertyDescriptor is saved without a lock. Any other state property is
			// saved only after the state field lock has been acquired.
			if (statePropertyDescriptor instanceof StatePropertyDescriptor) {
				// Save without lock for the state field
				final SaveContentTask saveContentTask = new SaveContentTask(content, null,
						getTitle());
				// Execute on this task's single-thread task service.
				saveContentTask.execute(mSingleThreadTaskService);
			} else {
				saveWithLockForStateField(content);
			}
		}
		return null;
	}

	@Override
	protected void failed(Throwable pCause) {
		super.failed(pCause);
		ContentStudio.showError("com.drasatia.studio.core.tasks.ChangeStateTask.failed", null,
				new Object[] {pCause.getLocalizedMessage()});
	}

	/**
	 * Blocks the worker thread until the lock request has been issued on the EDT. An exception
	 * from the Runnable is unwrapped from InvocationTargetException and rethrown here.
	 */
	private void saveWithLockForStateField(final Content pContent) throws InterruptedException {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {

				@Override
				public void run() {
					saveWithLockForStateFieldOnEDT(pContent);
				}
			});
		} catch (InvocationTargetException e) {
			throw ExceptionUtil.launder(e.getCause());
		}
	}

	// This method must be called from the EDT thread to ensure that invoking
	// acquireLock directly only tries to acquire while there are no other
	// lock attempts in progress.
	private void saveWithLockForStateFieldOnEDT(final Content pContent) {
		// LOCK_URI must hold a URI string: URI.create throws NullPointerException on null and
		// IllegalArgumentException on malformed input.
		final String lockURI = (String) pContent.getProperty(ContentDescriptorArchetypes.LOCK_URI
				.getName());
		final LockManager lockManager = new LockManager(URI.create(lockURI),
				mSingleThreadTaskService, getClient());
		// The save starts only when our own lock is detected; a lock held by someone else starts
		// no save.
		lockManager.addLockListener(new LockAdapter() {

			@Override
			public void lockDetected(Lock pLock, boolean pOur) {
				if (pOur) {
					SaveContentTask task = new LockReleasingSaveContentTask(pContent, lockManager);
					task.execute(mSingleThreadTaskService);
				}
			}

			@Override
			public void acquireLockFailed(String pType, LockManager.FailureCode pFailureCode) {
				throw new IllegalStateException(String.format(
						"Could not acquire lock for state field: %s", pFailureCode));
			}
		});
		lockManager.acquireLock(ContentDescriptorArchetypes.STATE.getName());
	}

	Client getClient() {
		return ContentStudio.getInstance().getClient();
	}

	TaskService getSecondaryTaskService() {
		return ContentStudio.getInstance().getSecondaryTaskService();
	}

	/**
	 * Save task that releases every lock the manager acquired once the save has finished.
	 */
	private class LockReleasingSaveContentTask extends SaveContentTask {

		private final LockManager mLockManager;

		public LockReleasingSaveContentTask(Content pContent, LockManager pLockManager) {
			super(pContent, pLockManager, ChangeStateTask.this.getTitle());
			mLockManager = pLockManager;
		}

		@Override
		protected void finished() {
			// The release sits in finally, so the locks are freed even if super.finished throws.
			try {
				super.finished();
			} finally {
				// When the save has finished, release all acquired locks
				mLockManager.releaseAllAcquiredLocks();
			}
		}
	}
}
