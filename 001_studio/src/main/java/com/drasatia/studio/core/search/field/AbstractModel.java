/*
 * Gives models bean-style change notification by delegating to a PropertyChangeSupport whose event
 * source is this model, so listeners can read the source from the event. Subclasses announce
 * changes with firePropertyChange, which sends no event when the old and new values are equal and
 * non-null. Listeners can be registered for every property or for one property name.
 */
package com.drasatia.studio.core.search.field;

import com.drasatia.common.util.Observable;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class AbstractModel implements Observable {

	private PropertyChangeSupport mPropertyChangeSupport;

	public AbstractModel() {
		mPropertyChangeSupport = new PropertyChangeSupport(this);
	}

	public void addPropertyChangeListener(PropertyChangeListener pListener) {
		mPropertyChangeSupport.addPropertyChangeListener(pListener);
	}

	public void addPropertyChangeListener(String pPropertyName, PropertyChangeListener pListener) {
		mPropertyChangeSupport.addPropertyChangeListener(pPropertyName, pListener);
	}

	public void removePropertyChangeListener(PropertyChangeListener pListener) {
		mPropertyChangeSupport.removePropertyChangeListener(pListener);
	}

	public void removePropertyChangeListener(String pPropertyName, PropertyChangeListener pListener) {
		mPropertyChangeSupport.removePropertyChangeListener(pPropertyName, pListener);
	}

	public PropertyChangeListener[] getPropertyChangeListeners() {
		return mPropertyChangeSupport.getPropertyChangeListeners();
	}

	public PropertyChangeListener[] getPropertyChangeListeners(String pPropertyName) {
		return mPropertyChangeSupport.getPropertyChangeListeners(pPropertyName);
	}

	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		mPropertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}
}
