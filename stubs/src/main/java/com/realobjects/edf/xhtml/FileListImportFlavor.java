// Stand-in for RealObjects edit-on's FileListImportFlavor: the type of a kit's file list import. The
// stand-in's kits have none (the studio puts its own file import in its place).
package com.realobjects.edf.xhtml;

import com.realobjects.edf.transfer.ImportFlavor;

public abstract class FileListImportFlavor extends ImportFlavor {

    protected FileListImportFlavor(String pId, String pMimeType, String pHumanPresentableName, String pDescription) {
        super(pId, pMimeType, pHumanPresentableName, pDescription);
    }
}
