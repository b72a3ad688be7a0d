package com.drasatia.domain;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A typed link to a resource: its href, relations, MIME type and title. Two links are equal when
 * they point at the same resource.
 */
public class Link {

    private final URI mHref;
    private final List<String> mRelation;
    private final String mMimeType;
    private final String mTitle;

    public Link(URI pHref, String pRelation, String pMimeType, String pTitle) {
        // A null relation gives an empty relation list rather than a list holding null.
        this(pHref, pRelation == null ? Collections.<String>emptyList() : Collections.singletonList(pRelation),
             pMimeType, pTitle);
    }

    public Link(URI pHref, List<String> pRelation, String pMimeType, String pTitle) {
        mHref = pHref;
        // The relations are copied and read-only, so they never change after construction.
        mRelation = pRelation == null
                    ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(new ArrayList<String>(pRelation));
        mMimeType = pMimeType;
        mTitle = pTitle;
    }

    public URI getHref() {
        return mHref;
    }

    public List<String> getRelation() {
        return mRelation;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * @return whether the link points at a file of this computer (a binary not uploaded yet).
     */
    public boolean isLocalFile() {
        // A null href is never a local file, and the scheme is compared ignoring case, so "FILE:"
        // counts too.
        return mHref != null && "file".equalsIgnoreCase(mHref.getScheme());
    }

    @Override
    public boolean equals(Object pOther) {
        // Only the href counts: links with one href but other relations, type or title are equal,
        // and hashCode agrees.
        return pOther instanceof Link && Objects.equals(mHref, ((Link) pOther).mHref);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mHref);
    }

    @Override
    public String toString() {
        return mHref + " " + mRelation + " " + mMimeType + " \"" + mTitle + "\"";
    }
}
