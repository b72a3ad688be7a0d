/*
 * Deletes a list of content items by URI in two background steps, with an optional confirmation
 * between them. A usage lookup runs first. On success it picks a message according to whether
 * other content refers to the items and how many are being deleted, then starts the delete task
 * with lock managers taken from open editors. The action stays disabled from invocation until the
 * work ends.
 */
package com.drasatia.studio.core.action;

import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.editors.AbstractContentEditor;
import com.drasatia.studio.core.locking.LockManager;
import com.drasatia.studio.core.tasks.DeleteContentTask;
import com.drasatia.studio.core.tasks.GetContentUsageTask;
import com.drasatia.studio.editors.ContentEditor;
import com.drasatia.studio.editors.ContentEditorContainer;
import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.dialog.StandardDialogConfiguration;
import com.drasatia.swing.dialog.StandardDialogs;

import java.awt.event.ActionEvent;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.commons.lang.exception.ExceptionUtils;

public class DeleteAction extends ConfiguredAction {

	private ContentStudio mApplication = ContentStudio.getInstance();

	/**
	 * May be null or empty, in which case the action is disabled.
	 */
	private List<URI> mContentURIs;

	/**
	 * When false, the usage result is ignored and deletion proceeds without asking.
	 */
	private boolean mConfirmation = true;

	public DeleteAction(List<URI> pContentURIs, String pResourceKey) {
		super(pResourceKey);
		mContentURIs = pContentURIs;
		setEnabled(isSupposedToBeEnabled());
	}

	private String getString(String pKey, Object... pParams) {
		return mApplication.getContext().getResourceMap()
				.getString(pKey, pParams);
	}

	/**
	 * Disabling first stops a second run from starting until a finished handler re-enables the
	 * action.
	 */
	public void actionPerformed(final ActionEvent pEvent) {
		// disable the action
		setEnabled(false);
		new GetContentUsageTask(mContentURIs) {
			private boolean doDelete = false;

			@Override
			protected void succeeded(List<URI> pContentUsageList) {
				// preDelete runs before any dialog, even if the user later declines.
				DeleteAction.this.preDelete();
				super.succeeded(pContentUsageList);
				if (!mConfirmation) {
					doDelete = true;
				} else {
					// A null or empty usage list means nothing refers to the items, so the plain
					// confirmation is shown; its wording depends only on whether more than one URI
					// is being deleted.
					if (pContentUsageList == null
							|| pContentUsageList.size() == 0) {
						doDelete = (JOptionPane.showConfirmDialog(
								DeleteAction.this.mApplication.getMainFrame()
										.getRootPane(),
								(mContentURIs.size() > 1) ? getString("com.drasatia.studio.core.action.DeleteAction.confirm.multiple")
										: getString("com.drasatia.studio.core.action.DeleteAction.confirm.single"),
								getString("com.drasatia.studio.core.action.DeleteAction.title"),
								JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION);
					} else {
						// Otherwise the count of referring items is passed as the message
						// parameter; for example, three referring items give 3.
						doDelete = (JOptionPane
								.showConfirmDialog(
										DeleteAction.this.mApplication
												.getMainFrame().getRootPane(),
										(mContentURIs.size() > 1) ? getString(
												"com.drasatia.studio.core.action.DeleteAction.relatedItemPresent.multiple",
												pContentUsageList.size())
												: getString(
														"com.drasatia.studio.core.action.DeleteAction.relatedItemPresent.single",
														pContentUsageList
																.size()),
										getString("com.drasatia.studio.core.action.DeleteAction.title"),
										JOptionPane.YES_NO_OPTION,
										JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION);
					}
				}

				if (doDelete) {
					// Lock managers are collected only after the user confirms, so they reflect
					// the editors open at that moment.
					Map<URI, LockManager> lockManagers = retrieveLockManagers(DeleteAction.this.mContentURIs);
					new DeleteContentTask(mContentURIs, lockManagers) {
						@Override
						protected void succeeded(List<URI> pResult) {
							super.succeeded(pResult);
							postDelete(pResult);
						}

						@Override
						protected void failed(Throwable pCause) {
							super.failed(pCause);
							// The deepest cause is shown to the user; getRootCause returns null
							// when there is no nested cause, so the original throwable is used
							// then.
							Throwable rootCause = ExceptionUtils
									.getRootCause(pCause);
							if (rootCause == null) {
								rootCause = pCause;
							}
							StandardDialogConfiguration dlgConfig = new StandardDialogConfiguration(
									mApplication.getContext().getResourceMap(),
									"com.drasatia.studio.core.action.DeleteAction.failedException",
									new String[] {},
									new String[] { rootCause
											.getLocalizedMessage() },
									new String[] {});
							StandardDialogs.showErrorMessageDialog(null,
									dlgConfig);
						}

						@Override
						protected void finished() {
							// Re-enables the action once the delete task ends.
							setEnabled(true);
						}
					}.execute();
				}
			}

			@Override
			protected void finished() {
				// When deletion was started, the delete task's finished handler does the
				// re-enabling, so the action stays disabled until the delete completes.
				if (!doDelete) {
					setEnabled(true);
				}
			}
		}.execute();
	}

	/**
	 * Maps each URI to the lock manager of the editor open for it. URIs with no
	 * AbstractContentEditor, or whose editor has no lock manager, are left out, so the map may be
	 * empty.
	 */
	private Map<URI, LockManager> retrieveLockManagers(
			final List<URI> pContentURIs) {
		final Map<URI, LockManager> lockManagers = new HashMap<URI, LockManager>();

		final ContentEditorContainer contentEditorContainer = mApplication
				.getContentEditorContainer();
		for (final URI contentURI : pContentURIs) {
			final ContentEditor contentEditor = contentEditorContainer
					.getContentEditorFor(contentURI);

			if (contentEditor instanceof AbstractContentEditor) {
				final AbstractContentEditor editor = (AbstractContentEditor) contentEditor;
				final LockManager lockManager = editor.getLockManager();

				if (lockManager != null) {
					lockManagers.put(contentURI, lockManager);
				}
			}
		}

		return lockManagers;
	}

	/**
	 * Does any necessary preparation work before the content is deleted.
	 * Subclasses may override this.
	 */
	protected void preDelete() {
	}

	/**
	 * All post delete work will be done here
	 * 
	 * @param pDeletedContents
	 *            The uri:s of the content that actually was deleted.
	 */
	protected void postDelete(final List<URI> pDeletedContents) {
	}

	/**
	 * True only for a non-null, non-empty list whose first entry is non-null; later entries are
	 * not checked.
	 */
	protected boolean isSupposedToBeEnabled() {
		return !(mContentURIs == null || mContentURIs.isEmpty() || mContentURIs
				.get(0) == null);
	}

	public List<URI> getContentURIs() {
		return mContentURIs;
	}

	/**
	 * Replacing the list also recomputes the enabled state; for example, an empty list disables
	 * the action.
	 */
	public void setContentURIs(List<URI> pContentURIs) {
		mContentURIs = pContentURIs;
		setEnabled(isSupposedToBeEnabled());
	}

	public void setConfirmation(boolean pConfirmation) {
		mConfirmation = pConfirmation;
	}

}
