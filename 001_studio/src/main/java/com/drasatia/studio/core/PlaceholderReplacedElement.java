package com.drasatia.studio.core;

import com.realobjects.xml.replacedElements.EmbedReplacedElement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.UIManager;

/**
 * Custom class for the placeholder replaced elments.
 * 
 */
public class PlaceholderReplacedElement extends EmbedReplacedElement {

    /**
     * Size of the embedded icon within the placeholder element.
     */
    private static final int ICON_WIDTH = 32;

    /**
     * Paint the appearance of the custom placeholder.
     * 
     * @param pGraphics2d
     *            the graphics object to paint the image into.
     */
    public void paintContent(Graphics2D pGraphics2d) {
	// The caller's color is saved here and restored at the end, so painting the placeholder leaves
	// the graphics color unchanged.
	Color initialColor = pGraphics2d.getColor();

	final int intrinsicWidth = getIntrinsicWidth();
	final int intrinsicHeight = getIntrinsicHeight();
	
	pGraphics2d.setColor(new Color(0, 0, 0));
	pGraphics2d.drawRect(0, 0, intrinsicWidth, intrinsicHeight);
	pGraphics2d.setColor(UIManager.getColor("Panel.background"));
	// The fill is inset by one pixel on each side so the black border drawn above stays visible.
	pGraphics2d.fillRect(1, 1, intrinsicWidth - 2, intrinsicHeight - 2);
	
	final Image image = ContentStudio.getInstance().getContext().getResourceManager().getResourceMap()
		.getImageIcon("com.drasatia.studio.core."
                + "PlaceholderReplacedElement.embedded-icon").getImage();
	
	// Boxes of at least 32x32 get the icon at its own size, centered; a 100x50 box draws it at
	// (34, 9). Smaller boxes stretch the icon over the whole box.
	if (intrinsicWidth >= ICON_WIDTH && intrinsicHeight >= ICON_WIDTH) {
	    // Center input image.
	    int xCoord = (intrinsicWidth - ICON_WIDTH) / 2;
	    int yCoord = (intrinsicHeight - ICON_WIDTH) / 2;
	    pGraphics2d.drawImage(image, xCoord, yCoord, ICON_WIDTH,
	    	ICON_WIDTH, null);
	} else {
	    pGraphics2d.drawImage(image, 0, 0, intrinsicWidth, intrinsicHeight,
	    	null);
	}

	pGraphics2d.setColor(initialColor);
    }
}
