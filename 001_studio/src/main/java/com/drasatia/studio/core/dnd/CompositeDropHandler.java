/*
 * Swing TransferHandler that fans a drop out to named StudioDropHandler instances. canImport
 * accepts a copy, move or link drop when any registered handler accepts its flavors. importData
 * offers the data to each accepting handler in turn until one reports success. Handlers are tried
 * in ascending order of their registration name, and an exception from one handler is logged and
 * skipped so the rest still get a chance.
 */
package com.drasatia.studio.core.dnd;

import com.drasatia.studio.dnd.StudioDropHandler;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.TransferHandler;

public class CompositeDropHandler
    extends TransferHandler {

    protected final Logger mLogger = Logger.getLogger(getClass().getName());
    /**
     * A TreeMap keyed by registration name, so iteration is alphabetical by that name, and
     * registering a second handler under the same name replaces the first.
     */
    private Map<String, StudioDropHandler> mDropHandlers;

    public CompositeDropHandler() {
        mDropHandlers = new TreeMap<String, StudioDropHandler>();
    }

    /**
     * {@inheritDoc}
     * 
     * @see javax.swing.TransferHandler#canImport(javax.swing.TransferHandler.TransferSupport)
     */
    @Override
    public boolean canImport(TransferSupport pTransferSupport) {
        pTransferSupport.setShowDropLocation(true);
        // Non-drop transfers, such as a clipboard paste, are refused.
        if (!pTransferSupport.isDrop()) {
            return false;
        }

        switch (pTransferSupport.getUserDropAction()) {
            case TransferHandler.COPY:
            case TransferHandler.MOVE:
            case TransferHandler.LINK:
                if (isSupported(pTransferSupport)) {
                    return true;
                }
                // An unsupported drop logs its flavors at FINE level and then falls through to the
                // default case, returning false.
                mLogger.log(Level.FINE,
                            "unrecognized drop, flavors from drop was: "
                                    + Arrays.asList(pTransferSupport.getDataFlavors()));
            default:
                return false;
        }
    }

    private boolean isSupported(TransferSupport pTransferSupport) {
        for (StudioDropHandler candidate : mDropHandlers.values()) {
            try {
                if (candidate.canImport(pTransferSupport)) {
                    return true;
                }
            } catch (Exception e) {
                mLogger.warning("Drop handler '" + candidate.getName()
                                + "' threw exception while checking drop support: " + e);
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     * 
     * @see javax.swing.TransferHandler#importData(javax.swing.TransferHandler.TransferSupport)
     */
    @Override
    public boolean importData(TransferSupport pTransferSupport) {
        for (StudioDropHandler dropHandler : mDropHandlers.values()) {
            // A handler that returns false or throws does not end the drop; the next accepting
            // handler is tried, and false is returned only when none succeeds.
            if (dropHandler.canImport(pTransferSupport)) {
                mLogger.info("Processing drop data with dropHandler: " + dropHandler.getName());
                try {
                    if (dropHandler.importData(pTransferSupport)) {
                        return true;
                    }
                } catch (Exception e) {
                    mLogger.warning("Drop handler '" + dropHandler.getName()
                                    + "' threw exception while processing drop data: " + e);
                }
            }
        }
        return false;
    }

    /**
     * @return a collection of all drop handlers, never <code>null</code>.
     */
    public Collection<StudioDropHandler> getDropHandlers() {
        // A read-only view over the map's values, so it reflects handlers added later but cannot
        // be used to add or remove them.
        return Collections.unmodifiableCollection(mDropHandlers.values());
    }

    /**
     * Adds the specified drop handler to this transfer handler.
     * 
     * @param pHandlerName name of drop-handler.
     * @param pDropHandler a drop handler, not <code>null</code>.
     */
    public void addDropHandler(String pHandlerName, StudioDropHandler pDropHandler) {
        mLogger.fine("Added drop handler of type:" + pDropHandler.getName());
        mDropHandlers.put(pHandlerName, pDropHandler);
    }

}
