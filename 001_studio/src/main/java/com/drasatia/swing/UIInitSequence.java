package com.drasatia.swing;

import javax.swing.JComponent;

/**
 * The construction protocol of a user interface part. {@link SwingHelper#initialize(UIInitSequence)}
 * runs the phases in the order they are declared here; the root component is asked for afterwards.
 */
public interface UIInitSequence {

    void initModels();

    void initCommands();

    void initComponents();

    void initListeners();

    void initLayout();

    /**
     * The last phase runs after initListeners, so state set here reaches the listeners.
     */
    void initState();

    JComponent getRootComponent();
}
