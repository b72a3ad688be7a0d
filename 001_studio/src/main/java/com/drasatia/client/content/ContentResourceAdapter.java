package com.drasatia.client.content;

import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceAdapter;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.Content;

/**
 * An item together with the handle of its stored representation (null while it is not stored).
 * Copies keep the handle; syncing with another representation of the item takes over its handle.
 */
public class ContentResourceAdapter extends Content implements Resource {

    private ResourceHandle mHandle;

    /**
     * @param pResource a handle and the item.
     */
    public ContentResourceAdapter(ResourceAdapter pResource) {
        this(pResource.getHandle(), (Content) pResource.getData());
    }

    private ContentResourceAdapter(ResourceHandle pHandle, Content pContent) {
        // The descriptor must reach the superclass before the item's properties are synced onto
        // this one.
        super(pContent.getDescriptor());
        mHandle = pHandle;
        syncProperties(pContent);
    }

    @Override
    public ResourceHandle getHandle() {
        return mHandle;
    }

    public void setHandle(ResourceHandle pHandle) {
        mHandle = pHandle;
    }

    @Override
    public Object getData() {
        // The data is the adapter itself, not a separate item.
        return this;
    }

    @Override
    public Content copy() {
        // The copy keeps this handle, so it still stands for the same stored item.
        return new ContentResourceAdapter(mHandle, this);
    }

    @Override
    public void sync(Content pContent) {
        super.sync(pContent);
        // A null handle on the other side never clears this one, so syncing with an unstored copy
        // keeps the stored identity.
        if (pContent instanceof ContentResourceAdapter && ((ContentResourceAdapter) pContent).mHandle != null) {
            mHandle = ((ContentResourceAdapter) pContent).mHandle;
        }
    }
}
