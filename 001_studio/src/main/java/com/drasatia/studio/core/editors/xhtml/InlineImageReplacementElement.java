/*
 * Paints an inline image through the base class when it can. Otherwise it draws a grey-framed box
 * in the panel background colour, with an error icon centred in the element's intrinsic size. The
 * icon is loaded once from the application resource map when the class is initialised.
 */
package com.drasatia.studio.core.editors.xhtml;

import com.drasatia.swing.ScaledIcon;
import com.realobjects.xml.replacedElements.ImageReplacedElement;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.swing.Icon;
import javax.swing.UIManager;

import org.jdesktop.application.Application;

/**
 * Replaced element rendered for inline objects. If the image cannot be
 * painted, a framed box with an error icon is shown instead.
 *
 */
final class InlineImageReplacementElement extends ImageReplacedElement {
   /**
    * This is resolved at class initialisation, so an Application instance with a context must
    * exist before the class is first used.
    */
   private static final Icon sErrorIcon =
      Application.getInstance().getContext().getResourceMap().getIcon(
            "com.drasatia.studio.core.editors.related.ContentSummaryViewUI.failureIcon");

   /**
    * {@inheritDoc}
    */
   @Override
   public void paintContent(final Graphics2D pGraphics) {
      if (isImagePaintable()) {
         super.paintContent(pGraphics);
      } else {
         // A failure has occurred
         Graphics2D g = (Graphics2D) pGraphics.create();

         // Drawing happens on a copy of the graphics, which is disposed in finally, so colour
         // changes do not reach the caller's graphics.
         try {
            int width = getIntrinsicWidth();
            int height = getIntrinsicHeight();

            g.setColor(Color.GRAY);
            g.drawRect(0, 0, width - 1, height - 1);

            g.setColor(UIManager.getColor("Panel.background"));
            g.fillRect(1, 1, width - 2, height - 2);

            // Take frame size into account
            width -= 2;
            // The 1-pixel frame on each side leaves an inner area 2 pixels smaller, so a 50x30 box
            // gives a 48x28 area starting at (1,1).
            height -= 2;
            int x = 1;
            int y = 1;

            Icon icon = sErrorIcon;

            // An icon larger than the inner area in either dimension is replaced by a ScaledIcon
            // fitted to that area.
            if (width < icon.getIconWidth() || height < icon.getIconHeight()) {
               icon =
                     new ScaledIcon(icon, width, height, 1.0F, false,
                           ScaledIcon.HorizontalAlignment.CENTER, ScaledIcon.VerticalAlignment.CENTER);
            }

            // For centring, a 16-pixel-wide icon in a 48-pixel area gives x = 1 + (48 - 16) / 2 =
            // 17.
            x = x + (width - icon.getIconWidth()) / 2;
            y = y + (height - icon.getIconHeight()) / 2;

            icon.paintIcon(null, g, x, y);
         } finally {
            g.dispose();
         }
      }
   }
}
