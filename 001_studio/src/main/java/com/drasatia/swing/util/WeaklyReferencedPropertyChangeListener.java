package com.drasatia.swing.util;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

/**
 * A listener passing events on to a listener it does not keep from being collected. Once that one
 * is gone, it removes itself from the source of the next event (a keyboard focus manager or a
 * component).
 */
public class WeaklyReferencedPropertyChangeListener implements PropertyChangeListener {

    private final WeakReference<PropertyChangeListener> mListener;

    public WeaklyReferencedPropertyChangeListener(PropertyChangeListener pListener) {
        // Only a weak reference is kept, so the caller must hold the listener or its events stop.
        mListener = new WeakReference<PropertyChangeListener>(pListener);
    }

    public void propertyChange(PropertyChangeEvent pEvent) {
        final PropertyChangeListener listener = mListener.get();
        if (listener != null) {
            listener.propertyChange(pEvent);
        } else if (pEvent.getSource() instanceof KeyboardFocusManager) {
            final KeyboardFocusManager source = (KeyboardFocusManager) pEvent.getSource();
            source.removePropertyChangeListener(pEvent.getPropertyName(), this);
            source.removePropertyChangeListener(this);
        } else if (pEvent.getSource() instanceof Component) {
            final Component source = (Component) pEvent.getSource();
            source.removePropertyChangeListener(pEvent.getPropertyName(), this);
            source.removePropertyChangeListener(this);
        }
    }
}
