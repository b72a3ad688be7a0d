package com.drasatia.studio.core.dnd;

import com.drasatia.domain.ContentReference;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * Adapts a ContentSummary to ContentReference. Only the content type, display name, URI and
 * thumbnails come from the summary; every other getter returns null or false.
 */
public class ContentSummaryReference
    implements ContentReference {

    private final ContentSummary mSummary;

    /**
     * Creates an instance with the specified summary.
     * 
     * @param pSummary the content summary
     */
    public ContentSummaryReference(ContentSummary pSummary) {
        // Rejected here so the getters can dereference mSummary without checks.
        Validate.notNull(pSummary, "summary mustn't be null");

        mSummary = pSummary;
    }

    /**
     * @see com.drasatia.domain.ContentReference#getByline()
     */
    @Override
    public String getByline() {
        // fill with reasonable data
        return null;
    }

    /**
     * @see com.drasatia.domain.ContentReference#getContentType()
     */
    @Override
    public String getContentType() {
        // The content type comes from the summary's descriptor, not from the media type of its
        // link.
        return mSummary.getDescriptor().getContentType();
    }

    /**
     * @see com.drasatia.domain.ContentReference#getCreatedDate()
     */
    @Override
    public Date getCreatedDate() {
        // fill with reasonable data
        return null;
    }

    /**
     * @see com.drasatia.domain.ContentReference#getDisplayName()
     */
    @Override
    public String getDisplayName() {
        // The display name is the title of the content link.
        return mSummary.getContentLink().getTitle();
    }

    /**
     * @see com.drasatia.domain.ContentReference#getPublishedDate()
     */
    @Override
    public Date getPublishedDate() {
        // fill with reasonable data
        return null;
    }

    /**
     * @see com.drasatia.domain.ContentReference#getPublishDate()
     */
    @Override
    public Date getPublishDate() {
        // fill with reasonable data
        return null;
    }

    /**
     * @see com.drasatia.domain.ContentReference#getUpdatedDate()
     */
    @Override
    public Date getUpdatedDate() {
        // fill with reasonable data
        return null;
    }

    /**
     * @see com.drasatia.domain.ContentReference#getCreationDate()
     */
    @Override
    public Date getCreationDate() {
        // fill with reasonable data
        return null;
    }

    /**
     * @see com.drasatia.domain.ContentReference#getLastModifiedDate()
     */
    @Override
    public Date getLastModifiedDate() {
        // fill with reasonable data
        return null;
    }

    /**
     * @see com.drasatia.domain.ContentReference#getState()
     */
    @Override
    public String getState() {
        // fill with reasonable data
        return null;
    }

    /**
     * @see com.drasatia.domain.ContentReference#getSummary()
     */
    @Override
    public String getSummary() {
        // fill with reasonable data
        return null;
    }

    /**
     * @see com.drasatia.domain.ContentReference#getThumbnailURI()
     */
    @Override
    public String getThumbnailURI() {
        Link thumbnail = mSummary.getThumbnail();
        // A summary without a thumbnail link gives null.
        return thumbnail == null ? null : thumbnail.getHref().toString();
    }

    /**
     * @see com.drasatia.domain.ContentReference#getThumbnailURIs()
     */
    @Override
    public List<String> getThumbnailURIs() {
        String thumbnailURI = getThumbnailURI();
        // Holds at most one entry: empty when getThumbnailURI is null, otherwise a one-element
        // list.
        return thumbnailURI == null
                                   ? Collections.<String> emptyList()
                                   : Collections.singletonList(thumbnailURI);
    }

    /**
     * @see com.drasatia.domain.ContentReference#getOverlay()
     */
    @Override
    public String getOverlay() {
        // not supported by data format, required: null
        return null;
    }

    /**
     * @see com.drasatia.domain.ContentReference#getURI()
     */
    @Override
    public String getURI() {
        // ContentSummaryTransferable rebuilds a Link from this string with URI.create, so it must
        // stay a parseable URI.
        return mSummary.getContentLink().getHref().toString();
    }

    /**
     * @see com.drasatia.domain.ContentReference#getViewURI()
     */
    @Override
    public String getViewURI() {
        // no such link defined, required: null
        return null;
    }

    /**
     * @see com.drasatia.domain.ContentReference#getEditURI()
     */
    @Override
    public String getEditURI() {
        // no such link defined, required: null
        return null;
    }

    /**
     * @see com.drasatia.domain.ContentReference#getHomeSectionURI()
     */
    @Override
    public String getHomeSectionURI() {
        // not supported by data format, required: null
        return null;
    }

    /**
     * @see com.drasatia.domain.ContentReference#getHomeSectionName()
     */
    @Override
    public String getHomeSectionName() {
        // not supported by data format, required: null
        return null;
    }

    /**
     * @see com.drasatia.domain.ContentReference#getLastEditedBy()
     */
    @Override
    public String getLastEditedBy() {
        // not supported by data format, required: null
        return null;
    }

    /**
     * @see com.drasatia.domain.ContentReference#isImage()
     */
    @Override
    public boolean isImage() {
        // not supported by data format, required: false
        return false;
    }

}
