package com.drasatia.abdera.dcterms;

import org.apache.abdera.model.DateTimeWrapper;
import org.apache.abdera.model.Element;

/**
 * A {@code <dcterms:created>} date: when a content item was created.
 */
public class Created extends DateTimeWrapper {

    /**
     * VizAtomExtensionFactory maps parsed dcterms:created elements to this class.
     */
    public Created(Element pInternal) {
        super(pInternal);
    }
}
