package com.drasatia.common.util;

import java.beans.PropertyChangeListener;

/**
 * An object that tells listeners about changes of its bound properties.
 */
public interface Observable {

    void addPropertyChangeListener(PropertyChangeListener pListener);

    void addPropertyChangeListener(String pPropertyName, PropertyChangeListener pListener);

    void removePropertyChangeListener(PropertyChangeListener pListener);

    void removePropertyChangeListener(String pPropertyName, PropertyChangeListener pListener);

    PropertyChangeListener[] getPropertyChangeListeners();
}
