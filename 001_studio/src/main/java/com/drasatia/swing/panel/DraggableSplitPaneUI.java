package com.drasatia.swing.panel;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * A split pane look with a flat divider in a background colour, showing a grip of dots in a line
 * colour in its middle by which it is dragged.
 */
public class DraggableSplitPaneUI extends BasicSplitPaneUI {

    private final Color mLineColor;

    private final Color mBackground;

    public DraggableSplitPaneUI(Color pLineColor, Color pBackground) {
        mLineColor = pLineColor;
        mBackground = pBackground;
    }

    @Override
    protected void installDefaults() {
        super.installDefaults();
        // flat, without the look's border: a side hidden leaves the divider at the very edge
        splitPane.setBorder(null);
    }

    @Override
    public BasicSplitPaneDivider createDefaultDivider() {
        return new BasicSplitPaneDivider(this) {
            @Override
            public void paint(Graphics pGraphics) {
                // The background covers the whole divider before the grip is drawn.
                pGraphics.setColor(mBackground);
                pGraphics.fillRect(0, 0, getWidth(), getHeight());
                pGraphics.setColor(mLineColor);
                // In a vertical split the divider lies horizontally, so the dots run along its
                // width.
                final boolean vertical = orientation == JSplitPane.VERTICAL_SPLIT;
                final int length = vertical ? getWidth() : getHeight();
                // Five 2x2 dots, 4 pixels apart, centred. For example, a length of 100 puts them
                // at 42, 46, 50, 54 and 58.
                for (int i = -2; i <= 2; i++) {
                    final int along = length / 2 + i * 4;
                    if (vertical) {
                        pGraphics.fillRect(along, getHeight() / 2 - 1, 2, 2);
                    } else {
                        pGraphics.fillRect(getWidth() / 2 - 1, along, 2, 2);
                    }
                }
                // Called last so the divider's own children and border paint over the background
                // and grip.
                super.paint(pGraphics);
            }
        };
    }
}
