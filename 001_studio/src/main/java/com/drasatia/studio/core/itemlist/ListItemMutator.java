package com.drasatia.studio.core.itemlist;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * When inserting items into a model, one must not allow duplicates, and one
 * often wants to ensure blocks of items are inserted (eg. by using the block of
 * content selected in the search result view).
 * <p>
 * Given an initial list, a set of indices, and a set of items to insert, the
 * set of items must be removed from the list; then inserted at the given
 * indices.
 * 
 * @param <V>
 *            the item type held in the model.
 */
@SuppressWarnings("unchecked")
class ListItemMutator<V> {

    public interface Callback<V> {
        void itemAddedToModel(final int pIndexStart, final int pIndexEnd);

        /**
         * Return true if item0 equals item1.
         */
        boolean equals(final V item0, final V item1);

        /**
         * Return true if the item is pinned
         */
        boolean isPinned(final V item);
    }
    
    /**
     * One shared instance, cast to the caller's type. Its equals calls equals on the model item,
     * so a null model item throws NullPointerException.
     */
    private static final Callback<?> NULL_CALLBACK = new NullCallback();

    private final List<V> mModel;
    private final SortedMap<Integer, V> mNewItems;
    private final Callback<V> mCallback;
    private final SortedMap<Integer, V> mDuplicates;

    /**
     * Create and initialize a ListItemMutator.
     * 
     * @param pModel
     *            the List that will be modified.
     * @param pSomeItems
     *            a Map<Integer,V> describing the index/items that are to be
     *            inserted (removing references to the same items in other
     *            positions).
     * @param pCallback
     *            a Callback used for telling us when an item is successfully
     *            added to the model. This can be <code>null</code>, in which
     *            case a (silent) NullCallback is used.
     * @see #getDuplicates()
     */
    @SuppressWarnings("unchecked")
    public ListItemMutator(final List<V> pModel, final SortedMap<Integer, V> pSomeItems, final Callback<V> pCallback) {
        mModel = pModel;
        mNewItems = pSomeItems;
        mCallback = (pCallback == null ? (Callback<V>) NULL_CALLBACK : pCallback);

        // Computed once, here. Changing the model before process makes these indices stale.
        mDuplicates = findDuplicates();
    }

    private SortedMap<Integer, V> findDuplicates() {
        final SortedMap<Integer, V> result = new TreeMap<Integer, V>();
        // Keyed by model index; a model item equal to several new items is recorded once.
        for (int i = 0; i < mModel.size(); i++) {
            V value = mModel.get(i);
            for (Map.Entry<Integer, V> entry : mNewItems.entrySet()) {
                if (mCallback.equals(value, entry.getValue())) {
                    result.put(i, value);
                }
            }
        }
        return result;
    }

    /**
     * Remove any duplicated items from the model and then add the new items
     * from <code>someItems</code> into the model, rearranging the model so that
     * items from <code>someItems</code> that are contiguous in
     * <code>someItems</code> will be contiguous in the model as well.
     * 
     * @return the model as defined in the constructor.
     */
    public List<V> process() {
        // Keys in mNewItems are positions counted in the model as it was before duplicates were
        // removed; getDestinationIndex corrects for the removals.
        removeDuplicates();

        if (mNewItems.isEmpty()) {
            return mModel;
        }

        // Splits the keys into runs of consecutive indexes. Example: keys 2, 3, 4, 8, 9 give {2,
        // 3, 4} and {8, 9}.
        final List<SortedMap<Integer, V>> blocks = findBlocks(mNewItems);
        int sizeOfProcessedBlocks = 0;
        for (SortedMap<Integer, V> block : blocks) {
            processBlock(block, sizeOfProcessedBlocks);
            // Items already inserted push later targets down, so their count is carried into the
            // next block.
            sizeOfProcessedBlocks += block.size();
        }
        return mModel;
    }

    protected List<SortedMap<Integer, V>> findBlocks(final SortedMap<Integer, V> pSomeItems) {
        final List<SortedMap<Integer, V>> result = new ArrayList<SortedMap<Integer, V>>();

        SortedMap<Integer, V> currentBlock = null;
        for (final Integer entry : pSomeItems.keySet()) {
            if (currentBlock == null || !currentBlock.lastKey().equals(entry - 1)) {
                currentBlock = new TreeMap<Integer, V>();
                result.add(currentBlock);
            }
            currentBlock.put(entry, pSomeItems.get(entry));
        }
        return result;
    }

    /**
     * Inside a block of items (ie. with index i,i+1,i+2...), put the first item
     * in array position i+p where p is the sizeOfHandledBlocks.
     * 
     * @param pBlock
     *            an ordered number of items with the first item at position n
     *            to be inserted at position n+p. If <code>pBlock</code>
     *            includes any duplicates, these must be removed so that the
     *            insertion index is correct.
     * @param pSizeOfHandledBlocks
     *            the number of items already inserted from all the previous
     *            blocks of items.
     */
    private void processBlock(final SortedMap<Integer, V> pBlock, final int pSizeOfHandledBlocks) {
        // Example: block starting at key 8, duplicates at 1, 5 and 9, 3 items from earlier blocks:
        // 8 - 2 + 3 = 9.
        final int destinationIndex = getDestinationIndex(pBlock, pSizeOfHandledBlocks);
        final Collection<V> items = pBlock.values();
        final int size = items.size();
        mModel.addAll(destinationIndex, items);

        // When the block starts with an unpinned item, pinned items below it are moved back up by
        // the block size, so they keep their positions. Example: 2 items inserted at 3 push a
        // pinned item from 4 to 6; it is put back at 4.
        if (!mCallback.isPinned(pBlock.get(pBlock.firstKey()))) {
            // move the pinned items after the inserted block back to the
            // positions they had before the insertion
            final List<V> pinnedItems = new ArrayList<V>(Collections2.filter(
                    mModel.subList(destinationIndex + size, mModel.size()), new Predicate<V>() {
                        @Override
                        public boolean apply(final V pModelItem) {
                            return mCallback.isPinned(pModelItem);
                        }
                    }));

            for (final V pinnedItem : pinnedItems) {
                final int index = mModel.indexOf(pinnedItem);
                mModel.remove(index);
                mModel.add((index - size), pinnedItem);
            }
        }

        // The end index is inclusive.
        mCallback.itemAddedToModel(destinationIndex, destinationIndex + size - 1);
    }

    private int getDestinationIndex(final SortedMap<Integer, V> pBlock, final int pSizeOfHandledBlocks) {
        int destinationIndex = pBlock.firstKey();

        // remove from the destinationIndex all the items we've removed from
        // the list.
        destinationIndex = destinationIndex - mDuplicates.headMap(destinationIndex).size();

        // and then add any items we've already inserted.
        return destinationIndex + pSizeOfHandledBlocks;
    }

    private void removeDuplicates() {
        final List<Integer> list = new ArrayList<Integer>(mDuplicates.size());
        list.addAll(mDuplicates.keySet());
        // Removing from the highest index down keeps the smaller indexes still to be removed
        // valid.
        Collections.sort(list, Collections.reverseOrder());

        for (final Integer integer : list) {
            final V item = mModel.remove(integer.intValue());
            // List.remove returns the removed element, so this fires only when the model held null
            // at that index. An out-of-range index throws IndexOutOfBoundsException first.
            if (item == null) {
                throw new IllegalStateException(String.format(
                        "Unable to remove duplicate item from model;"
                                + " index was %d, and all duplicates to remove were %s.", integer, mDuplicates));
            }
        }
    }

    /**
     * Return a SortedMap describing the items in the model that equal one of
     * the new items, keyed by their index in the model. All duplicates are
     * removed when {@link #process()} is invoked.
     * 
     * @return all the duplicate items that will be removed from the model by
     *         {@link #process()}.
     */
    public SortedMap<Integer, V> getDuplicates() {
        // Returns the map itself, not a copy.
        return mDuplicates;
    }

    private static class NullCallback implements Callback<Object> {
        public void itemAddedToModel(final int pIndexStart, final int pIndexEnd) {
            // NOP
        }

        @Override
        public boolean equals(final Object modelItem1, final Object modelItem2) {
            return modelItem1.equals(modelItem2);
        }

        @Override
        public boolean isPinned(final Object pModelItem) {
            return false;
        }
    }
}
