package com.drasatia.client.content;

import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.Content;

/**
 * What a {@link ContentListener} hears: the item (null when deleted) and its handle.
 */
public class ContentEvent {

    /**
     * Null when the event reports a deletion, so a deletion listener must go by the handle alone.
     */
    private final Content mContent;
    private final ResourceHandle mResourceHandle;

    public ContentEvent(Content pContent, ResourceHandle pResourceHandle) {
        mContent = pContent;
        mResourceHandle = pResourceHandle;
    }

    public Content getContent() {
        return mContent;
    }

    public ResourceHandle getResourceHandle() {
        return mResourceHandle;
    }
}
