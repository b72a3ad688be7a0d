package com.drasatia.studio.core.itemlist;

import com.drasatia.domain.HandleContentReference;

import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * A {@link HandleContentReference} implementation that is normally used as a place holder for
 * {@link HandleContentReference} instances whose details have not been loaded yet.
 * <p>
 * This implementation just takes care of the passed URI and Handle and returns an empty string or
 * <code>null</code> for all other meta properties. The passed loading message is used for the
 * display name meta property.
 * 
 */
public final class LoadingHandleContentReference implements HandleContentReference {

    // instance data

    private final URI mURI;
    /**
     * Handle resolves to the member type inherited from HandleContentReference.
     */
    private final Handle mHandle;
    private final String mLoadingMessage;

    /**
     * Creates a new instance.
     * 
     * @param pURI
     *            the URI of the content the new instance represents, not null.
     * @param pHandle
     *            the handle of the content the new instance represents, not null.
     * @param pLoadingMessage
     *            the message to display while the details of the content are being fetched, not
     *            null.
     * @throws NullPointerException
     *             if pURI, pHandle or pLoadingMessage are null.
     */
    public LoadingHandleContentReference(URI pURI, Handle pHandle, String pLoadingMessage) {
        super();
        // Nulls are rejected here, so getURI, getHandle and getHandleObject never fail later.
        mURI = Objects.requireNonNull(pURI, "URI is null");
        mHandle = Objects.requireNonNull(pHandle, "Handle is null");
        mLoadingMessage = Objects.requireNonNull(pLoadingMessage, "Loading message is null");
    }

    /**
     * Byline, content type and summary return empty strings, while dates and the other text
     * properties return null. Callers must handle both.
     */
    @Override
    public String getByline() {
        return "";
    }

    @Override
    public String getContentType() {
        return "";
    }

    @Override
    public Date getCreatedDate() {
        return null;
    }

    @Override
    public Date getCreationDate() {
        return null;
    }

    /**
     * The loading message stands in for the title until a fully loaded reference replaces this
     * placeholder.
     */
    @Override
    public String getDisplayName() {
        return mLoadingMessage;
    }

    @Override
    public String getEditURI() {
        return null;
    }

    @Override
    public String getHomeSectionName() {
        return null;
    }

    @Override
    public String getHomeSectionURI() {
        return null;
    }

    @Override
    public Date getLastModifiedDate() {
        return null;
    }

    @Override
    public String getLastEditedBy() {
        return null;
    }

    @Override
    public Date getPublishedDate() {
        return null;
    }

    @Override
    public Date getPublishDate() {
        return null;
    }

    @Override
    public String getState() {
        return null;
    }

    @Override
    public String getSummary() {
        return "";
    }

    @Override
    public Date getUpdatedDate() {
        return null;
    }

    /**
     * Items are matched by comparing this string with URI.toString(), so it must stay the plain
     * string form of the passed URI.
     */
    @Override
    public String getURI() {
        return mURI.toString();
    }

    @Override
    public String getThumbnailURI() {
        return null;
    }

    @Override
    public boolean isImage() {
        return false;
    }

    @Override
    public String getOverlay() {
        return null;
    }

    @Override
    public String getViewURI() {
        return null;
    }

    /**
     * Returns the handle's URI, while getHandleObject returns the handle itself.
     */
    public URI getHandle() {
        return mHandle.getURI();
    }

    @Override
    public Handle getHandleObject() {
        return mHandle;
    }

    @Override
    public List<String> getThumbnailURIs() {
        return Collections.emptyList();
    }
}
