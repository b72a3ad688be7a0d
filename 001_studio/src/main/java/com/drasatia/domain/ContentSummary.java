package com.drasatia.domain;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The summary of a content item, as relations, teasers and inline objects show it: the values of
 * the summary properties, the link to the item and its thumbnail. A summary keeps its synthetic
 * id through copies; rich text refers to inline objects by it.
 */
public class ContentSummary extends ContentBase {

    /** Whether the summary has been filled from its content item. */
    public enum Status {
        Ok, Failed, Initializing
    }

    /**
     * The content type is appended to this prefix, e.g. type "article" gives
     * "application/vnd.drasatia.content+xml;type=article".
     */
    private static final String CONTENT_MIME_TYPE = "application/vnd.drasatia.content+xml;type=";

    private final UUID mSyntheticID;
    private Link mContentLink;
    private Link mThumbnail;
    /**
     * Initializing until filled from a content item, which sets Ok. Failed is only ever set by
     * callers.
     */
    private Status mStatus = Status.Initializing;

    /**
     * Creates a summary still to be filled from the item the link points at.
     */
    public ContentSummary(ContentDescriptor pDescriptor, Link pContentLink) {
        super(pDescriptor);
        // Every new summary gets a fresh random id; only the copy constructor keeps an existing
        // one.
        mSyntheticID = UUID.randomUUID();
        mContentLink = pContentLink;
    }

    /**
     * Creates the summary of a content item that lives at the given URI.
     */
    public ContentSummary(Content pContent, URI pURI) {
        // Uses the content type's summary descriptor when it has one, else the content's own
        // descriptor. The link starts null and sync builds it.
        this(pContent.getDescriptor().getSummaryDescriptor() == null
             ? pContent.getDescriptor()
             : pContent.getDescriptor().getSummaryDescriptor(), null);
        sync(pContent, pURI);
    }

    public ContentSummary(ContentSummary pSummary) {
        super(pSummary.getDescriptor());
        // The same id is kept so that rich text referring to the original also refers to the copy.
        mSyntheticID = pSummary.mSyntheticID;
        sync(pSummary);
    }

    public UUID getSyntheticID() {
        return mSyntheticID;
    }

    public Link getContentLink() {
        return mContentLink;
    }

    public Link getThumbnail() {
        return mThumbnail;
    }

    public void setThumbnail(Link pThumbnail) {
        mThumbnail = pThumbnail;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status pStatus) {
        Status old = mStatus;
        mStatus = pStatus;
        firePropertyChange("status", old, pStatus);
    }

    /**
     * Takes over the values, links and status of another summary of the same item.
     */
    public void sync(ContentSummary pSummary) {
        syncProperties(pSummary);
        mContentLink = pSummary.mContentLink;
        mThumbnail = pSummary.mThumbnail;
        // Fires "status" only if the status actually changes, since equal enum values are not
        // reported.
        setStatus(pSummary.mStatus);
    }

    /**
     * Fills the summary from its content item: the values of the summary properties, a link to
     * the item titled with its title and, for an image, the image as thumbnail.
     */
    public void sync(Content pContent, URI pURI) {
        for (PropertyDescriptor descriptor : getDescriptor()) {
            // Only the summary's own properties are filled, looked up by name. A property the
            // content lacks becomes null.
            setProperty(descriptor, copyValue(pContent.getProperty(descriptor.getName())));
        }
        ContentDescriptor descriptor = pContent.getDescriptor();
        Object title = descriptor.getTitleProperty() == null ? null : pContent.getProperty(descriptor.getTitleProperty());
        // An existing link relation is kept; "related" is used when there is no link or its
        // relation list is empty.
        List<String> relation = mContentLink == null || mContentLink.getRelation().isEmpty()
                                ? Collections.singletonList("related") : mContentLink.getRelation();
        mContentLink = new Link(pURI, relation, CONTENT_MIME_TYPE + descriptor.getContentType(),
                                title == null ? "" : title.toString());
        Object binary = descriptor.getBinaryProperty() == null ? null : pContent.getProperty(descriptor.getBinaryProperty());
        // Only a binary Link whose mimetype starts with "image/" becomes the thumbnail. Otherwise
        // the previous thumbnail is kept, not cleared.
        if (binary instanceof Link && ((Link) binary).getMimeType() != null
            && ((Link) binary).getMimeType().startsWith("image/")) {
            mThumbnail = (Link) binary;
        }
        // Fires a change only if the summary was not already Ok.
        setStatus(Status.Ok);
    }

    @Override
    public String toString() {
        return "summary of " + mContentLink;
    }
}
