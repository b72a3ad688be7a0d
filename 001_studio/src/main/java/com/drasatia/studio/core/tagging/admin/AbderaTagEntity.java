/*
 * Builds a fixed snapshot of one tag node from an Atom entry or an Atom feed. Every value is read
 * once, through EntryUtils, while the object is built. The getters then return only those stored
 * values. Both constructors fill the same fields in the same way; they differ only in how the
 * title is read and in which EntryUtils overload they call.
 */
package com.drasatia.studio.core.tagging.admin;

import com.drasatia.abdera.AbderaUtils;

import java.net.URI;

import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;

/**
 * The fields are all final, so a changed entry or feed needs a new instance.
 */
public class AbderaTagEntity implements TagEntity {
    private final URI mParentURI;
    private final URI mSelfURI;
    private final String mTitle;
    private final URI mId;
    private final boolean mIsLeaf;
    private final int mChildCount;
    private final URI mDownLink;
    private final boolean mIsTagStructure;
    private final URI mTagStructureURI;

    public AbderaTagEntity(Entry pEntry) {
        mParentURI = EntryUtils.findParentURI(pEntry);
        mSelfURI = EntryUtils.getSelfUri(pEntry);
        mTitle = AbderaUtils.getPlainTextTitle(pEntry);
        mId = EntryUtils.getId(pEntry);
        // Leaf status comes from the same child count stored below. A down link with no parseable
        // thread count gives 0, so the entry counts as a leaf.
        mIsLeaf = EntryUtils.getChildCount(pEntry) <= 0;
        mChildCount = EntryUtils.getChildCount(pEntry);
        mDownLink = EntryUtils.getDownLink(pEntry);
        mIsTagStructure = EntryUtils.isTagStructure(pEntry);
        mTagStructureURI = EntryUtils.getTagStructureURI(pEntry);
    }

    public AbderaTagEntity(Feed pRoot) {
        mParentURI = EntryUtils.findParentURI(pRoot);
        mSelfURI = EntryUtils.getSelfUri(pRoot);
        // A feed title is taken as returned, without the plain-text helper used for entries.
        mTitle = pRoot.getTitle();
        mId = EntryUtils.getId(pRoot);
        // For a feed, the child count is the number of entries it holds, so a feed with 0 entries
        // is a leaf.
        mIsLeaf = EntryUtils.getChildCount(pRoot) <= 0;
        mChildCount = EntryUtils.getChildCount(pRoot);
        mDownLink = EntryUtils.getDownLink(pRoot);
        mIsTagStructure = EntryUtils.isTagStructure(pRoot);
        mTagStructureURI = EntryUtils.getTagStructureURI(pRoot);
    }

    @Override
    public URI getParentURI() {
        return mParentURI;
    }

    @Override
    public URI getSelfURI() {
        return mSelfURI;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public URI getId() {
        return mId;
    }

    @Override
    public boolean isLeaf() {
        return mIsLeaf;
    }

    @Override
    public int getChildCount() {
        return mChildCount;
    }

    @Override
    public URI getDownLink() {
        return mDownLink;
    }

    @Override
    public boolean isTagStructure() {
        return mIsTagStructure;
    }

    @Override
    public URI getTagStructureURI() {
        return mTagStructureURI;
    }
}
