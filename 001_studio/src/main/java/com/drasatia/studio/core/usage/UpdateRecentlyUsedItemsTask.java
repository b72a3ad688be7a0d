/*
 * Runs in the background to read and optionally rewrite one key's list inside a map that is stored
 * in the roaming profile under a fixed name. Every recently-used list shares that map, so each
 * write copies the whole map and replaces only its own key. The resulting encoded list is decoded,
 * and on success it is handed to `setValue` on the owning list.
 */
package com.drasatia.studio.core.usage;

import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.roaming.RoamingProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class UpdateRecentlyUsedItemsTask<T> extends StudioTask<List<T>, Void> {
    public static final String ROAMING_PROFILE = "com.drasatia.studio.core.usage";

    private final RoamingProfile mRoamingProfile;
    private final AbstractRecentlyUsedItems<T> mRecentlyUsedItems;
    private final String mKey;
    private final int mLimit;
    private final List<T> mValues;
    private final T mNewItem;

    public UpdateRecentlyUsedItemsTask(AbstractRecentlyUsedItems<T> pRecentlyUsedItems,
            RoamingProfile pRoamingProfile, Collection<T> pValues, T pNewItem) {
        super("com.drasatia.studio.core.usage.UpdateRecentlyUsedItemsTask", true);

        mRecentlyUsedItems = pRecentlyUsedItems;
        mRoamingProfile = pRoamingProfile;
        mKey = mRecentlyUsedItems.getKey();
        mLimit = mRecentlyUsedItems.getLimit();
        // Copies the values so that later changes to the caller's collection, or to a live
        // filtered view, do not affect the task.
        mValues = pValues == null ? null : new ArrayList<T>(pValues);
        mNewItem = pNewItem;
    }

    public UpdateRecentlyUsedItemsTask(AbstractRecentlyUsedItems<T> pRecentlyUsedItems,
            RoamingProfile pRoamingProfile, T pNewItem) {
        this(pRecentlyUsedItems, pRoamingProfile, null, pNewItem);
    }

    public UpdateRecentlyUsedItemsTask(AbstractRecentlyUsedItems<T> pRecentlyUsedItems,
            RoamingProfile pRoamingProfile, Collection<T> pValues) {
        this(pRecentlyUsedItems, pRoamingProfile, pValues, null);
    }

    public UpdateRecentlyUsedItemsTask(AbstractRecentlyUsedItems<T> pRecentlyUsedItems,
            RoamingProfile pRoamingProfile) {
        this(pRecentlyUsedItems, pRoamingProfile, null, null);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected List<T> doInBackground() throws Exception {
        Map<String, Object> oldMap = mRoamingProfile.get(ROAMING_PROFILE);
        List<Object> value;

        // With no base list given, the task starts from the stored list for this key, or from an
        // empty list if there is none.
        if (mValues == null) {
            List<Object> oldValue = oldMap == null ? null : (List<Object>) oldMap.get(mKey);
            value = oldValue == null ? new ArrayList<Object>() : new ArrayList<Object>(oldValue);
        } else {
            // With a base list given, its encoded form replaces whatever was stored.
            value = encode(mValues);
        }

        if (mNewItem != null) {
            Object encodedItem = mRecentlyUsedItems.encode(mNewItem);
            // `remove` drops only the first equal encoded value before the item is put in front.
            // With limit 5 and a stored list of a, b, c, d, e, adding c gives c, a, b, d, e, while
            // adding f gives f, a, b, c, d after trimming.
            value.remove(encodedItem);
            value.add(0, encodedItem);

            if (value.size() > mLimit) {
                // The list is trimmed to its first `mLimit` entries.
                value = value.subList(0, mLimit);
            }
        }

        // A plain load, with neither a base list nor a new item, reads the profile without writing
        // it.
        if (mNewItem != null || mValues != null) {
            Map<String, Object> newMap = oldMap == null ? new HashMap<String, Object>()
                    : new HashMap<String, Object>(oldMap);
            newMap.put(mKey, value);
            mRoamingProfile.put(ROAMING_PROFILE, newMap);
        }

        // Values that `decode` cannot read stay in the result as null entries.
        return decode(value);
    }

    private List<Object> encode(List<T> pValues) {
        List<Object> values = new ArrayList<Object>();

        for (T value : pValues) {
            values.add(mRecentlyUsedItems.encode(value));
        }
        return values;
    }

    private List<T> decode(List<Object> pValues) {
        List<T> values = new ArrayList<T>();

        for (Object value : pValues) {
            values.add(mRecentlyUsedItems.decode(value));
        }
        return values;
    }

    @Override
    protected void succeeded(List<T> result) {
        super.succeeded(result);
        // Runs only after a successful background run, and it is what updates the cache and
        // notifies listeners.
        mRecentlyUsedItems.setValue(result);
    }
}
