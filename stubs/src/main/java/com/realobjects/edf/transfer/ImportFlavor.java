// Stand-in for RealObjects edit-on's ImportFlavor: imports data of given MIME types: it makes a document
// of the data, filters it and inserts ranges of it at the caret.
package com.realobjects.edf.transfer;

import com.realobjects.util.dom.BoundaryContainer;
import com.realobjects.xml.sourceloader.XHTMLToolkit;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.ranges.Range;

public abstract class ImportFlavor {

    private final String mId;
    private final String mName;
    private final List<DataFlavor> mDataFlavors = new ArrayList<DataFlavor>();
    private final List<ImportFilter> mFilters = new ArrayList<ImportFilter>();

    public ImportFlavor(String pId, String pMimeType, String pHumanPresentableName, String pDescription) {
        mId = pId;
        mName = pHumanPresentableName;
        addDataFlavor(pMimeType);
    }

    public String getId() {
        return mId;
    }

    public void addDataFlavor(String pMimeType) {
        try {
            DataFlavor flavor = new DataFlavor(pMimeType);
            if (!mDataFlavors.contains(flavor)) {
                mDataFlavors.add(flavor);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(pMimeType, e);
        }
    }

    public void addImportFilter(ImportFilter pFilter) {
        mFilters.add(pFilter);
    }

    /**
     * Makes the result's document of its transfer data.
     *
     * @return true to stop the import
     */
    protected abstract boolean createDocument(ImportParam pParam, ImportResult pResult);

    /**
     * Sets the ranges of the result's document to insert: the content of its body.
     *
     * @return true to stop the import
     */
    protected boolean determineRanges(ImportParam pParam, ImportResult pResult) {
        Element body = XHTMLToolkit.getBody(pResult.getDocument());
        if (body == null) {
            return true;
        }
        pResult.setRanges(new BoundaryContainer[] {BoundaryContainer.fromNodeContents(body)});
        return false;
    }

    /**
     * The first of the offered data flavors this flavor takes, or null.
     */
    DataFlavor getDataFlavor(DataFlavor[] pOffered) {
        for (DataFlavor flavor : mDataFlavors) {
            for (DataFlavor offered : pOffered) {
                if (flavor.equals(offered)) {
                    return offered;
                }
            }
        }
        return null;
    }

    boolean importData(ImportParam pParam, ImportResult pResult) {
        if (createDocument(pParam, pResult)) {
            return false;
        }
        if (pResult.getDocument() != null) {
            for (ImportFilter filter : mFilters) {
                filter.filter(pResult.getDocument());
            }
        }
        if (determineRanges(pParam, pResult)) {
            return false;
        }
        if (pResult.getRanges() != null && pResult.getRanges().length > 0) {
            Document target = pParam.getComponent().getDocument();
            DocumentFragment fragment = target.createDocumentFragment();
            for (BoundaryContainer container : pResult.getRanges()) {
                Range range = container.createRange();
                fragment.appendChild(target.importNode(range.cloneContents(), true));
                range.detach();
            }
            pParam.getComponent().getEditorKit().insertNode(fragment, mName);
        }
        return true;
    }
}
