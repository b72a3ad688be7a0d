/*
 * Carries a non-empty list of links through drag and drop under the single DATA_FLAVOR, returning
 * the same read-only list on every request.
 */
package com.drasatia.studio.core.dnd;

import com.drasatia.domain.Link;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;

public class LinkTransferable implements Transferable, Serializable {

    public static final DataFlavor DATA_FLAVOR = new DataFlavor(Link.class, "List of links");

    private final List<Link> mLinks;

    public LinkTransferable(List<Link> pLinks) {
        Validate.notNull(pLinks, "Links may not be null.");
        Validate.notEmpty(pLinks, "Links may not be empty.");
        // Copying before wrapping means later changes to the caller's list do not reach the
        // transfer, and receivers cannot modify the list.
        mLinks = Collections.unmodifiableList(new ArrayList<Link>(pLinks));
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{DATA_FLAVOR};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor pFlavor) {
        // A null flavor throws NullPointerException here, whereas getTransferData compares the
        // other way round and throws UnsupportedFlavorException.
        return pFlavor.equals(DATA_FLAVOR);
    }

    @Override
    public Object getTransferData(DataFlavor pFlavor) throws UnsupportedFlavorException, IOException {
        if (DATA_FLAVOR.equals(pFlavor)) {
            return mLinks;
        }
        throw new UnsupportedFlavorException(pFlavor);
    }

}
