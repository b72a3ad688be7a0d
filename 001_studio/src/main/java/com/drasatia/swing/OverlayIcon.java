package com.drasatia.swing;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon showing a base icon with a second icon (a state or lock badge, say) in its lower right
 * corner.
 */
public class OverlayIcon implements Icon {

    private final Icon mIcon;

    private final int mWidth;

    private final int mHeight;

    private final Icon mOverlay;

    public OverlayIcon(Icon pIcon, Icon pOverlay) {
        // Takes its size from the base icon, which must not be null.
        this(pIcon, pIcon.getIconWidth(), pIcon.getIconHeight(), pOverlay);
    }

    /**
     * @param pWidth the width of the icon, in which the base icon is centered.
     */
    public OverlayIcon(Icon pIcon, int pWidth, int pHeight, Icon pOverlay) {
        mIcon = pIcon;
        mWidth = pWidth;
        mHeight = pHeight;
        mOverlay = pOverlay;
    }

    public int getIconWidth() {
        return mWidth;
    }

    public int getIconHeight() {
        return mHeight;
    }

    public void paintIcon(Component pComponent, Graphics pGraphics, int pX, int pY) {
        // Centres the base icon: a width of 20 with a 16 wide base offsets it by 2.
        mIcon.paintIcon(pComponent, pGraphics, pX + (mWidth - mIcon.getIconWidth()) / 2,
                pY + (mHeight - mIcon.getIconHeight()) / 2);
        // The overlay is aligned bottom-right. An overlay larger than the icon extends up and left
        // past pX and pY.
        mOverlay.paintIcon(pComponent, pGraphics, pX + mWidth - mOverlay.getIconWidth(),
                pY + mHeight - mOverlay.getIconHeight());
    }
}
