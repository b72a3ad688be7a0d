/*
 * Base for export flavors. It registers one DataFlavor's MIME type and display name, reads its
 * description from the resource key "<id>.description", and keeps an XHTML property binding for
 * subclasses to use.
 */
package com.drasatia.studio.core.editors.xhtml;

import com.drasatia.studio.core.binding.XHTMLPropertyBinding;
import com.realobjects.edf.transfer.ExportFlavor;

import java.awt.datatransfer.DataFlavor;

import org.jdesktop.application.Application;

public abstract class AbstractExportFlavor extends ExportFlavor {

    protected final XHTMLPropertyBinding mXHTMLPropertyBinding;

    protected AbstractExportFlavor(final String pId, final DataFlavor pDataFlavor,
                                   final Application pApplication,
                                   final XHTMLPropertyBinding pBinding) {
        super(pId,
                pDataFlavor.getMimeType(),
                pDataFlavor.getHumanPresentableName(),
                pApplication.getContext().getResourceMap().getString(pId + ".description"));
        mXHTMLPropertyBinding = pBinding;
    }

}
