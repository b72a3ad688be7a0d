/*
 * Lays out an image layer and an overlay whose preferred size mirrors the image's current size,
 * then checks the pane's preferred size and that both layers get the same centered bounds.
 */
package com.drasatia.studio.core.image;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.junit.Test;

public class CenteredLayeredPaneTest {

    @Test
    public void layersAreCenteredAtTheirSizeWithinThePaneAndUpperOnesMaySizeAfterLowerOnes() {
        final JPanel image = new JPanel();
        image.setPreferredSize(new Dimension(300, 50));
        final JComponent overlay = new JComponent() {
            public Dimension getPreferredSize() {
                return image.getSize();
            }
        };
        CenteredLayeredPane pane = new CenteredLayeredPane();
        pane.add(image, Integer.valueOf(0));
        pane.add(overlay, Integer.valueOf(1));
        // Before layout the image's size is 0 by 0, so the overlay asks for nothing and only the
        // image's 300 by 50 counts.
        assertEquals(new Dimension(300, 50), pane.getPreferredSize());

        pane.setSize(200, 100);
        pane.doLayout();

        // The width of 300 shrinks to the pane's 200, the height of 50 stays, and (100 - 50) / 2
        // puts the layer at y = 25.
        assertEquals(new Rectangle(0, 25, 200, 50), image.getBounds());
        assertEquals(new Rectangle(0, 25, 200, 50), overlay.getBounds());
    }
}
