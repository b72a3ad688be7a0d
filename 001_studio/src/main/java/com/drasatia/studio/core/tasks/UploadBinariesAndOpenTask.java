package com.drasatia.studio.core.tasks;

import com.drasatia.common.util.MimeTypeUtil;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentSummary;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.clipboard.ClipboardUI;
import com.drasatia.studio.core.dnd.ContentSummaryReference;
import com.drasatia.swing.dialog.StandardDialogConfiguration;
import com.drasatia.swing.dialog.StandardDialogs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

/**
 * Task that uploads multiple files to Drasatia CS and keeps track of the
 * operational progress.
 * 
 * Each file is uploaded as a separate binary content object.
 */
public class UploadBinariesAndOpenTask extends
		AbstractContentTask<Void, Content> {

	private static final int DEFAULT_ALLOWED_MAX_FILE_COUNT_FOR_OPEN = 10;
	private static final String MAX_FILE_COUNT_SYSTEM_PROPERTY = "com.drasatia.upload.maxFileCount";
	private final ContentStudio mApplication = ContentStudio.getInstance();
	private final ResourceMap mResourceMap = mApplication.getContext()
			.getResourceMap();

	// Should the content editor be opened or not. If there are more files than the allowed maximum, do not open
	private final boolean mOpenContentEditors;

	protected final List<File> mFiles;
	private final Map<File, String> mErrors;
	private URI mUri;

	/**
	 * @param pUri
	 *            where the new content item should be placed.
	 * @param pFiles
	 *            should be a list of 1 or multiple files.
	 * 
	 *            Clients could call {@link UploadBinariesAndOpenTask#selectAllFiles(java.util.List)} to expand
	 *            folders into the files they contain before creating this task
	 */
	public UploadBinariesAndOpenTask(URI pUri, List<File> pFiles) {
		super("com.drasatia.studio.core.tasks.UploadBinariesAndOpenTask");
		
		Validate.notNull(pUri,
				"URI may not be null.");
		Validate.notNull(pFiles,
				"File list may not be null");
		// At least one file is required. Directories should already be expanded by selectAllFiles.
		Validate.isTrue(pFiles.size() > 0,
				"File list may not be empty");
		Validate.noNullElements(pFiles,
				"File list may not contain any null objects");

		mUri = pUri;
		// This is a copy, so later changes to the caller's list do not affect the upload.
		mFiles = new ArrayList<File>(pFiles);
		mErrors = new HashMap<File, String>();
		// Decided once, from the size of the list passed in.
		mOpenContentEditors = determineIfShouldOpenContentEditors(pFiles);
		message("initial", mFiles.size());
	}

	@Override
	protected Void doInBackground() throws Exception {

		int progressCounter = 0;
		// Each file is uploaded in its own try block. A failure is recorded and the loop
		// continues, and failed files still advance the progress.
		for (File file : mFiles) {
			InputStream inputStream = null;
			try {
				String mimeType = MimeTypeUtil.guessMimeType(file);
				inputStream = FileUtils.openInputStream(file);
                Content binaryContent = getContentService().createContentFromBinary(mUri, inputStream, file.getName(), mimeType);
				Content modifiedBinaryContent = modifyBinaryContent(binaryContent);
				publish(modifiedBinaryContent);
			} catch (Exception ex) {
				mLogger.log(Level.WARNING, String.format(
						"Error while uploading file %s", file.getName()), ex);
				// getRootCause returns null when there is no nested cause. In that case the
				// top-level exception's message is used.
				Throwable rootCause = ExceptionUtils.getRootCause(ex);
				if (rootCause == null) {
					rootCause = ex;
				}
				// Errors are keyed by File, so a file listed twice keeps only its last message.
				// The HashMap does not keep list order in the report.
				mErrors.put(
						file,
						mResourceMap
								.getString(
										"com.drasatia.studio.core.tasks.UploadBinariesAndOpenTask.errorMessage",
										file.getName(),
										rootCause.getLocalizedMessage()));
			} finally {
				// Handles a null stream, which happens when opening the file failed.
				IOUtils.closeQuietly(inputStream);
			}
			progressCounter++;
			// Progress runs from 0 to the file count. For example, 3 of 12 files is 25%.
			setProgress(progressCounter, 0, mFiles.size());
			message("progress", progressCounter, mFiles.size());
		}
		return null;
	}

	/**
	 * Hook to let subclasses modify the binary content, for example its
	 * meta data, before it is published.
	 * 
	 * The default implementation simply returns its argument.
	 */
	protected Content modifyBinaryContent(Content pBinaryContent)
			throws IOException {
		return pBinaryContent;
	}

	@Override
	protected void process(List<Content> pContentObjects) {
		// Every uploaded item goes to the clipboard. Editors are opened only when the file count
		// is within the limit.
		ClipboardUI clipboardUI = mApplication.getContentStudioRootUI().getLeftUI().getClipboardUI();
		for (Content c : pContentObjects) {
			URI uri = mApplication.getContentService().getContentURI(c);
			ContentSummary summary = new ContentSummary(c, uri);
			clipboardUI.addItem(new ContentSummaryReference(summary));
			if (mOpenContentEditors) {
				mApplication.getContentEditorContainer().open(c);
			}
		}
	}

	@Override
	protected void finished() {
		// All failures are reported together in one dialog, one "name: message" line each.
		if (!mErrors.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			for (Map.Entry<File, String> entry : mErrors.entrySet()) {
				builder.append("\n");
				builder.append(entry.getKey().getName());
				builder.append(": ");
				builder.append(entry.getValue());
			}
			JOptionPane.showMessageDialog(
							mApplication.getMainFrame(),
							mResourceMap
									.getString(
											"com.drasatia.studio.core.tasks.UploadBinariesAndOpenTask.errorMessage.failedImports.message",
											mErrors.size(), builder.toString()),
							mResourceMap
									.getString("com.drasatia.studio.core.tasks.UploadBinariesAndOpenTask.errorMessage.failedImports.title"),
							JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Helper method to recusively select all files in a list of files or
	 * directories. Hidden files are skipped.
	 */
	@SuppressWarnings("unchecked")
	public static List<File> selectAllFiles(List<File> pFiles) {
		// 100 is only the initial capacity.
		List<File> files = new ArrayList<File>(100);
		for (File file : pFiles) {
			if (!file.isHidden()) {
				if (file.isDirectory()) {
					// With null extensions and recursion on, every file in the subtree is
					// returned. Only each file's own hidden flag is checked, not its parent
					// directories'.
					List<File> fileList = (List<File>) FileUtils.listFiles(
							file, null, true);
					for (File aFile : fileList) {
						if (!aFile.isHidden() && aFile.isFile())
							files.add(aFile);
					}
				} else if (file.isFile()) {
					files.add(file);
				}
			}
		}
		return files;
	}

	/**
	 * Content editors are only opened if no more files than the allowed maximum
	 * (by default {@link UploadBinariesAndOpenTask#DEFAULT_ALLOWED_MAX_FILE_COUNT_FOR_OPEN},
	 * configurable through a system property) are imported. Otherwise the items
	 * are only left in the Clipboard and the user is notified.
	 */
	private boolean determineIfShouldOpenContentEditors(final List<File> pFiles) {
		// With the default of 10, ten files open editors and eleven do not.
		boolean openEditors = pFiles.size() <= getMaxFileCountForUpload();
		if (!openEditors) {
			// The notice is queued for the event dispatch thread instead of being shown during
			// construction.
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					notifyUsersAboutOpeningContentEditors(pFiles.size());
				}
			});
		}
		return openEditors;
	}

	private void notifyUsersAboutOpeningContentEditors(int pTotalFileCount) {
		// Message texts come from the SingleFrameApplication's resource map under the tooManyItems
		// key, with the file count as the argument.
		SingleFrameApplication application = (SingleFrameApplication) SingleFrameApplication.getInstance(SingleFrameApplication.class);
		ResourceMap resourceMap = application.getContext().getResourceMap();
		StandardDialogConfiguration dlgConfig = new StandardDialogConfiguration(
		        resourceMap, "com.drasatia.studio.core.tasks.UploadBinariesAndOpenTask.tooManyItems", new String[]{}, new String[]{String.valueOf(pTotalFileCount)}, new String[]{});
        StandardDialogs.showMessageDialog(mApplication.getMainFrame().getRootPane(), dlgConfig);
	}

	private static int getMaxFileCountForUpload() {
		int maxCount = DEFAULT_ALLOWED_MAX_FILE_COUNT_FOR_OPEN;
		// A value that does not parse keeps the default. Zero or a negative value means editors
		// are never opened, since the list always has at least one file.
		if (System.getProperty(MAX_FILE_COUNT_SYSTEM_PROPERTY) != null) {
			try {
				maxCount = Integer.parseInt(System
						.getProperty(MAX_FILE_COUNT_SYSTEM_PROPERTY));
			} catch (NumberFormatException e) {
				// Invalid value: keep the default
			}
		}
		return maxCount;
	}
}
