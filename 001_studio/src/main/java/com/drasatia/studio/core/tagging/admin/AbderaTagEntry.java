/*
 * Tag model built from an Atom entry, a feed, or another TagEntry. Title, description and aliases
 * can change after construction; links, id and child count stay fixed. The entry constructor reads
 * the full payload (aliases, description, merge link) through EntryUtils and keeps the Entry
 * itself. The feed constructor fills only the link-based fields and the title. The copy
 * constructor duplicates another TagEntry field by field. Equality is decided by id alone.
 */
package com.drasatia.studio.core.tagging.admin;

import com.drasatia.abdera.AbderaUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.commons.lang.Validate;

public class AbderaTagEntry implements TagEntry {
    private final int mChildCount;
    private String mTitle;
    private final URI mDownLink;
    private final URI mId;
    private final List<String> mAliases;
    private final boolean mIsTagStructure;
    private String mDescription;
    private final URI mSelfURI;
    private final URI mParentURI;
    private final URI mTagStructureURI;
    private final URI mMergeURI;
    /**
     * Source entry returned by getEntry. It is null when built from a feed and shared by reference
     * in the copy constructor.
     */
    protected final Entry mEntry;

    public AbderaTagEntry(Feed pFeed) {
        mChildCount = EntryUtils.getChildCount(pFeed);
        mTitle = pFeed.getTitle();
        // Reads the feed's own down link directly, unlike EntryUtils.getDownLink(Feed), which
        // returns the self link for a tag structure feed.
        mDownLink = EntryUtils.toURI(pFeed.getLink("down"));
        mId = getId(pFeed);
        // A feed carries no payload here, so aliases start empty, description starts as an empty
        // string and the merge link as null.
        mAliases = Collections.emptyList();
        mIsTagStructure = EntryUtils.isTagStructure(pFeed);
        mDescription = "";
        mSelfURI = EntryUtils.toURI(pFeed.getSelfLink());
        mParentURI = EntryUtils.findParentURI(pFeed);
        mTagStructureURI = EntryUtils.getTagStructureURI(pFeed);
        mMergeURI = null;
        mEntry = null;
    }

    public AbderaTagEntry(Entry pEntry) {
        if (pEntry == null) {
            throw new IllegalArgumentException("Entry cannot be null!");
        }
        mChildCount = EntryUtils.getChildCount(pEntry);
        mTitle = AbderaUtils.getPlainTextTitle(pEntry);
        mDownLink = EntryUtils.toURI(pEntry.getLink("down"));
        mId = EntryUtils.getId(pEntry);
        mAliases = EntryUtils.getAliases(pEntry);
        mIsTagStructure = EntryUtils.isTagStructure(pEntry);
        mDescription = EntryUtils.getDescription(pEntry);
        mSelfURI = EntryUtils.getSelfUri(pEntry);
        mParentURI = EntryUtils.findParentURI(pEntry);
        mTagStructureURI = EntryUtils.getTagStructureURI(pEntry);
        mMergeURI = EntryUtils.getMergeUri(pEntry);
        mEntry = pEntry;
    }

    public AbderaTagEntry(TagEntry pTagEntry) {
        Validate.notNull(pTagEntry, "TagEntry may not be null");
        mChildCount = pTagEntry.getChildCount();
        mTitle = pTagEntry.getTitle();
        mDownLink = pTagEntry.getDownLink();
        mId = pTagEntry.getId();
        // Aliases go into a new list, so addAlias and removeAlias here leave the source's list
        // unchanged.
        mAliases = new ArrayList<String>(pTagEntry.getAliases());
        mIsTagStructure = pTagEntry.isTagStructure();
        mDescription = pTagEntry.getDescription();
        mSelfURI = pTagEntry.getSelfURI();
        mParentURI = pTagEntry.getParentURI();
        // The underlying Entry is shared with the source, not copied.
        mEntry = pTagEntry.getEntry();
        mTagStructureURI = pTagEntry.getTagStructureURI();
        mMergeURI = pTagEntry.getMergeURI();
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
    public URI getDownLink() {
        return mDownLink;
    }

    @Override
    public URI getId() {
        return mId;
    }

    /**
     * Converts the feed's IRI id to a URI. A malformed id is rethrown as an unchecked
     * RuntimeException, so construction fails.
     */
    private URI getId(Feed pFeed) {
        try {
            return pFeed.getId().toURI();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public void setDescription(String pDescription) {
        mDescription = pDescription;
    }

    @Override
    public void setTitle(String pTitle) {
        mTitle = pTitle;
    }

    @Override
    public List<String> getAliases() {
        return mAliases;
    }

    @Override
    public Entry getEntry() {
        return mEntry;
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
    public String toString() {
        return getTitle();
    }

    @Override
    public boolean isLeaf() {
        // Derived from the stored child count on each call; any count of 0 or below means leaf.
        return getChildCount() <= 0;
    }

    @Override
    public void addAlias(String pAlias) {
        // Changes the list in place; getAliases returns this same list, so callers holding it see
        // the change.
        mAliases.add(pAlias);
    }

    @Override
    public void removeAlias(String pAlias) {
        mAliases.remove(pAlias);
    }

    @Override
    public URI getMergeURI() {
        return mMergeURI;
    }

    @Override
    public boolean equals(Object o) {
        // Two tags are equal when their ids match, whatever their titles or links. This object's
        // id must be non-null for the call to succeed.
        return o instanceof TagEntry && getId().equals(((TagEntry) o).getId());
    }
}
