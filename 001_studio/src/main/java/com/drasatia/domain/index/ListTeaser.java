package com.drasatia.domain.index;

import java.net.URI;

/**
 * An item of a list placed on an index page: the list and which of its items is shown. Only the
 * list URI is the page's own data; the list's name, section, the shown teaser and its position
 * are fetched from the list.
 */
public class ListTeaser extends Element {

    /**
     * One descriptor is shared by every list teaser. It has no equals of its own, so it compares
     * by identity.
     */
    private static final ElementDescriptor DESCRIPTOR = new ElementDescriptor() {
        public String getName() {
            return "list";
        }

        public String getLabel() {
            return "List";
        }
    };

    private final URI mListURI;
    private String mName;
    private String mSectionName;
    private Teaser mTeaser;
    /**
     * Index and total stay 0 until they are fetched from the list or taken over from another list
     * teaser.
     */
    private int mIndex;
    private int mTotal;

    public ListTeaser(URI pListURI) {
        mListURI = pListURI;
    }

    /**
     * Creates a deep copy of a list teaser.
     */
    public ListTeaser(ListTeaser pListTeaser) {
        mListURI = pListTeaser.mListURI;
        // Takes over the fetched values first, then replaces the shared teaser with a copy.
        // Swapping these two steps would leave the copy sharing the original's teaser.
        copyTransientsFrom(pListTeaser);
        mTeaser = pListTeaser.mTeaser == null ? null : new Teaser(pListTeaser.mTeaser);
    }

    /**
     * Takes over what was fetched from the list for another list teaser of the same list.
     */
    public void copyTransientsFrom(ListTeaser pListTeaser) {
        mName = pListTeaser.mName;
        mSectionName = pListTeaser.mSectionName;
        // Shares the teaser object rather than copying it.
        mTeaser = pListTeaser.mTeaser;
        mIndex = pListTeaser.mIndex;
        mTotal = pListTeaser.mTotal;
    }

    @Override
    public ElementDescriptor getDescriptor() {
        return DESCRIPTOR;
    }

    public URI getListURI() {
        return mListURI;
    }

    public String getName() {
        return mName;
    }

    public void setName(String pName) {
        mName = pName;
    }

    public String getSectionName() {
        return mSectionName;
    }

    public void setSectionName(String pSectionName) {
        mSectionName = pSectionName;
    }

    public Teaser getTeaser() {
        return mTeaser;
    }

    public void setTeaser(Teaser pTeaser) {
        mTeaser = pTeaser;
    }

    /**
     * @return the position in the list of the item shown.
     */
    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int pIndex) {
        mIndex = pIndex;
    }

    /**
     * @return how many teasers of the page show this list.
     */
    public int getTotal() {
        return mTotal;
    }

    public void setTotal(int pTotal) {
        mTotal = pTotal;
    }

    @Override
    Element copy() {
        return new ListTeaser(this);
    }

    @Override
    public String toString() {
        return "list teaser of " + mListURI;
    }
}
