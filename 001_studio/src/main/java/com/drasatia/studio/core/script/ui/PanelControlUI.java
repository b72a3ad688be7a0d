package com.drasatia.studio.core.script.ui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The component of a script panel: shows the view the script last asked for.
 */
public class PanelControlUI {

    private final JPanel mRootPanel = new JPanel(new BorderLayout());

    public void show(JComponent pComponent) {
        // This replaces any view shown before. Revalidate and repaint are needed because the
        // children change while the panel may already be showing.
        mRootPanel.removeAll();
        mRootPanel.add(pComponent, BorderLayout.CENTER);
        mRootPanel.revalidate();
        mRootPanel.repaint();
    }

    public JComponent getRootComponent() {
        return mRootPanel;
    }
}
