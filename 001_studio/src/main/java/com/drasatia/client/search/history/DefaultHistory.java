/*
 * Keeps visited items in a list with an index to the current one, which starts at -1 when the list
 * is empty. Adding drops everything after the current item, then appends and advances, and every
 * index move notifies the change listeners.
 */
package com.drasatia.client.search.history;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A history kept in a list.
 */
public class DefaultHistory<T> implements History<T> {

    private final List<T> mItems = new ArrayList<T>();
    /**
     * The copy-on-write list lets a listener add listeners during notification without a
     * ConcurrentModificationException.
     */
    private final List<ChangeListener> mListeners = new CopyOnWriteArrayList<ChangeListener>();
    private int mCurrent = -1;

    @Override
    public void add(T pItem) {
        // Example: with [a,b,c] and a current, adding d leaves [a,d] with d current.
        mItems.subList(mCurrent + 1, mItems.size()).clear();
        mItems.add(pItem);
        move(1);
    }

    @Override
    public T current() {
        return mCurrent < 0 ? null : mItems.get(mCurrent);
    }

    @Override
    public boolean hasPrevious() {
        return mCurrent > 0;
    }

    @Override
    public T previous() {
        return move(-1);
    }

    @Override
    public boolean hasNext() {
        return mCurrent < mItems.size() - 1;
    }

    @Override
    public T next() {
        return move(1);
    }

    private T move(int pSteps) {
        mCurrent += pSteps;
        // Listeners run after the index changes, so calling current() inside stateChanged already
        // returns the new item.
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : mListeners) {
            listener.stateChanged(event);
        }
        return current();
    }

    @Override
    public void addChangeListener(ChangeListener pListener) {
        mListeners.add(pListener);
    }
}
