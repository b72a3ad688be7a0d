/*
 * An action that pushes the editor's current field values into the preview. It copies the bound
 * content bean, writes the binding's values into that copy, hands the copy to the preview model
 * and starts a preview content task.
 */
package com.drasatia.studio.core.editors.preview;

import com.drasatia.domain.Content;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.core.preview.PreviewModel;
import com.drasatia.studio.core.tasks.PreviewContentTask;
import com.drasatia.swing.binding.CompositeBinding;

import java.awt.event.ActionEvent;

public class RefreshPreviewAction extends StudioAction {

    private final PreviewModel mPreviewModel;

	private final CompositeBinding<Object> mRootBinding;

	public RefreshPreviewAction(final String pBaseName, final PreviewModel pPreviewModel,
								final CompositeBinding<Object> pRootBinding) {
		super(pBaseName);
		mPreviewModel = pPreviewModel;
		mRootBinding = pRootBinding;
	}

	public void actionPerformed(ActionEvent pEvent) {
		// Working on a copy leaves the bound bean untouched; the bean must be a Content or the
		// cast throws.
		Content content = ((Content)mRootBinding.getBean()).copy();
		mRootBinding.writeTo(content);
		mPreviewModel.setContent(content);
		PreviewContentTask previewContentTask = new PreviewContentTask(mPreviewModel);
		previewContentTask.execute();
	}
}
