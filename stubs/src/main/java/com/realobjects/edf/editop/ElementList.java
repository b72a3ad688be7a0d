// Stand-in for RealObjects edit-on's ElementList: elements an edit operation works on.
package com.realobjects.edf.editop;

import java.util.List;

import org.w3c.dom.Element;

public class ElementList {

    private final List<Element> mElements;

    public ElementList(List<Element> pElements) {
        mElements = pElements;
    }

    public List<Element> getElements() {
        return mElements;
    }
}
