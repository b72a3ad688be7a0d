/*
 * Asks the content service on a background thread to preview the content held by a PreviewModel,
 * then gives the returned URI back to that model on success.
 */
package com.drasatia.studio.core.tasks;

import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.preview.PreviewModel;

import java.net.URI;

public class PreviewContentTask extends AbstractContentTask<URI, URI> {

	private PreviewModel mPreviewModel;

	public PreviewContentTask(final PreviewModel pPreviewModel) {
		super(PreviewContentTask.class.getName());
		mPreviewModel = pPreviewModel;
	}

	@Override
	protected URI doInBackground() throws Exception {
		return getContentService().previewContent(mPreviewModel.getContent());
	}

	@Override
	protected void succeeded(final URI pURI) {
		mPreviewModel.setContentURI(pURI);
	}

	@Override
	protected void failed(final Throwable pCause) {

		super.failed(pCause);

		// The error text comes from the wrapped cause when there is one, otherwise from the task's
		// own exception.
		ContentStudio
				.showError(
						PreviewContentTask.class.getName() + ".failed",
						null,
						new Object[] { pCause.getCause() == null ? pCause
								.getLocalizedMessage() : pCause.getCause()
								.getLocalizedMessage() });
	}
}
