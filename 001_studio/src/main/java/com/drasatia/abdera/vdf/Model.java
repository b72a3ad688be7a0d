package com.drasatia.abdera.vdf;

import javax.xml.namespace.QName;

import org.apache.abdera.factory.Factory;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.ExtensibleElementWrapper;

/**
 * A VDF {@code <vdf:model>}: the document that defines a content type (see
 * {@link com.drasatia.abdera.ContentDescriptorConverter}).
 */
public class Model extends ExtensibleElementWrapper {

    public Model(Element pInternal) {
        super(pInternal);
    }

    /**
     * Package-private, so new models come from VDFExtensionFactory.newModel.
     */
    Model(Factory pFactory, QName pQName) {
        super(pFactory, pQName);
    }
}
