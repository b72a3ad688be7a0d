// Stand-in for RealObjects edit-on's AttributeFormatDescriptor: an attribute of an element with the
// values it applies to ("" for any value), to remove or to set (to the first value).
package com.realobjects.edf.format;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

public class AttributeFormatDescriptor {

    private final String mElement;
    private final String mAttribute;
    private final List<String> mValues;
    private final boolean mRemove;

    public AttributeFormatDescriptor(String pElement, String pAttribute, String[] pValues, boolean pRemove) {
        mElement = pElement;
        mAttribute = pAttribute;
        mValues = Arrays.asList(pValues);
        mRemove = pRemove;
    }

    /**
     * Removes or sets the attribute on pElement if the descriptor applies to it.
     */
    public void apply(Element pElement) {
        if (pElement.getNodeName().equalsIgnoreCase(mElement) && pElement.hasAttribute(mAttribute)
            && (mValues.contains("") || mValues.contains(pElement.getAttribute(mAttribute)))) {
            if (mRemove) {
                pElement.removeAttribute(mAttribute);
            } else {
                pElement.setAttribute(mAttribute, mValues.get(0));
            }
        }
    }
}
