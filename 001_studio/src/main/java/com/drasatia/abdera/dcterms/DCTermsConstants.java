package com.drasatia.abdera.dcterms;

import javax.xml.namespace.QName;

/**
 * The names of the Dublin Core terms the service adds to its entries.
 */
public class DCTermsConstants {

    public static final String NS = "http://purl.org/dc/terms/";

    /**
     * The dcterms prefix is only for output; a QName matches on namespace and local name alone.
     */
    public static final QName CREATED = new QName(NS, "created", "dcterms");

    private DCTermsConstants() {
    }
}
