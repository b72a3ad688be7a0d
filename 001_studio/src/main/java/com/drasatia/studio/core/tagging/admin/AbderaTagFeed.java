/*
 * Wraps one fetched Atom feed of tags. The feed supplies the title, id, parent and structure links
 * and the search template. Each of its entries becomes an AbderaTagEntry, exposed as a read-only
 * collection. Everything is computed in the constructor. The self URI is supplied by the caller
 * rather than read from the feed.
 */
package com.drasatia.studio.core.tagging.admin;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;

import org.apache.abdera.model.Feed;

public class AbderaTagFeed implements TagFeed {
    private final int mChildCount;
    private final String mTitle;
    private final Collection<TagEntry> mEntryCollection;
    private final boolean mIsTagStructure;
    private final URI mDownLink;
    private final URI mId;
    private final URI mSelfURI;
    private final URI mParentURI;
    private final URI mTagStructureURI;
    private final String mSearchTemplate;

    /**
     * Both arguments are required; null for either throws IllegalArgumentException before the feed
     * is read.
     */
    public AbderaTagFeed(URI pSelfURI, Feed pFeed) {
        if (pFeed == null) {
            throw new IllegalArgumentException("Feed cannot be null");
        }
        if (pSelfURI == null) {
            throw new IllegalArgumentException("SelfURI cannot be null");
        }
        mParentURI = EntryUtils.findParentURI(pFeed);
        mSearchTemplate = EntryUtils.getSearchTemplate(pFeed);
        mSelfURI = pSelfURI;
        // Child count is the number of entries on this feed, so an empty feed reports itself as a
        // leaf.
        mChildCount = pFeed.getEntries().size();
        mTitle = pFeed.getTitle();
        // The collection cannot be added to or removed from, but each TagEntry in it stays
        // editable.
        mEntryCollection = Collections.unmodifiableCollection(EntryUtils.toTagEntries(pFeed.getEntries()));
        // A feed without a top relation link is treated as a tag structure, the same rule as
        // EntryUtils.isTagStructure(Feed).
        mIsTagStructure = pFeed.getLink("http://www.vizrt.com/types/relation/top") == null;
        // A tag structure feed gets its self link as its down link; any other feed uses its down
        // link.
        mDownLink = EntryUtils.getDownLink(pFeed);
        mId = getId(pFeed);
        mTagStructureURI = EntryUtils.getTagStructureURI(pFeed);
    }

    @Override
    public int getChildCount() {
        return mChildCount;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public Collection<TagEntry> getEntries() {
        return mEntryCollection;
    }

    @Override
    public URI getDownLink() {
        return mDownLink;
    }

    @Override
    public URI getId() {
        return mId;
    }

    /**
     * Converts the feed id to a URI, rethrowing a malformed id as a RuntimeException.
     */
    public URI getId(Feed pFeed) {
        try {
            return pFeed.getId().toURI();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isTagStructure() {
        return mIsTagStructure;
    }

    @Override
    public URI getTagStructureURI() {
        return mTagStructureURI;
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
    public String getSearchTemplate() {
        return mSearchTemplate;
    }

    @Override
    public String toString() {
        return getTitle();
    }

    @Override
    public boolean isLeaf() {
        return getChildCount() <= 0;
    }
}
