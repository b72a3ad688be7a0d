package com.drasatia.studio.core.preview;

import com.drasatia.domain.Content;
import com.drasatia.studio.editors.ResourceRecorder;

/**
 * A panel beside the preview (devices, time, ...), configured in the preview plug-in manager.
 */
public interface PreviewPlugin {

    /**
     * Only plug-ins answering true are returned by DefaultPreviewPluginManager.createPlugin.
     */
    boolean supports(Content pContent);

    PreviewPluginUI createUI(PreviewModel pPreviewModel, PreviewEventEmitter pPreviewEventEmitter,
            ResourceRecorder pResourceRecorder);

    String getTitle();
}
