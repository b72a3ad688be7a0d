package com.drasatia.client.webservice;

/**
 * A resource made of a handle (null for one not on the server yet) and its data.
 */
public class ResourceAdapter implements Resource {

    private final ResourceHandle mHandle;
    private final Object mData;

    /**
     * Nothing is copied. Data sent by WebClient is either a stream or written as its
     * String.valueOf text.
     */
    public ResourceAdapter(ResourceHandle pHandle, Object pData) {
        mHandle = pHandle;
        mData = pData;
    }

    @Override
    public ResourceHandle getHandle() {
        return mHandle;
    }

    @Override
    public Object getData() {
        return mData;
    }
}
