/*
 * Backs an AbstractList with a private ArrayList and turns each change into a ListDataEvent for
 * the registered listeners; reads go straight to the array. A bulk change arrives as one interval
 * event, and clear or iterator removal reach the array through removeRange or remove, so they
 * notify too. Each mutating method changes the array first and then calls a protected fire method,
 * which subclasses override to notify further listeners.
 */
package com.drasatia.swing;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;

import javax.swing.ListModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A {@link List} that is also a {@link ListModel}: every change of the list is told to the
 * {@link ListDataListener}s. Equal to any list with the same elements.
 */
public class ArrayListListModel<E> extends AbstractList<E> implements ListModel<E>, RandomAccess {

    private final ArrayList<E> mElements;

    private final EventListenerList mListeners = new EventListenerList();

    public ArrayListListModel() {
        mElements = new ArrayList<E>();
    }

    public ArrayListListModel(Collection<? extends E> pElements) {
        mElements = new ArrayList<E>(pElements);
    }

    protected ArrayListListModel(int pInitialCapacity) {
        mElements = new ArrayList<E>(pInitialCapacity);
    }

    @Override
    public E get(int pIndex) {
        return mElements.get(pIndex);
    }

    @Override
    public int size() {
        return mElements.size();
    }

    @Override
    public E set(int pIndex, E pElement) {
        // Set changes no size, so modCount stays and open iterators stay valid; listeners get
        // contents-changed for this one index.
        final E old = mElements.set(pIndex, pElement);
        fireContentsChanged(pIndex, pIndex);
        return old;
    }

    @Override
    public void add(int pIndex, E pElement) {
        mElements.add(pIndex, pElement);
        // Raising modCount lets AbstractList's iterators and sublists detect the structural change
        // and fail fast.
        modCount++;
        fireIntervalAdded(pIndex, pIndex);
    }

    @Override
    public boolean addAll(int pIndex, Collection<? extends E> pElements) {
        // An empty collection leaves the array unchanged and fires nothing, which also avoids an
        // interval whose end lies below its start.
        if (!mElements.addAll(pIndex, pElements)) {
            return false;
        }
        modCount++;
        // Example: three elements added at index 2 are reported as the interval 2 to 4.
        fireIntervalAdded(pIndex, pIndex + pElements.size() - 1);
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends E> pElements) {
        return addAll(size(), pElements);
    }

    @Override
    public E remove(int pIndex) {
        final E old = mElements.remove(pIndex);
        modCount++;
        fireIntervalRemoved(pIndex, pIndex);
        return old;
    }

    @Override
    protected void removeRange(int pFromIndex, int pToIndex) {
        // An empty range fires nothing; otherwise the exclusive end becomes the inclusive end of
        // the event, so removing 1 to 4 reports 1 to 3.
        if (pFromIndex >= pToIndex) {
            return;
        }
        mElements.subList(pFromIndex, pToIndex).clear();
        modCount++;
        fireIntervalRemoved(pFromIndex, pToIndex - 1);
    }

    /**
     * ListModel's size and element access go through size and get, so list and model views always
     * agree.
     */
    public int getSize() {
        return size();
    }

    public E getElementAt(int pIndex) {
        return get(pIndex);
    }

    public void addListDataListener(ListDataListener pListener) {
        mListeners.add(ListDataListener.class, pListener);
    }

    public void removeListDataListener(ListDataListener pListener) {
        mListeners.remove(ListDataListener.class, pListener);
    }

    public ListDataListener[] getListDataListeners() {
        return mListeners.getListeners(ListDataListener.class);
    }

    protected void fireIntervalAdded(int pIndex0, int pIndex1) {
        final ListDataEvent event = new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, pIndex0, pIndex1);
        // getListeners returns a copied array, so a listener may remove itself while being called.
        for (ListDataListener listener : getListDataListeners()) {
            listener.intervalAdded(event);
        }
    }

    protected void fireIntervalRemoved(int pIndex0, int pIndex1) {
        final ListDataEvent event = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, pIndex0, pIndex1);
        for (ListDataListener listener : getListDataListeners()) {
            listener.intervalRemoved(event);
        }
    }

    protected void fireContentsChanged(int pIndex0, int pIndex1) {
        final ListDataEvent event = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, pIndex0, pIndex1);
        for (ListDataListener listener : getListDataListeners()) {
            listener.contentsChanged(event);
        }
    }
}
