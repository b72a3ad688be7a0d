// Stand-in for RealObjects edit-on's BoxView: the box of one element in the view, as handed to the
// formatters of replaced elements.
package com.realobjects.xml.core.view.css;

import java.awt.image.ImageObserver;

import org.w3c.dom.Element;

public class BoxView {

    private final Element mElement;
    private final ImageObserver mObserver;

    /**
     * @param pObserver told when an image of the box has loaded
     */
    public BoxView(Element pElement, ImageObserver pObserver) {
        mElement = pElement;
        mObserver = pObserver;
    }

    public Element getElement() {
        return mElement;
    }

    public ImageObserver getImageObserver() {
        return mObserver;
    }
}
