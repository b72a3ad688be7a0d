/*
 * Supplies the Swing component that a preview plug-in shows.
 */
package com.drasatia.studio.core.preview;

import javax.swing.JComponent;

public interface PreviewPluginUI {

    JComponent getPluginUI();
}
