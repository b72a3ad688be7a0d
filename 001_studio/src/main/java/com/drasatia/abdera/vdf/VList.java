/*
 * Wraps a VDF list element. Strings are added as new value elements, with an empty value for null,
 * and payloads are added as they are. getValues returns only the value children, so payload items
 * are left out.
 */
package com.drasatia.abdera.vdf;

import java.util.List;

import javax.xml.namespace.QName;

import org.apache.abdera.factory.Factory;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.ExtensibleElementWrapper;

/**
 * A VDF {@code <vdf:list>}: values, or payloads of structured items.
 */
public class VList extends ExtensibleElementWrapper {

    public VList(Element pInternal) {
        super(pInternal);
    }

    VList(Factory pFactory, QName pQName) {
        super(pFactory, pQName);
    }

    public void add(String pValue) {
        addExtension(VDFExtensionFactory.newValue(pValue));
    }

    public void add(Payload pPayload) {
        addExtension(pPayload);
    }

    public List<Value> getValues() {
        return getExtensions(VDFExtensionFactory.VALUE);
    }
}
