/*
 * Holds one content item's metadata as an immutable ContentReference value, built either from
 * separate values or by copying another reference. The value constructor checks the content type
 * and URIs and never sets view or edit URIs. The copy constructors take every field from the
 * source, and one of them accepts an optional replacement creation date. Several getters are
 * aliases that delegate to a sibling getter, so each such pair always returns the same value.
 */
package com.drasatia.studio.core.dnd;

import com.drasatia.domain.ContentReference;

import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ToStringBuilder;

public class DefaultContentReference implements ContentReference {

    private final String mContentType;
    private final String mURI;
    private final String mSelfURI;
    private final String mEditURI;
    private final String mDisplayName;
    private final String mSummary;
    private final String mThumbnailURI;
    private final Date mCreationDate;
    private final Date mPublishedDate;
    private final Date mLastModifiedDate;
    private final String mByline;
    private final String mState;
    private final String mHomeSectionURI;
    private final String mHomeSectionName;
    private final String mLastEditedBy;
    private final boolean mImage;

    /**
     * @param pContentType May not be null.
     * @param pURI Must be a valid URI.
     * @param pThumbnailURI Must be a valid URI, or null.
     * @param pState The state of this reference, or null.
     */
    public DefaultContentReference(String pContentType, String pURI, String pDisplayName, String pSummary, String pThumbnailURI,
                                   Date pCreatedDate, Date pPublishedDate, Date pUpdatedDate, String pByline, String pState, String pHomeSectionURI,
                                   String pHomeSectionName, String pLastEditedBy, boolean pImage) {
        mHomeSectionURI = pHomeSectionURI;
        mHomeSectionName = pHomeSectionName;
        mLastEditedBy = pLastEditedBy;
        // Validate.notNull throws IllegalArgumentException with the given message, so a null
        // content type or URI stops construction before the remaining fields are assigned.
        Validate.notNull(pContentType, "Content type may not be null.");
        Validate.notNull(pURI, "URI may not be null.");
        // The parsed URI is discarded because the call only checks syntax. It throws
        // IllegalArgumentException for a malformed string, such as one containing a space, so such
        // a string is never stored.
        URI.create(pURI);
        // A null thumbnail is allowed and skips the check, while a non-null one must parse like
        // the main URI.
        if (pThumbnailURI != null) {
            URI.create(pThumbnailURI);
        }
        mContentType = pContentType;
        mURI = pURI;
        mDisplayName = pDisplayName;
        mSummary = pSummary;
        mThumbnailURI = pThumbnailURI;
        mCreationDate = pCreatedDate;
        mPublishedDate = pPublishedDate;
        mLastModifiedDate = pUpdatedDate;
        mByline = pByline;
        mState = pState;
        mImage = pImage;
        // This constructor has no view or edit URI, so getViewURI and getEditURI return null for
        // objects built here.
        mSelfURI = null;
        mEditURI = null;
    }

    /**
     * Copies all values of the given content reference.
     */
    public DefaultContentReference(ContentReference pContentReference) {
        // Each field is read through the source's getters without validation, so whatever the
        // source holds is carried over unchanged. A null source throws NullPointerException here.
        mContentType = pContentReference.getContentType();
        mURI = pContentReference.getURI();
        mDisplayName = pContentReference.getDisplayName();
        mSummary = pContentReference.getSummary();
        mThumbnailURI = pContentReference.getThumbnailURI();
        mCreationDate = pContentReference.getCreationDate();
        mPublishedDate = pContentReference.getPublishedDate();
        mLastModifiedDate = pContentReference.getLastModifiedDate();
        mByline = pContentReference.getByline();
        mState = pContentReference.getState();
        mHomeSectionURI = pContentReference.getHomeSectionURI();
        mHomeSectionName = pContentReference.getHomeSectionName();
        mLastEditedBy = pContentReference.getLastEditedBy();
        mImage = pContentReference.isImage();
        // The source's view URI is kept in mSelfURI, which getViewURI returns.
        mSelfURI = pContentReference.getViewURI();
        mEditURI = pContentReference.getEditURI();
    }

    /**
     * Works like the single-argument copy constructor except that the creation date can be
     * replaced.
     */
    public DefaultContentReference(ContentReference pContentReference, Date pCreatedDate) {
        mContentType = pContentReference.getContentType();
        mURI = pContentReference.getURI();
        mDisplayName = pContentReference.getDisplayName();
        mSummary = pContentReference.getSummary();
        mThumbnailURI = pContentReference.getThumbnailURI();
        // A null pCreatedDate keeps the source's creation date and a non-null one replaces it, so
        // passing null makes this constructor equal to the single-argument one.
        mCreationDate = pCreatedDate == null ? pContentReference.getCreationDate() : pCreatedDate;
        mPublishedDate = pContentReference.getPublishedDate();
        mLastModifiedDate = pContentReference.getLastModifiedDate();
        mByline = pContentReference.getByline();
        mState = pContentReference.getState();
        mHomeSectionURI = pContentReference.getHomeSectionURI();
        mHomeSectionName = pContentReference.getHomeSectionName();
        mLastEditedBy = pContentReference.getLastEditedBy();
        mImage = pContentReference.isImage();
        mSelfURI = pContentReference.getViewURI();
        mEditURI = pContentReference.getEditURI();

    }

    @Override
    public String getByline() {
        return mByline;
    }

    @Override
    public String getContentType() {
        return mContentType;
    }

    @Override
    public Date getCreatedDate() {
        // Alias of getCreationDate. getPublishDate and getUpdatedDate below delegate the same way
        // to getPublishedDate and getLastModifiedDate.
        return getCreationDate();
    }

    @Override
    public Date getCreationDate() {
        return mCreationDate;
    }

    @Override
    public String getDisplayName() {
        return mDisplayName;
    }

    @Override
    public Date getPublishDate() {
        return getPublishedDate();
    }

    @Override
    public Date getPublishedDate() {
        return mPublishedDate;
    }

    @Override
    public Date getUpdatedDate() {
        return getLastModifiedDate();
    }

    @Override
    public Date getLastModifiedDate() {
        return mLastModifiedDate;
    }

    @Override
    public String getState() {
        return mState;
    }

    @Override
    public String getSummary() {
        return mSummary;
    }

    @Override
    public String getThumbnailURI() {
        return mThumbnailURI;
    }

    @Override
    public List<String> getThumbnailURIs() {
        // Adapts the single thumbnail to a list: null gives an empty list and a value gives a
        // one-element list, so the list never holds null.
        return mThumbnailURI == null ? Collections.<String>emptyList() : Collections.singletonList(mThumbnailURI);
    }

    @Override
    public String getOverlay() {
        // No overlay is stored, so this always returns null.
        return null;
    }

    @Override
    public String getURI() {
        return mURI;
    }

    @Override
    public String getViewURI() {
        return mSelfURI;
    }

    @Override
    public String getEditURI() {
        return mEditURI;
    }

    @Override
    public String getHomeSectionURI() {
        return mHomeSectionURI;
    }

    @Override
    public String getHomeSectionName() {
        return mHomeSectionName;
    }

    @Override
    public String getLastEditedBy() {
        return mLastEditedBy;
    }

    @Override
    public boolean isImage() {
        return mImage;
    }

    // ------ java.lang.Object overrides ------

    @Override
    public String toString() {
        // Reflection lists every field by name, including null ones, so new fields appear without
        // changing this method.
        return ToStringBuilder.reflectionToString(this);
    }
}
