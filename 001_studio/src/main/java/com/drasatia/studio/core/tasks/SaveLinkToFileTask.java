/*
 * Streams the bytes behind a Link's href into a local file on a background thread, reporting the
 * file name at start, on success and on failure.
 */
package com.drasatia.studio.core.tasks;

import com.drasatia.domain.Link;
import com.drasatia.studio.core.StudioTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JComponent;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;

/**
 * A task that downloads the binary contents (behind the given link) and saves
 * it to the given file.
 */
public class SaveLinkToFileTask extends StudioTask<File, Void> {

	private final Link mLink;
	private final File mTargetFile;
	private final String mResourceKey;
	private final JComponent mContext;

	public SaveLinkToFileTask(final String pResourceKey, final Link pLink,
			final File pTargetFile, final JComponent pContext) {

		super(SaveLinkToFileTask.class.getName(), true);

		// Resource key, link and file are rejected up front when null, so construction fails
		// before any download; the context component may be null.
		Validate.notNull(pResourceKey, "Resource key may not be null.");
		Validate.notNull(pLink, "Link may not be null");
		Validate.notNull(pTargetFile, "Target file may not be null");

		mResourceKey = pResourceKey;
		mLink = pLink;
		mTargetFile = pTargetFile;
		mContext = pContext;

		message("initial", mTargetFile.getName());
	}

	@Override
	protected File doInBackground() throws Exception {

		InputStream in = null;
		OutputStream out = null;
		try {
			// Each stream is assigned inside the copy call so the finally block closes whichever
			// was opened; closeQuietly skips nulls and ignores close errors.
			IOUtils.copy(in = mLink.getHref().toURL().openStream(),
					out = new FileOutputStream(mTargetFile));
		} finally {
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(in);
		}

		// The returned file reaches succeeded, which uses its name in the message.
		return mTargetFile;
	}

	@Override
	protected void succeeded(final File pResult) {
		message("succeeded", pResult.getName());
	}

	@Override
	protected void failed(final Throwable pCause) {
		super.failed(pCause);
		message("failed", mTargetFile.getName());
	}
}
