package com.drasatia.studio.core.itemlist;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.Validate;

/**
 * Use when inserting items into an item list, to deal with duplication and
 * pinning.
 * <p>
 * For some use cases, if the list is sorted in a certain manner (eg. pinned
 * then unpinned), then inserting item at a position in a list might produce an
 * undesired result if the list contains pinned items. This class is responsible
 * for that.
 * <p>
 * If the list contains pinned items, the pinned items keep their positions and
 * the new items are inserted before the first unpinned, not newly added item at
 * or after the requested index. Items already in the list that are equal to one
 * of the new items are removed before insertion.
 * 
 * @param <V>
 *            the object type contained in the list (eg. {@link ContentReference}
 *            ).
 * 
 */
public final class ItemListInserter<V> {

    /**
     * The list into which items will be inserted.
     */
    private final List<V> mModel;
    private final int mIndex;
    private final Collection<V> mItems;
    private final boolean mSupportsPinning;
    private final Callback<V> mCallback;

    public ItemListInserter(final List<V> pModel, final int pIndex, final Collection<V> pItems,
            final boolean pSupportsPinning, final Callback<V> pCallback) {
        mModel = Objects.requireNonNull(pModel, "Model is null");
        // allow pIndex==pModel.size() for the case where insertion occurs at
        // the end of the list.
        Validate.isTrue(pIndex >= 0 && pIndex <= pModel.size(), "Invalid index: ", pIndex);
        mIndex = pIndex;
        mItems = Objects.requireNonNull(pItems, "Items is null");
        mSupportsPinning = pSupportsPinning;
        // With the default callback nothing counts as pinned, so process always takes the simple
        // path; equality is Objects.equals.
        mCallback = ((pCallback == null) ? new NullCallback<V>() : pCallback);
    }

    /**
     * Insert the items into the list as per description in the class javadoc.
     */
    public void process() {

        // Without pinned items, inserting is just removing duplicates and adding at mIndex.
        if (mSupportsPinning && hasPinnedItems()) {

            // Found before pinned items are taken out. It is an item, not an index, so it stays
            // valid after they are removed. Null means append at the end.
            V insertBefore = findInsertBefore();
            final SortedMap<Integer, V> pinnedItems = new TreeMap<Integer, V>();

            final ListIterator<V> iterator = mModel.listIterator();
            int index = 0;
            int emptySlots = 0;
            while (iterator.hasNext()) {
                final V item = iterator.next();
                if (mCallback.isPinned(item)) {
                    // A pinned item that is also being inserted is not restored at its old place.
                    // If it stood before mIndex, it either moves insertBefore on to the next
                    // eligible item or, when there is none, counts as an empty slot.
                    if (isAdded(item)) {
                        if (index < mIndex) {
                            if (insertBefore == null) {
                                emptySlots++;
                            } else {
                                // then insert before is set
                                insertBefore = next(insertBefore);
                            }

                        }
                    } else {
                        if (index < mIndex) {
                            // Example: mIndex 5, one re-added pinned item at 1 with no
                            // insertBefore; a pinned item at 3 is recorded at key 2.
                            pinnedItems.put(index - (emptySlots), item);
                        } else {
                            pinnedItems.put(index, item);
                        }
                    }
                    // Every pinned item leaves the model during the scan. The keys in pinnedItems
                    // are positions in the list as it was before process.
                    iterator.remove();
                }
                index++;

            }
            // find where we're inserting the new items...
            final int insertionIndex = (insertBefore == null ? mModel.size() : mModel.indexOf(insertBefore));

            insertItemsSimple(insertionIndex);

            // and put pinned items back into the model, skipping past pinned
            // items at or after the insertion index...
            for (final Map.Entry<Integer, V> entry : pinnedItems.entrySet()) {

                int modelIndex = entry.getKey();
                // Keys below mIndex are placed exactly. From mIndex on, an item steps past pinned
                // items already at its target, so restored pinned items never displace each other.
                while (modelIndex >= mIndex && isPinned(modelIndex)) {
                    modelIndex++;
                }
                mModel.add(modelIndex, entry.getValue());
            }
        } else {
            insertItemsSimple(mIndex);
        }

    }

    /**
     * Returns the next item after pItem that is neither pinned nor being inserted, or null. Also
     * null when pItem is not in the model.
     */
    private V next(V pItem) {
        if (pItem == null) {
            return null;
        }

        final int index = mModel.indexOf(pItem);
        if (index >= 0) {
            for (final V item : mModel.subList(index + 1, mModel.size())) {
                if (!mCallback.isPinned(item) && !isAdded(item)) {
                    return item;
                }
            }
        }
        return null;
    }

    private boolean hasPinnedItems() {
        for (V item : mModel) {
            if (mCallback.isPinned(item)) {
                return true;
            }
        }
        return false;
    }

    private V findInsertBefore() {
        // first, determine the index to insert the items at.
        V insertBefore = null;
        // When mIndex equals the size, the sublist is empty and the result is null.
        for (V item : mModel.subList(mIndex, mModel.size())) {
            if (!mCallback.isPinned(item) && !isAdded(item)) {
                insertBefore = item;
                break;
            }
        }
        return insertBefore;
    }

    /**
     * Uses the callback's equality, with the new item as the first argument.
     */
    private boolean isAdded(V pItem) {
        for (V item2 : mItems) {
            if (mCallback.equals(item2, pItem)) {
                return true;
            }
        }
        return false;
    }

    private void insertItemsSimple(final int pIndex) {
        final int index = removeDuplicatesSimple(pIndex);
        // The new items go in as one block, in the collection's iteration order.
        mModel.addAll(index, mItems);
    }

    /**
     * Removes every model item equal to any new item, and lowers the insertion index once for each
     * removal before it. Example: pIndex 4 and duplicates at 1 and 2 give 2, the new position of
     * the item that was at 4.
     */
    private int removeDuplicatesSimple(final int pIndex) {
        int insertionIndex = pIndex;
        final ListIterator<V> iterator = mModel.listIterator();
        while (iterator.hasNext()) {
            final V next = iterator.next();
            for (final V item : mItems) {
                if (mCallback.equals(item, next)) {
                    // previousIndex is the position in the list as already shrunk, matching the
                    // already lowered insertionIndex.
                    if (iterator.previousIndex() < insertionIndex) {
                        insertionIndex--;
                    }

                    iterator.remove();
                    break;
                }
            }
        }
        return insertionIndex;
    }

    private boolean isPinned(final int pIndex) {
        if (!mSupportsPinning) {
            return false;
        }
        // Out-of-range indexes count as unpinned, so the skip loop in process stops at the end of
        // the list.
        if (pIndex >= 0 && pIndex < mModel.size()) {
            final V item = mModel.get(pIndex);
            return mCallback.isPinned(item);
        }
        return false;
    }

    /**
     * For tweaking how ItemListInserter behaves.
     * 
     * @param <V>
     *            the content type of the list used during insertion (eg.
     *            {@link ContentReference}).
     */
    public static interface Callback<V> {

        /**
         * Return true if the item is pinned.
         * 
         * @param pItem
         *            the item to examine for pinned status.
         * @return true if the item is pinned.
         */
        boolean isPinned(final V pItem);

        /**
         * Return true if <code>pItem1</code> equals <code>pItem2</code>. If
         * they're equal, only one of them will be inserted into the list.
         * 
         * @param pItem1
         *            any item
         * @param pItem2
         *            any other item
         * @return true if pItem1 and pItem2 are to be regarded as equal.
         */
        boolean equals(final V pItem1, final V pItem2);
    }

    /**
     * Default implementation
     * 
     * @param <V>
     *            the same as for ItemListInserter<V>.
     */
    private static class NullCallback<V> implements Callback<V> {

        @Override
        public boolean isPinned(final V pItem) {
            return false;
        }

        @Override
        public boolean equals(final V pItem1, final V pItem2) {
            return Objects.equals(pItem1, pItem2);
        }
    }

}
