/*
 * Wraps a VDF field element so callers read its name attribute and its child value, list, nested
 * payload and annotation as the typed elements the VDF extension factory registers. Each getter
 * returns the first child of that kind, or null when there is none. The package-private
 * constructor lets the factory build new fields.
 */
package com.drasatia.abdera.vdf;

import javax.xml.namespace.QName;

import org.apache.abdera.factory.Factory;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.ExtensibleElementWrapper;

/**
 * A VDF {@code <vdf:field name="...">}: a named value, list or nested payload, with an optional
 * annotation and origin.
 */
public class Field extends ExtensibleElementWrapper {

    public Field(Element pInternal) {
        super(pInternal);
    }

    Field(Factory pFactory, QName pQName) {
        super(pFactory, pQName);
    }

    public String getName() {
        return getAttributeValue("name");
    }

    public Value getValue() {
        return getExtension(VDFExtensionFactory.VALUE);
    }

    public VList getList() {
        return getExtension(VDFExtensionFactory.LIST);
    }

    /**
     * Any existing list is discarded before the new one is added, so a field holds one list and
     * getList never returns a stale one that comes earlier in the document.
     */
    public void setList(VList pList) {
        VList old = getList();
        if (old != null) {
            old.discard();
        }
        addExtension(pList);
    }

    public Payload getPayload() {
        return getExtension(VDFExtensionFactory.PAYLOAD);
    }

    public Annotation getAnnotation() {
        return getExtension(VDFExtensionFactory.ANNOTATION);
    }
}
