/*
 * Supplies a preview plugin that applies to any content and whose UI is a PreviewOptionUI built
 * from the given recorder and preview model. The title is whatever was last passed to setTitle, or
 * null before that.
 */
package com.drasatia.studio.core.editors.preview;

import com.drasatia.domain.Content;
import com.drasatia.studio.core.preview.PreviewEventEmitter;
import com.drasatia.studio.core.preview.PreviewModel;
import com.drasatia.studio.core.preview.PreviewPlugin;
import com.drasatia.studio.core.preview.PreviewPluginUI;
import com.drasatia.studio.editors.ResourceRecorder;

import javax.swing.JComponent;

public class DeviceChooserPlugin implements PreviewPlugin {

	private String mTitle;

	@Override
	public boolean supports(Content pDescriptors) {
		// Returns true for every content, so the descriptors are never inspected.
		return true;
	}

	@Override
	public PreviewPluginUI createUI(	final PreviewModel pPreviewModel,
										PreviewEventEmitter pPreviewEventEmitter,
										final ResourceRecorder pResourceRecorder) {
		return new PreviewPluginUI() {

			@Override
			public JComponent getPluginUI() {
				// Each call builds a new PreviewOptionUI, and the event emitter is not handed to
				// it.
				return new PreviewOptionUI(pResourceRecorder, pPreviewModel).getRootComponent();
			}
		};
	}

	@Override
	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String pTitle) {
		mTitle = pTitle;

	}

}
