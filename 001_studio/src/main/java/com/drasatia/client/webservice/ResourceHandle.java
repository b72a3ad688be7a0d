package com.drasatia.client.webservice;

import java.net.URI;
import java.util.Objects;

import org.codehaus.httpcache4j.Tag;

/**
 * Identifies a resource of the server: its URI and, once read, the entity tag of the representation
 * read. A tagged handle makes reads conditional (If-None-Match) and writes conditional (If-Match).
 */
public class ResourceHandle {

    private final URI mURI;
    private final Tag mTag;
    /**
     * Null until a response with an Allow header sets it. Equality ignores it.
     */
    private Boolean mReadonly;

    public ResourceHandle(URI pURI) {
        this(pURI, null);
    }

    /**
     * Package-private: tagged handles come only from the client, made from a response's ETag.
     */
    ResourceHandle(URI pURI, Tag pTag) {
        mURI = pURI;
        mTag = pTag;
    }

    public URI getURI() {
        return mURI;
    }

    Tag getTag() {
        return mTag;
    }

    public boolean isTagged() {
        return mTag != null;
    }

    /**
     * @return the same URI without an entity tag.
     */
    public ResourceHandle toUnconditional() {
        // The new handle also drops the read-only flag.
        return new ResourceHandle(mURI);
    }

    /**
     * @return whether the server lets the resource be changed, or null when not known.
     */
    public Boolean isReadonly() {
        return mReadonly;
    }

    public void setReadonly(boolean pReadonly) {
        mReadonly = pReadonly;
    }

    @Override
    public boolean equals(Object pOther) {
        // Two handles with the same URI and tag are equal whatever their read-only flags say.
        return pOther instanceof ResourceHandle && Objects.equals(mURI, ((ResourceHandle) pOther).mURI)
               && Objects.equals(mTag, ((ResourceHandle) pOther).mTag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mURI, mTag);
    }

    @Override
    public String toString() {
        return mTag == null ? String.valueOf(mURI) : mURI + " " + mTag.format();
    }
}
