package com.drasatia.abdera.vaext;

import javax.xml.namespace.QName;

/**
 * The names of the Viz Atom extension elements.
 */
public class VizAtomExtensionConstants {

    /**
     * STATE and LOCATOR are both in this namespace, and VizAtomExtensionFactory handles it.
     */
    public static final String NS = "http://www.vizrt.com/atom-ext";

    /** The workflow state of an entry, in {@code app:control}, or the value of a state field. */
    public static final QName STATE = new QName(NS, "state", "vaext");

    /** The locator of an entry: the value a collection field selects with {@code locator}. */
    public static final QName LOCATOR = new QName(NS, "locator", "vaext");

    private VizAtomExtensionConstants() {
    }
}
