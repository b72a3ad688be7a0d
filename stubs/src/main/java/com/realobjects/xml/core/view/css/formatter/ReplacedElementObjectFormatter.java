// Stand-in for RealObjects edit-on's ReplacedElementObjectFormatter: makes the replaced element (an
// image, an embedded object) that stands for an element in the view.
package com.realobjects.xml.core.view.css.formatter;

import com.realobjects.xml.core.view.css.BoxView;
import com.realobjects.xml.replacedElements.ReplacedElement;

public abstract class ReplacedElementObjectFormatter {

    private final BoxView mView;

    public ReplacedElementObjectFormatter(BoxView pView) {
        mView = pView;
    }

    public ReplacedElement getReplacedElement() {
        ReplacedElement element = createReplacedElement();
        element.init(mView);
        return element;
    }

    protected abstract ReplacedElement createReplacedElement();
}
