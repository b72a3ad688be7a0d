// Stand-in for RealObjects edit-on's ExportHandler: the export flavors of a kit (by default XHTML markup,
// then plain text), which make the transferable of a selection.
package com.realobjects.edf.transfer;

import com.realobjects.edf.JXMLComponent;
import com.realobjects.util.dom.BoundaryContainer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.w3c.dom.ranges.Range;

public class ExportHandler {

    private final List<ExportFlavor> mFlavors = new ArrayList<ExportFlavor>();

    public ExportHandler() {
        mFlavors.add(new ExportFlavor("html", "text/html;class=java.lang.String", "HTML", "XHTML markup") {
            @Override
            public Object transformDocumentRanges(ExportParam pParam) {
                StringBuilder markup = new StringBuilder();
                for (BoundaryContainer container : pParam.getRanges()) {
                    Range range = container.createRange();
                    LSSerializer serializer = ((DOMImplementationLS) container.getStartContainer().getOwnerDocument()
                                                                              .getImplementation()).createLSSerializer();
                    serializer.getDomConfig().setParameter("xml-declaration", false);
                    markup.append(serializer.writeToString(range.cloneContents()));
                    range.detach();
                }
                return markup.toString();
            }
        });
        mFlavors.add(new ExportFlavor("text", DataFlavor.stringFlavor.getMimeType(), "Text", "Plain text") {
            @Override
            public Object transformDocumentRanges(ExportParam pParam) {
                return pParam.mText;
            }
        });
    }

    public int getExportFlavorCount() {
        return mFlavors.size();
    }

    public ExportFlavor getExportFlavor(int pIndex) {
        return mFlavors.get(pIndex);
    }

    public void addExportFlavor(ExportFlavor pFlavor) {
        mFlavors.add(pFlavor);
    }

    public void removeExportFlavor(ExportFlavor pFlavor) {
        mFlavors.remove(pFlavor);
    }

    /**
     * The data of the component's selection in each flavor that can export it, or null without a
     * selection.
     */
    public Transferable createTransferable(JXMLComponent pComponent) {
        if (!pComponent.getCaret().hasSelection()) {
            return null;
        }
        ExportParam param = new ExportParam(new BoundaryContainer[] {pComponent.getCaret().getSelection()},
                                            pComponent.getCaret().getSelectedText());
        final Map<DataFlavor, Object> data = new LinkedHashMap<DataFlavor, Object>();
        for (ExportFlavor flavor : mFlavors) {
            try {
                Object value = flavor.transformDocumentRanges(param);
                if (value != null) {
                    data.put(flavor.getDataFlavor(), value);
                }
            } catch (ClassNotFoundException | RuntimeException e) {
                // this flavor cannot export the selection
            }
        }
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return data.keySet().toArray(new DataFlavor[0]);
            }

            public boolean isDataFlavorSupported(DataFlavor pFlavor) {
                return data.containsKey(pFlavor);
            }

            public Object getTransferData(DataFlavor pFlavor) throws UnsupportedFlavorException {
                if (!data.containsKey(pFlavor)) {
                    throw new UnsupportedFlavorException(pFlavor);
                }
                return data.get(pFlavor);
            }
        };
    }
}
