package com.drasatia.studio.core.editors.xhtml;

import com.realobjects.xml.core.view.css.BoxView;
import com.realobjects.xml.formatters.ImageFormatter;
import com.realobjects.xml.replacedElements.ReplacedElement;

/**
 * Inline images have specific replacement elements.
 *
 */
public final class InlineImageFormatter extends ImageFormatter {

   /**
    * @param pBoxView the associated box view
    */
   public InlineImageFormatter(final BoxView pBoxView) {
      super(pBoxView);
   }

   /**
    * Creates a new replacement element, unique to Studio's inline objects.
    */
   protected ReplacedElement createReplacedElement() {
      // Every image this formatter lays out gets the inline element, which draws an error box when
      // the image cannot be painted.
      return new InlineImageReplacementElement();
   }
}
