// Stand-in for RealObjects edit-on's ImageFormatter: shows an img element as its image.
package com.realobjects.xml.formatters;

import com.realobjects.xml.core.view.css.BoxView;
import com.realobjects.xml.core.view.css.formatter.ReplacedElementObjectFormatter;
import com.realobjects.xml.replacedElements.ImageReplacedElement;
import com.realobjects.xml.replacedElements.ReplacedElement;

public class ImageFormatter extends ReplacedElementObjectFormatter {

    public ImageFormatter(BoxView pView) {
        super(pView);
    }

    @Override
    protected ReplacedElement createReplacedElement() {
        return new ImageReplacedElement();
    }
}
