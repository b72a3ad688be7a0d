package com.drasatia.domain;

/**
 * A tag given to a content item: the tag's term in its tag scheme, its label and title, and how
 * relevant the tag is to the item.
 */
public class TagRelation {

    private final String mTerm;
    private final String mScheme;
    private final String mLabel;
    /**
     * Term, scheme and label are fixed; title and relevance may be set later.
     */
    private String mTitle;
    private String mRelevance;

    public TagRelation(String pTerm, String pScheme, String pLabel) {
        this(pTerm, pScheme, pLabel, null);
    }

    public TagRelation(String pTerm, String pScheme, String pLabel, String pRelevance) {
        mTerm = pTerm;
        mScheme = pScheme;
        mLabel = pLabel;
        mRelevance = pRelevance;
    }

    /**
     * Copies every field, the title too, which the four-argument constructor does not set.
     */
    TagRelation(TagRelation pOther) {
        this(pOther.mTerm, pOther.mScheme, pOther.mLabel, pOther.mRelevance);
        mTitle = pOther.mTitle;
    }

    public String getTerm() {
        return mTerm;
    }

    public String getScheme() {
        return mScheme;
    }

    public String getLabel() {
        return mLabel;
    }

    /**
     * @return the tag's longer title (e.g. with its path in the scheme), or {@code null}.
     */
    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String pTitle) {
        mTitle = pTitle;
    }

    public String getRelevance() {
        return mRelevance;
    }

    public void setRelevance(String pRelevance) {
        mRelevance = pRelevance;
    }

    @Override
    public String toString() {
        // Title and relevance are left out, e.g. "scheme term (label)".
        return mScheme + " " + mTerm + " (" + mLabel + ")";
    }
}
