package com.drasatia.studio.core.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * This class exposes a custom {@link DataFlavor} which cannot be used for
 * transferring <em>external</em> data (e.g. to the clipboard such that data can be pasted
 * in other applications). It can be used to restrict DND operations to <em>internal</em>
 * transfers only.
 */
public class InternalTransferable implements Transferable {

    private final String mIdentifier;

    public static DataFlavor getFlavor(String pIdentifier) {
        // Builds the MIME type "application/InternalTransferable-" plus the id, e.g. id "row"
        // gives "application/InternalTransferable-row". With no class parameter, the
        // representation class is InputStream.
        return new DataFlavor("application/" + InternalTransferable.class.getSimpleName()
                              + "-" + pIdentifier, pIdentifier);
    }

    /**
     * The {@link DataFlavor#getMimeType() MIME type} corresponding to the exposed
     * {@link #getFlavor(String) flavor} is <tt>application/&lt;subtype&gt;-&lt;id&gt;</tt>
     * , with <tt>id</tt> being anything.
     */
    public InternalTransferable(String pIdentifier) {
        mIdentifier = pIdentifier;
    }

    @Override public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {getFlavor(mIdentifier)};
    }

    @Override public boolean isDataFlavorSupported(DataFlavor pFlavor) {
        // DataFlavor equality compares MIME types, so a flavor built elsewhere from the same id
        // matches.
        return getFlavor(mIdentifier).equals(pFlavor);
    }

    @Override public Object getTransferData(DataFlavor pFlavor)
            throws UnsupportedFlavorException, IOException {
        if (!isDataFlavorSupported(pFlavor)) {
            throw new UnsupportedFlavorException(pFlavor);
        }
        // There is no payload: a supported flavor yields null, and only the presence of the flavor
        // carries meaning.
        return null;
    }

}
