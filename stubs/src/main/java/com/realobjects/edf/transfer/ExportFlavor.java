// Stand-in for RealObjects edit-on's ExportFlavor: turns exported ranges into the data of one MIME type.
package com.realobjects.edf.transfer;

import java.awt.datatransfer.DataFlavor;

public abstract class ExportFlavor {

    private final String mMimeType;

    public ExportFlavor(String pId, String pMimeType, String pHumanPresentableName, String pDescription) {
        mMimeType = pMimeType;
    }

    /**
     * The data for the ranges, or null if this flavor cannot export them.
     */
    public abstract Object transformDocumentRanges(ExportParam pParam);

    DataFlavor getDataFlavor() throws ClassNotFoundException {
        return new DataFlavor(mMimeType);
    }
}
