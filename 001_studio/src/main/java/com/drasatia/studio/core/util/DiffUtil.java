/*
 * Combines two lists of items under a pluggable equality rule. Each item is wrapped in
 * EqualsWrappedObject, whose equals delegates to an EqualsComparator (reflection-based field
 * equality by default), so list and Commons Collections operations follow that rule instead of the
 * items' own equals. getUnionedItems appends new items that are not yet present to the original
 * ones. getMergedItems builds on that union: it groups items by an extracted ID, keeps
 * non-original versions where an ID has several, then drops anything the new list lacks. When the
 * result equals one of the inputs, that input instance itself is returned.
 */
package com.drasatia.studio.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.EqualsBuilder;

public abstract class DiffUtil {

    /**
     * Returns the original items followed by each new item that has no comparator-equal match
     * among them. A null comparator falls back to reflection equality.
     */
    public static <T> List<T> getUnionedItems(List<T> pOriginalItems, List<T> pNewItems,
            EqualsComparator<T> pEqualsComparator) {
        // If either list is null the other is returned as is, possibly also null, before any
        // comparator is involved.
        if (pOriginalItems == null)
            return pNewItems;
        if (pNewItems == null)
            return pOriginalItems;

        EqualsComparator<T> equalsComparator = pEqualsComparator;
        if (equalsComparator == null)
            equalsComparator = getDefaultEqualsComparator();

        List<EqualsWrappedObject<T>> wrappedOriginal = wrapList(pOriginalItems, equalsComparator);
        List<EqualsWrappedObject<T>> wrappedNew = wrapList(pNewItems, equalsComparator);

        List<EqualsWrappedObject<T>> unionedWrappedObjects = doUnion(wrappedOriginal, wrappedNew);

        // When the union matches an input, the caller's own list instance is returned rather than
        // a copy.
        if (CollectionUtils.isEqualCollection(unionedWrappedObjects, wrappedOriginal)) {
            return pOriginalItems;
        }
        if (CollectionUtils.isEqualCollection(unionedWrappedObjects, wrappedNew)) {
            return pNewItems;
        }

        return unwrapList(unionedWrappedObjects);
    }

    private static <T> EqualsComparator<T> getDefaultEqualsComparator() {
        return new EqualsComparator<T>() {

            public boolean isEqual(T pA, T pB) {
                // Compares all fields of the two objects by reflection, so items without an
                // overridden equals can still match by content.
                return EqualsBuilder.reflectionEquals(pA, pB);
            }
        };
    }

    public static <T> List<T> getMergedItems(List<T> pOriginalItems, List<T> pNewItems,
            EqualsComparator<T> pEqualsComparator, IDExtractor<T> pIDExtractor) {

        if (pOriginalItems == null)
            return pNewItems;

        if (pNewItems == null)
            return pOriginalItems;

        EqualsComparator<T> equalsComparator = pEqualsComparator;
        if (equalsComparator == null)
            equalsComparator = getDefaultEqualsComparator();

        List<T> unionedItems = getUnionedItems(pOriginalItems, pNewItems, equalsComparator);
        // Groups union items by their extracted ID; each key maps to a collection of its items in
        // union order.
        MultiMap multiMap = new MultiValueMap();

        for (T item : unionedItems) {
            multiMap.put(pIDExtractor.getID(item), item);
        }

        List<T> retList = new ArrayList<T>();
        for (Object key : multiMap.keySet()) {
            // The copy-on-write copy lets items be removed while the loop walks an unchanging
            // snapshot, while the size check sees the live list.
            List<T> values = new CopyOnWriteArrayList<T>((Collection<T>) multiMap.get(key));

            for (T item : values) {
                // This uses List.contains, so T.equals decides here, not the comparator. Original
                // items are dropped while others remain: for [o1, o2, n] both o1 and o2 go and n
                // stays; for [o1, o2] only o1 goes.
                if (pOriginalItems.contains(item) && (values.size() > 1))
                    values.remove(item);
            }
            retList.addAll(values);
        }

        List<EqualsWrappedObject<T>> wrappedRetList = wrapList(retList, equalsComparator);
        List<EqualsWrappedObject<T>> wrappedNewItems = wrapList(pNewItems, equalsComparator);
        // These are the entries left in retList with no comparator-equal match in the new list.
        // Removing them keeps only what the new list still holds.
        Collection oldStuff = CollectionUtils.subtract(wrappedRetList, wrappedNewItems);

        wrappedRetList.removeAll(oldStuff);
        retList = unwrapList(wrappedRetList);

        // Compared as multisets under the comparator, so an order difference alone still returns
        // the input instance.
        if (isEqualCollection(retList, pOriginalItems, equalsComparator)) {
            return pOriginalItems;
        }

        if (isEqualCollection(retList, pNewItems, equalsComparator)) {
            return pNewItems;
        }
        return retList;
    }

    /**
     * Keeps all of list A and appends each item of B not yet in the result, comparing through the
     * wrappers; a duplicate inside B is added once. Example: A=[x,y], B=[y,z] gives [x,y,z].
     */
    private static <T> List<EqualsWrappedObject<T>> doUnion(List<EqualsWrappedObject<T>> pListA, List<EqualsWrappedObject<T>> pListB) {

        List<EqualsWrappedObject<T>> result = new ArrayList<EqualsWrappedObject<T>>(pListA);

        boolean sameSize = (pListA.size() == pListB.size());

        for (int i = 0; i < pListB.size(); i++) {

            EqualsWrappedObject<T> equalsWrappedObject = pListB.get(i);
            // For equally sized lists, an item equal to the one at the same position is already present
            if (sameSize) {
                if (pListA.get(i).equals(equalsWrappedObject)) {
                    continue;
                }
            }

            if (!result.contains(equalsWrappedObject)) {
                result.add(equalsWrappedObject);
            }
        }

        return result;
    }

    /**
     * Checks that both lists hold the same items with the same counts under the comparator,
     * ignoring order. Each item of A must consume one distinct equal item of B, so [a,a] against
     * [a] fails on the second a.
     */
    private static <T> boolean isEqualCollection(List<T> pA, List<T> pB, EqualsComparator<T> pEqualsComparator) {

        // Copy-on-write lists allow the removals inside the for-each loops below, which iterate
        // snapshots.
        List<EqualsWrappedObject<T>> wrappedA = new CopyOnWriteArrayList<EqualsWrappedObject<T>>(wrapList(pA, pEqualsComparator));
        List<EqualsWrappedObject<T>> wrappedB = new CopyOnWriteArrayList<EqualsWrappedObject<T>>(wrapList(pB, pEqualsComparator));

        for (EqualsWrappedObject<T> original : wrappedA) {
            boolean hasOneEqualItem = false;
            for (EqualsWrappedObject<T> other : wrappedB) {
                if (original.equals(other)) {
                    hasOneEqualItem = true;
                    wrappedB.remove(other);
                    break;
                }
            }
            if (!hasOneEqualItem)
                return false;
            else
                wrappedA.remove(original);
        }

        // An empty B catches extra items in B that nothing in A consumed.
        return wrappedB.isEmpty() && wrappedA.isEmpty();

    }

    @SuppressWarnings("rawtypes")
    private static <T> List<EqualsWrappedObject<T>> wrapList(List<T> pNewItems, final EqualsComparator<T> pEqualsComparator) {
        // Produces one wrapper per item, in input order, each sharing the given comparator.
        return (List<EqualsWrappedObject<T>>) CollectionUtils.collect(pNewItems, new Transformer() {

            public Object transform(Object pInput) {
                return new EqualsWrappedObject<T>((T) pInput, pEqualsComparator);
            }
        });
    }

    private static <T> List<T> unwrapList(List<EqualsWrappedObject<T>> pWrappedList) {
        List<T> unwrappedItems = new ArrayList<T>();
        for (EqualsWrappedObject<T> wrappedObject : pWrappedList) {
            unwrappedItems.add(wrappedObject.getInput());
        }
        return unwrappedItems;
    }

    /**
     * Decides item equality for every list operation in this class, in place of the items' own
     * equals.
     */
    public static interface EqualsComparator<T> {

        boolean isEqual(T pA, T pB);
    }

    /**
     * getMergedItems treats items whose IDs are equal as map keys as versions of one item.
     */
    public static interface IDExtractor<T> {

        Object getID(T pItem);
    }

    /**
     * Wraps an item so that equals delegates to the comparator, letting standard collection
     * methods apply the custom rule.
     */
    private static class EqualsWrappedObject<T> {

        private final T mInput;

        private final EqualsComparator<T> mEqualsComparator;

        public EqualsWrappedObject(T pInput, EqualsComparator<T> pEqualsComparator) {
            // A comparator is required; the wrapped item itself may be null.
            Validate.notNull(pEqualsComparator);
            this.mInput = pInput;
            this.mEqualsComparator = pEqualsComparator;
        }

        public T getInput() {
            return mInput;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(Object pObj) {
            // Arguments that are not wrappers, including null, are never equal.
            if (!(pObj instanceof EqualsWrappedObject))
                return false;
            return mEqualsComparator.isEqual(mInput, ((EqualsWrappedObject<T>) pObj).getInput());
        }
    }
}
