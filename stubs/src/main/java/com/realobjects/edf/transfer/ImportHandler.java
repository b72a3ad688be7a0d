// Stand-in for RealObjects edit-on's ImportHandler: the import flavors of a kit, tried in order; by
// default plain text.
package com.realobjects.edf.transfer;

import com.realobjects.edf.JXMLComponent;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImportHandler {

    private final List<ImportFlavor> mFlavors = new ArrayList<ImportFlavor>();

    public ImportHandler() {
        mFlavors.add(new TextImportFlavor());
    }

    public int getImportFlavorCount() {
        return mFlavors.size();
    }

    public ImportFlavor getImportFlavor(int pIndex) {
        return mFlavors.get(pIndex);
    }

    public void addImportFlavor(ImportFlavor pFlavor) {
        mFlavors.add(pFlavor);
    }

    public void removeImportFlavor(ImportFlavor pFlavor) {
        mFlavors.remove(pFlavor);
    }

    /**
     * The first import flavor that takes one of the offered data flavors, or null.
     */
    public ImportFlavor findImportFlavor(DataFlavor[] pOffered) {
        for (ImportFlavor flavor : mFlavors) {
            if (flavor.getDataFlavor(pOffered) != null) {
                return flavor;
            }
        }
        return null;
    }

    public boolean importData(JXMLComponent pComponent, Transferable pTransferable) {
        ImportFlavor flavor = findImportFlavor(pTransferable.getTransferDataFlavors());
        if (flavor == null) {
            return false;
        }
        DataFlavor dataFlavor = flavor.getDataFlavor(pTransferable.getTransferDataFlavors());
        try {
            return flavor.importData(new ImportParam(pComponent),
                                     new ImportResult(pTransferable.getTransferData(dataFlavor), dataFlavor));
        } catch (UnsupportedFlavorException | IOException e) {
            return false;
        }
    }

    /**
     * Imports pData through the flavor with the id pFlavorId or else the first that takes pDataFlavor.
     */
    public boolean importData(JXMLComponent pComponent, String pFlavorId, DataFlavor pDataFlavor, Object pData) {
        for (ImportFlavor flavor : mFlavors) {
            if (pFlavorId != null ? flavor.getId().equals(pFlavorId)
                                  : flavor.getDataFlavor(new DataFlavor[] {pDataFlavor}) != null) {
                return flavor.importData(new ImportParam(pComponent), new ImportResult(pData, pDataFlavor));
            }
        }
        return false;
    }
}
