package com.drasatia.abdera.vdf;

import javax.xml.namespace.QName;

import org.apache.abdera.factory.Factory;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.ExtensibleElementWrapper;

/**
 * A VDF {@code <vdf:value>}: text, or an element such as an XHTML {@code div} or an Atom link.
 */
public class Value extends ExtensibleElementWrapper {

    public Value(Element pInternal) {
        super(pInternal);
    }

    /**
     * Package-private, so new values come from VDFExtensionFactory.newValue.
     */
    Value(Factory pFactory, QName pQName) {
        super(pFactory, pQName);
    }
}
