package com.drasatia.abdera.vaext;

import com.drasatia.abdera.dcterms.Created;
import com.drasatia.abdera.dcterms.DCTermsConstants;
import com.drasatia.abdera.deleted.DeletedEntry;
import com.drasatia.abdera.metadata.LastEditedBy;
import com.drasatia.abdera.metadata.MetadataConstants;

import org.apache.abdera.Abdera;
import org.apache.abdera.util.AbstractExtensionFactory;

/**
 * The Abdera extension factory of the extensions the service adds to its Atom entries and feeds:
 * {@code vaext:state}, {@code dcterms:created}, {@code metadata:last-edited-by} and the tombstone
 * {@code at:deleted-entry} become the typed elements of these packages. It is registered in
 * {@code META-INF/services/org.apache.abdera.factory.ExtensionFactory}.
 */
public class VizAtomExtensionFactory extends AbstractExtensionFactory {

    public VizAtomExtensionFactory() {
        // Abdera only asks this factory about elements in namespaces listed here, so every mapped
        // name below needs its namespace in this list.
        super(VizAtomExtensionConstants.NS, DCTermsConstants.NS, MetadataConstants.NS, DeletedEntry.NS);
        addImpl(VizAtomExtensionConstants.STATE, State.class);
        addImpl(DCTermsConstants.CREATED, Created.class);
        addImpl(MetadataConstants.LAST_EDITED_BY, LastEditedBy.class);
        addImpl(DeletedEntry.DELETED_ENTRY, DeletedEntry.class);
    }

    /**
     * @return a state holding the name (of a state, or of the action that leads to it).
     */
    public static State newState(String pName) {
        // Made directly on the shared Abdera factory, so the state has no parent until it is added
        // to a control or field.
        State state = new State(Abdera.getInstance().getFactory(), VizAtomExtensionConstants.STATE);
        state.setText(pName);
        return state;
    }
}
