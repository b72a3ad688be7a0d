package com.drasatia.studio.core.script.ui;

import javax.swing.JComponent;

/**
 * A view a script shows in its panel, with the model the script drives it by.
 */
public interface ScriptUI {

    JComponent getRootComponent();

    /**
     * The object the script drives the view by; for a browser view this is the browser component.
     */
    Object getModel();
}
