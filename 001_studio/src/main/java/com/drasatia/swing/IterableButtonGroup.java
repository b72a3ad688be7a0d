/*
 * Iterates ButtonGroup's protected buttons list, in the order the buttons were added. setSelected
 * reads the selection before and after the super call, so the event carries the old and new model.
 * PropertyChangeSupport fires no event when both are the same non-null model.
 */
package com.drasatia.swing;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;

/**
 * A button group whose buttons can be walked through and whose selection changes are told as
 * property "selected" (old and new button model).
 */
public class IterableButtonGroup extends ButtonGroup implements Iterable<AbstractButton> {

    private final PropertyChangeSupport mChangeSupport = new PropertyChangeSupport(this);

    public Iterator<AbstractButton> iterator() {
        return buttons.iterator();
    }

    @Override
    public void setSelected(ButtonModel pModel, boolean pSelected) {
        final ButtonModel old = getSelection();
        super.setSelected(pModel, pSelected);
        // Fires even when the super call ignored the request; listeners then get nothing if the
        // selection is unchanged and non-null.
        mChangeSupport.firePropertyChange("selected", old, getSelection());
    }

    public void addPropertyChangeListener(String pPropertyName, PropertyChangeListener pListener) {
        mChangeSupport.addPropertyChangeListener(pPropertyName, pListener);
    }

    public void removePropertyChangeListener(String pPropertyName, PropertyChangeListener pListener) {
        mChangeSupport.removePropertyChangeListener(pPropertyName, pListener);
    }
}
