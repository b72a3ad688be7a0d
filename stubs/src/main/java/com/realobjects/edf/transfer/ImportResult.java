// Stand-in for RealObjects edit-on's ImportResult: the data imported, the document an import flavor made
// of it and the ranges of that document to insert.
package com.realobjects.edf.transfer;

import com.realobjects.util.dom.BoundaryContainer;

import java.awt.datatransfer.DataFlavor;

import org.w3c.dom.Document;

public class ImportResult {

    private final Object mTransferData;
    private final DataFlavor mDataFlavor;
    private Document mDocument;
    private BoundaryContainer[] mRanges;

    ImportResult(Object pTransferData, DataFlavor pDataFlavor) {
        mTransferData = pTransferData;
        mDataFlavor = pDataFlavor;
    }

    public Object getTransferData() {
        return mTransferData;
    }

    public DataFlavor getDataFlavor() {
        return mDataFlavor;
    }

    public Document getDocument() {
        return mDocument;
    }

    public void setDocument(Document pDocument) {
        mDocument = pDocument;
    }

    public void setRanges(BoundaryContainer[] pRanges) {
        mRanges = pRanges;
    }

    BoundaryContainer[] getRanges() {
        return mRanges;
    }
}
