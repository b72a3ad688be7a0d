package com.drasatia.abdera.metadata;

import org.apache.abdera.model.Element;
import org.apache.abdera.model.PersonWrapper;

/**
 * A {@code <metadata:last-edited-by>}: the person (an Atom person construct) who edited an item
 * last.
 */
public class LastEditedBy extends PersonWrapper {

    /**
     * Person accessors such as the name come from PersonWrapper over this element.
     */
    public LastEditedBy(Element pInternal) {
        super(pInternal);
    }
}
