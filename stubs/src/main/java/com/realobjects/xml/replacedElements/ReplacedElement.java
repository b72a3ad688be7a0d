// Stand-in for RealObjects edit-on's ReplacedElement: an element the view shows as a painted box, sized
// by its width and height attributes.
package com.realobjects.xml.replacedElements;

import com.realobjects.xml.core.view.css.BoxView;

import java.awt.Graphics2D;

public abstract class ReplacedElement {

    protected static final int DEFAULT_SIZE = 32;

    private BoxView mView;

    public void init(BoxView pView) {
        mView = pView;
    }

    protected BoxView getView() {
        return mView;
    }

    public int getIntrinsicWidth() {
        return getLength("width", DEFAULT_SIZE);
    }

    public int getIntrinsicHeight() {
        return getLength("height", DEFAULT_SIZE);
    }

    /**
     * Paints the content at 0,0 within the intrinsic size.
     */
    public abstract void paintContent(Graphics2D pGraphics);

    /**
     * The pixel length given by an attribute ("200", "200px"), or pDefault.
     */
    protected int getLength(String pAttribute, int pDefault) {
        String value = mView.getElement().getAttribute(pAttribute).replaceAll("[^0-9].*", "");
        return value.isEmpty() ? pDefault : Integer.parseInt(value);
    }
}
