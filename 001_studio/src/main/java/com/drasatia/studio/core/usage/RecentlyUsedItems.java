/*
 * Contract for an observable recently-used list: `add` records an item, `getValue` returns the
 * current list, and listeners are told of each update through `VALUE_PROPERTY`.
 */
package com.drasatia.studio.core.usage;

import java.beans.PropertyChangeListener;
import java.util.List;

public interface RecentlyUsedItems<T> {
    String VALUE_PROPERTY = "value";

    void add(T pItem);

    List<T> getValue();

    void addPropertyChangeListener(PropertyChangeListener pListener);

    void removePropertyChangeListener(PropertyChangeListener pListener);

    void addPropertyChangeListener(String pPropertyName, PropertyChangeListener pListener);

    void removePropertyChangeListener(String pPropertyName, PropertyChangeListener pListener);
}
