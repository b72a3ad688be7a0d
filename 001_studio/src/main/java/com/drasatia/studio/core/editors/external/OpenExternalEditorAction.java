package com.drasatia.studio.core.editors.external;

import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.domain.Content;
import com.drasatia.domain.Link;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.binding.ImagePropertyBinding;
import com.drasatia.studio.core.edit.ImageBinaryDataReplaceEdit;
import com.drasatia.studio.core.editors.EditorsAreaUI;
import com.drasatia.studio.core.editors.ImagePropertyEditorUI;
import com.drasatia.studio.core.locking.LockManager;
import com.drasatia.studio.core.schedule.FileMonitor;
import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.application.DefaultUndoManager;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.ApplicationContext;
import org.jdesktop.application.ResourceMap;

/**
 * A {@link StudioAction action} to open an image in an external editor.<br>
 * If a lock manager is specified, the action will acquire the lock
 * (for the {@link PropertyDescriptor property descriptor} associated with the
 * {@link ImagePropertyBinding binding} of image property editor specified at
 * construction time).
 * <p>
 * The enabled state of the action depends on the 'value'
 * property of the binding (it is disabled if the image is absent/<code>null</code>).
 * 
 */
public class OpenExternalEditorAction extends ConfiguredAction {
	
	private LockManager mLockManager;
	private final ImagePropertyBinding mBinding;
	private final ImagePropertyEditorUI mImagePropertyEditorUI;
	private final List<File> mTempFiles;
	
	public OpenExternalEditorAction(
			ImagePropertyEditorUI pImagePropertyEditorUI,
			ApplicationContext pContext) {
		super(OpenExternalEditorAction.class.getName(),
				pContext.getResourceMap());
		// Copy-on-write because the background task adds files while stopFilePoller walks the
		// list. Each loop then reads a snapshot, so removing entries during the loop raises no
		// ConcurrentModificationException.
		mTempFiles = new CopyOnWriteArrayList<File>();
		Validate.notNull(pImagePropertyEditorUI,
				"ImagePropertyEditorUI may not be null");
		mImagePropertyEditorUI = pImagePropertyEditorUI;
		mBinding = pImagePropertyEditorUI.getBinding();
		// The enabled state follows the binding's 'value' property, so the action turns off as
		// soon as the image is cleared.
		PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent pEvent) {
				syncEnabledState();
			}
		};
		mBinding.addPropertyChangeListener("value",
				propertyChangeListener);
		// The listener fires only on changes, so the starting state is set here.
		syncEnabledState();
	}
	
	/**
	 * Update the {@link Action#isEnabled() enabled state} of this
	 * action.<br>
	 * The action is enabled if the image is present (value is
	 * not <code>null</code>).
	 */
	private void syncEnabledState() {
		setEnabled(mBinding.getValue() != null);
	}
	
	/**
	 * Launch the external editor.
	 */
	@Override
	public void actionPerformed(ActionEvent pEvent) {
		String propertyName = mBinding.getPropertyDescriptor().getName();
		// Without a lock manager the editor is opened without any lock. An existing lock is not
		// acquired twice.
		if (mLockManager != null) {
			if (!mLockManager.hasLock(propertyName)) {
				mLockManager.acquireLock(propertyName);
			}
		}
		// A fresh Object per launch is the tag for 'modifiedBy'. It is compared by identity, so
		// changes from this launch's file differ from every other change, including another launch
		// on the same binding. File changes are recorded only when the binding is writable.
		new OpenExternalEditorTask(mImagePropertyEditorUI, !mBinding
				.isReadOnly(), mTempFiles, new Object()).execute();
	}
	
	/**
	 * Deletes the temporary files and detaches their file monitor listeners. A file that cannot be
	 * deleted stays in the list, so a later call retries it. A file that is already gone is simply
	 * dropped.
	 */
	public void stopFilePoller() {
		if (mTempFiles != null) {
			Iterator<File> tempFiles = mTempFiles.iterator();
			while (tempFiles.hasNext()) {
				File file = (File) tempFiles.next();
				if (file.exists() && !file.delete()) {
					ContentStudio.getInstance().getLogger().warning(
							String.format("Temporary file %s not deleted",
									file));
				} else {
					mTempFiles.remove(file);
				}
				// The listener is removed even when deletion failed, so no more edits come from
				// that file.
				FileMonitor.getInstance().removeAllListenerFor(file);
			}
		}
		
	}
	
	/**
	 * Specify the lock manager used to manage locks on the property editor.<br>
	 * It is typically specified after the action object has been created (when
	 * the lock manager becomes available). No lock is acquired if no lock
	 * manager if specified.
	 */
	public void setLockManager(LockManager pLockManager) {
		mLockManager = pLockManager;
	}
	
	/**
	 * A {@link StudioTask task} in charge of copying the binary data of the
	 * image in a file and spawning the external editor which to open the file.
	 * <p>
	 * The task listens to changes made to the file and record them in an
	 * undoable edit.
	 *
	 */
	private static class OpenExternalEditorTask extends StudioTask<Void, Void> {
		
		private final ImagePropertyBinding mBinding;
		private final Object mReference;
		private final ImagePropertyEditorUI mImagePropertyEditorUI;
		private final boolean mListenToFileChanges;
		private boolean mImageModifiedInContentStudio = false;
		private File mFile;
		
		private final List<File> mFiles;
		
		/**
		 * Create a OpenExternalEditorTask object.
		 * @param pImagePropertyEditorUI the image property editor containing the
		 * image.
		 * @param pListenToFileChanges <code>true</code> to record file changes
		 * performed by the external editor.
		 * @param pFiles the list collecting the temporary files written.
		 * @param pReference a reference used to 'tag' changes made by the
		 * external editor.
		 */
		public OpenExternalEditorTask(
				ImagePropertyEditorUI pImagePropertyEditorUI,
				boolean pListenToFileChanges, List<File> pFiles, Object pReference) {
			super("com.drasatia.studio.core.editors.external.OpenExternalEditorAction.OpenExternalEditorTask", false);
			
			mFiles =pFiles;
			Validate.notNull(pImagePropertyEditorUI,
					"ImagePropertyEditorUI may not be null");
			// Precondition that matches the enabled state: the binding must hold an image, or
			// construction fails.
			Validate.notNull(pImagePropertyEditorUI.getBinding().getValue(),
					"Binding must have an image");
			mBinding = pImagePropertyEditorUI.getBinding();
			mImagePropertyEditorUI = pImagePropertyEditorUI;
			mListenToFileChanges = pListenToFileChanges;
			mReference = pReference;
		}
		
		@Override
		protected Void doInBackground() throws Exception {
			message("launching");
			// The file is registered before the editor is spawned, so it is tracked even if
			// spawning fails.
			mFile = mBinding.writeImageFile();
			// Keep track of the temporary file so it can be cleaned up later
			mFiles.add(mFile);
			
			SwingHelper.openFileInExternalEditor(mFile);
			return null;
		}
		
		@Override
		protected void failed(Throwable pCause) {
			super.failed(pCause);
			// mFile is still null when writing the image file itself failed.
			if (mFile != null) {
				mFile.delete();
			}
			Content content = (Content) mBinding.getBean();
			DrasatiaContentService contentService = ContentStudio.getInstance()
					.getContentService();
			ContentStudio.showError(
					"com.drasatia.studio.core.editors.external.OpenExternalEditorTask.failed",
					new Object[] { contentService.getContentURI(content) },
					new Object[] { contentService.getContentURI(content),
							pCause.getMessage() });
		}
		
		@Override
		protected void succeeded(Void pResult) {
			message("succeeded", mBinding.getPropertyDescriptor().getName());
			
			// The image can be modified in Content Studio while the file
			// is open in an external editor: as changes occurred in the image
			// cannot be merged (it would require editing the image's binary
			// data) it is for the user to decide which image to keep:
			// * the image modified in the external editor will replace the
			// image modified in Content Studio
			// * or it will be discarded
			if (mListenToFileChanges) {
				// Tag the binding before listening. From now on any 'modifiedBy' value other than
				// mReference counts as a change made in Content Studio.
				mBinding.setModifiedBy(mReference);
				mBinding.addPropertyChangeListener(
						"modifiedBy",
						new PropertyChangeListener() {
							public void propertyChange(PropertyChangeEvent pEvent) {
								// The flag is cleared again when this launch re-tags the binding
								// after applying a file change.
								mImageModifiedInContentStudio = pEvent
										.getNewValue() != mReference;
							}
						});
				// The file listener is registered only on success, so mFile is non-null here.
				FileMonitor.getInstance().addFileChangeListener(mFile,
						new FileMonitor.FileChangeListener() {
							public void fileChanged(final File pFile) throws Exception {
								// Create an undoable edit after the file has
								// been modified.
								new StudioTask<Map.Entry<ImageBinaryDataReplaceEdit, Link>, Void>(
										"com.drasatia.studio.core.editors.external.OpenExternalEditorAction.OpenExternalEditorTask.FileMonitor",
										false) {
									
									@Override
									protected Map.Entry<ImageBinaryDataReplaceEdit, Link> doInBackground()
											throws Exception {
										// Read the current link before writing. The new link is
										// derived from it, with extension and MIME type taken from
										// the changed file.
										Link value = mBinding.getValue();
										// The edit is given a file holding the image as it is now,
										// plus the file changed by the external editor.
										ImageBinaryDataReplaceEdit edit = new ImageBinaryDataReplaceEdit(
												mBinding,
												mBinding.writeImageFile(), pFile);
										return new AbstractMap.SimpleEntry<ImageBinaryDataReplaceEdit, Link>(
												edit, ImagePropertyBinding
														.changeExtensionAndMimeType(
																value, pFile));
									}
									
									@Override
									protected void succeeded(
											Map.Entry<ImageBinaryDataReplaceEdit, Link> pResult) {
										// With no concurrent change in Content Studio, the
										// external file replaces the image without asking.
										boolean toReplace = true;
										if (mImageModifiedInContentStudio) {
											EditorsAreaUI editorContainer = (EditorsAreaUI) ContentStudio
													.getInstance()
													.getContentEditorContainer();
											// Bring the affected editor to front so the user sees
											// which image the question is about.
											editorContainer
													.selectEditor(mImagePropertyEditorUI
															.getRootComponent());
											ResourceMap resourceBundle = ContentStudio
													.getInstance().getContext()
													.getResourceMap();
											int answer = JOptionPane
													.showConfirmDialog(
															ContentStudio
																	.getInstance()
																	.getMainFrame(),
															resourceBundle
																	.getString(
																			"com.drasatia.studio.core.editors.external.OpenExternalEditorAction.OpenExternalEditorTask.confirm.message",
																			new Object[0]),
															resourceBundle
																	.getString(
																			"com.drasatia.studio.core.editors.external.OpenExternalEditorAction.OpenExternalEditorTask.confirm.title",
																			new Object[0]),
															JOptionPane.YES_NO_OPTION,
															JOptionPane.QUESTION_MESSAGE);
											// Any answer other than Yes, including closing the
											// dialog, discards the external change.
											toReplace = answer == JOptionPane.YES_OPTION;
										}
										if (toReplace) {
											mBinding.setValue(pResult
													.getValue());
											// Re-tag after setting the value, so the next external
											// save does not prompt again.
											mBinding.setModifiedBy(mReference);
											// The edit goes on the undo manager of this editor's
											// root component, and only when the change was
											// applied.
											DefaultUndoManager.getDefaultComponentUndoManager(mImagePropertyEditorUI.getRootComponent()).addEdit(pResult.getKey());
										}
									}
								}.execute();
							}
							
							// Deleting the file externally changes nothing in the image.
							public void fileDeleted(File pFile) throws Exception {
							}
						});
				
			}
		}
	}
	
	
}
