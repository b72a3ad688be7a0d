/*
 * Detaches every PropertyChangeListener from Swing components, AbstractBean, Observable,
 * PropertyChangeSupport and AbstractAction. Each overload reads the source's listener array and
 * removes each entry in turn. The first four unpack PropertyChangeListenerProxy entries, which
 * stand for listeners registered for a single property, and remove the inner listener under that
 * property name. The AbstractAction overload only uses the unnamed removal.
 */
package com.drasatia.studio.core.util;

import com.drasatia.common.util.Observable;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import org.jdesktop.application.AbstractBean;

public final class ObservableUtil {

    private ObservableUtil() {

    }

    public static void removeAllPropertyChangeListeners(JComponent pComponent) {
        // Removals change the component's listener list while the loop walks this returned array.
        PropertyChangeListener[] listeners = pComponent.getPropertyChangeListeners();
        // A null array is skipped, leaving the source as is.
        if (listeners != null) {
            for (PropertyChangeListener listener : listeners) {
                if (listener instanceof PropertyChangeListenerProxy) {
                    PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy) listener;
                    // The proxy is removed by its property name and inner listener, matching how
                    // that listener was registered.
                    pComponent.removePropertyChangeListener(proxy.getPropertyName(), proxy.getListener());
                } else {
                    pComponent.removePropertyChangeListener(listener);
                }
            }
        }
    }

    /**
     * Same unpacking as the JComponent overload, applied to an AbstractBean's listeners.
     */
    public static void removeAllPropertyChangeListeners(AbstractBean pBean) {
        PropertyChangeListener[] listeners = pBean.getPropertyChangeListeners();
        if (listeners != null) {
            for (PropertyChangeListener listener : listeners) {
                if (listener instanceof PropertyChangeListenerProxy) {
                    PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy) listener;
                    pBean.removePropertyChangeListener(proxy.getPropertyName(), proxy.getListener());
                } else {
                    pBean.removePropertyChangeListener(listener);
                }
            }
        }
    }

    /**
     * Same unpacking, applied through the Observable's own listener accessors.
     */
    public static void removeAllPropertyChangeListeners(Observable pObservable) {
        PropertyChangeListener[] listeners = pObservable.getPropertyChangeListeners();
        if (listeners != null) {
            for (PropertyChangeListener listener : listeners) {
                if (listener instanceof PropertyChangeListenerProxy) {
                    PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy) listener;
                    pObservable.removePropertyChangeListener(proxy.getPropertyName(), proxy.getListener());
                } else {
                    pObservable.removePropertyChangeListener(listener);
                }
            }
        }
    }

    /**
     * Works directly on a PropertyChangeSupport, whose getPropertyChangeListeners reports named
     * listeners as proxies.
     */
    public static void removeAllPropertyChangeListeners(PropertyChangeSupport pPropertyChangeSupport) {
        PropertyChangeListener[] listeners = pPropertyChangeSupport.getPropertyChangeListeners();
        if (listeners != null) {
            for (PropertyChangeListener listener : listeners) {
                if (listener instanceof PropertyChangeListenerProxy) {
                    PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy) listener;
                    pPropertyChangeSupport.removePropertyChangeListener(proxy.getPropertyName(), proxy.getListener());
                } else {
                    pPropertyChangeSupport.removePropertyChangeListener(listener);
                }
            }
        }
    }

    /**
     * No proxy handling here: each returned listener goes through the unnamed removal.
     */
    public static void removeAllPropertyChangeListeners(AbstractAction pAction) {
        PropertyChangeListener[] listeners = pAction.getPropertyChangeListeners();
        if (listeners != null) {
            for (PropertyChangeListener listener : listeners) {
                pAction.removePropertyChangeListener(listener);
            }
        }
    }

}
