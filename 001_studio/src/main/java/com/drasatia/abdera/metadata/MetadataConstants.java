package com.drasatia.abdera.metadata;

import javax.xml.namespace.QName;

/**
 * The names of the metadata extensions the service adds to its entries.
 */
public class MetadataConstants {

    /**
     * VizAtomExtensionFactory handles this namespace, so last-edited-by parses to LastEditedBy.
     * FRAGMENT has no typed class there.
     */
    public static final String NS = "http://xmlns.drasatia.com/2010/atom-metadata";

    /** The person who edited an item last: {@code <metadata:last-edited-by><name/></...>}. */
    public static final QName LAST_EDITED_BY = new QName(NS, "last-edited-by", "metadata");

    /** The fragment a lock locks; none for the whole item. */
    public static final QName FRAGMENT = new QName(NS, "fragment", "metadata");

    private MetadataConstants() {
    }
}
