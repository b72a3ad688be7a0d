package com.drasatia.domain.index;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentSummary;

/**
 * A content item placed on an index page, shown by its summary. Whether the item is live
 * (published) may be unknown.
 */
public class Teaser extends Element {

    private final ContentSummary mSummary;
    /**
     * Null while it isn't known whether the item is live.
     */
    private Boolean mLive;

    public Teaser(ContentSummary pSummary) {
        mSummary = pSummary;
    }

    /**
     * Creates a deep copy of a teaser.
     */
    public Teaser(Teaser pTeaser) {
        // The summary is copied. The live flag is an immutable Boolean, so it can be shared.
        mSummary = new ContentSummary(pTeaser.mSummary);
        mLive = pTeaser.mLive;
    }

    /**
     * @return whether the teaser's item is known to be live.
     */
    public static boolean isActive(Teaser pTeaser) {
        // An unknown state (null) counts as not active.
        return Boolean.TRUE.equals(pTeaser.mLive);
    }

    /**
     * @return whether it is not known if the teaser's item is live.
     */
    public static boolean isUnknown(Teaser pTeaser) {
        return pTeaser.mLive == null;
    }

    public ContentSummary getSummary() {
        return mSummary;
    }

    /**
     * @return the descriptor of the teaser's summary (a summary descriptor is its own summary
     *         descriptor).
     */
    @Override
    public ContentDescriptor getDescriptor() {
        // AreaDescriptor.canContain uses the content type of this descriptor.
        return mSummary.getDescriptor();
    }

    /**
     * Takes a primitive, so once set, the state never goes back to unknown.
     */
    public void setLive(boolean pLive) {
        mLive = pLive;
    }

    @Override
    Element copy() {
        return new Teaser(this);
    }

    @Override
    public String toString() {
        return "teaser of " + mSummary.getContentLink();
    }
}
