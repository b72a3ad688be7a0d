package com.drasatia.studio.core.script.ui;

import com.drasatia.studio.core.script.EmitterAction;
import com.drasatia.studio.core.script.EventEmitter;

import java.beans.PropertyChangeListener;

/**
 * Holds the panels scripts create. Fires {@code panel-init} and {@code panel-destroy}, and
 * {@code panel-show} and {@code panel-hide}, each with the panel's
 * {@link com.drasatia.studio.core.script.PanelControl} as new value.
 */
public interface ScriptPanelContainer {

    /**
     * pUri identifies the panel in the other methods of this interface.
     */
    void addPanel(String pUri, EmitterAction pAction, EventEmitter pEmitter, String pIconUri);

    void openPanel(String pUri);

    void removePanel(String pUri);

    void alertPanel(String pUri);

    /**
     * pPropertyName is one of the four event names listed above.
     */
    void addPropertyChangeListener(String pPropertyName, PropertyChangeListener pListener);
}
