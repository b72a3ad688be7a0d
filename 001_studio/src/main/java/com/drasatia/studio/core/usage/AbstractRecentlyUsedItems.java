/*
 * Keeps a bounded, most-recent-first list of items under one key in the roaming profile and
 * reports each change as a property change event. The constructor starts a background task that
 * loads the stored list, and `add` starts one that moves the item to the front and trims to the
 * limit. When a task succeeds it calls `setValue`, which swaps the cached list and fires
 * `VALUE_PROPERTY`, so updates reach listeners asynchronously. Subclasses supply `encode` and
 * `decode` to convert between items and their stored form.
 */
package com.drasatia.studio.core.usage;

import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;

abstract class AbstractRecentlyUsedItems<T> implements RecentlyUsedItems<T> {
    private final PropertyChangeSupport mPropertyChangeSupport = new PropertyChangeSupport(this);
    protected final String mKey;
    protected final int mLimit;
    protected final ContentStudio mContentStudio;

    /**
     * Stays null until the first task succeeds, so `getValue` returns an empty list until then.
     */
    private List<T> mValue;

    protected AbstractRecentlyUsedItems(String pKey, int pLimit, ContentStudio pContentStudio) {
        super();

        Validate.notNull(pKey, "Key may not be null");
        Validate.isTrue(pLimit > 0, "Limit must be grater than zero");

        mKey = pKey;
        mLimit = pLimit;
        mContentStudio = pContentStudio;

        StudioTask<List<T>, Void> task = new UpdateRecentlyUsedItemsTask<T>(this, mContentStudio
                .getRoamingProfile());
        task.execute(mContentStudio.getSecondaryTaskService());
    }

    @Override
    public void add(T pItem) {
        // Passes the cached list as the base; while it is still null, the task rereads the stored
        // list instead.
        StudioTask<List<T>, Void> task = new UpdateRecentlyUsedItemsTask<T>(this, mContentStudio
                .getRoamingProfile(), mValue, pItem);
        task.execute(mContentStudio.getSecondaryTaskService());
    }

    @Override
    public List<T> getValue() {
        return mValue == null ? Collections.<T>emptyList() : Collections.unmodifiableList(mValue);
    }

    void setValue(List<T> pValue) {
        // Arguments are evaluated left to right, so the old list is read before the assignment
        // replaces it.
        mPropertyChangeSupport.firePropertyChange(VALUE_PROPERTY, this.mValue, this.mValue = pValue);
    }

    String getKey() {
        return mKey;
    }

    int getLimit() {
        return mLimit;
    }

    /**
     * The task removes duplicates with `List.remove`, so encoding the same item twice must give
     * values that are equal.
     */
    protected abstract Object encode(T pItem);

    protected abstract T decode(Object pObject);

    @Override
    public void addPropertyChangeListener(PropertyChangeListener pListener) {
        mPropertyChangeSupport.addPropertyChangeListener(pListener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener pListener) {
        mPropertyChangeSupport.removePropertyChangeListener(pListener);
    }

    @Override
    public void addPropertyChangeListener(String pPropertyName, PropertyChangeListener pListener) {
        mPropertyChangeSupport.addPropertyChangeListener(pPropertyName, pListener);
    }

    @Override
    public void removePropertyChangeListener(String pPropertyName, PropertyChangeListener pListener) {
        mPropertyChangeSupport.removePropertyChangeListener(pPropertyName, pListener);
    }
}
