package com.drasatia.client.search.history;

import javax.swing.event.ChangeListener;

/**
 * A list of things visited, with a current one to go back and forth from.
 */
public interface History<T> {

    /**
     * Makes the item the current one, after the current one; the items that followed are dropped.
     */
    void add(T pItem);

    /**
     * @return the current item, or null when there is none.
     */
    T current();

    /**
     * True only when previous() would land on an item.
     */
    boolean hasPrevious();

    /**
     * @return the item before the current one, which becomes the current one.
     */
    T previous();

    /**
     * True only when next() would land on an item rather than run past the end.
     */
    boolean hasNext();

    /**
     * @return the item after the current one, which becomes the current one.
     */
    T next();

    /**
     * The listener hears of each change of the current item.
     */
    void addChangeListener(ChangeListener pListener);
}
