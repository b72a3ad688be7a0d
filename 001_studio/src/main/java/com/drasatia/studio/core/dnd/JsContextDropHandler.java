package com.drasatia.studio.core.dnd;

import com.drasatia.studio.core.script.DropControl;
import com.drasatia.studio.core.script.EventEmitter;
import com.drasatia.studio.dnd.StudioDropHandler;

import java.awt.datatransfer.DataFlavor;
import java.util.HashSet;
import java.util.Set;

import javax.swing.TransferHandler;

import org.apache.commons.lang.Validate;

/**
 * A {@link JsContextDropHandler} enables extendibility for the JS DND framework. Note that
 * objects transferred with an instance of this class must be in JS templates' context to
 * be usable.
 * <p/>
 * A {@link EventEmitter} can be used for event handling.
 *
 */
public class JsContextDropHandler implements StudioDropHandler {

    /**
     * A drop is accepted when any of its flavors equals one in this set.
     */
    private Set<DataFlavor> mSupportedDataFlavors;
    private EventEmitter mEventEmitter;

    public JsContextDropHandler() {
        mSupportedDataFlavors = new HashSet<>();
    }

    @Override public String getName() {
        return "StudioJSContextDropHandler";
    }

    @Override public boolean canImport(TransferHandler.TransferSupport pSupport) {
        return checkJavaScriptDataFlavors(pSupport);
    }

    @Override public boolean importData(TransferHandler.TransferSupport pSupport) {
        if (checkJavaScriptDataFlavors(pSupport)) {
            DropControl dropControl = new DropControl(pSupport.getTransferable());
            // mEventEmitter must be set before the first matching drop, otherwise this throws a
            // NullPointerException.
            mEventEmitter.emit("drop-listen", dropControl);
        }
        // Returns true whether or not any flavor matched.
        return true;
    }

    private boolean checkJavaScriptDataFlavors(TransferHandler.TransferSupport pSupport) {
        for (DataFlavor dataFlavor : pSupport.getDataFlavors()) {
            if (mSupportedDataFlavors.contains(dataFlavor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enables a drop handler for the given mime type. If drop handler is already enabled
     * for the pMimeType, invocation has no effect.
     *
     * @param pMimeType mime type string. must not be null or empty.
     */
    public void enableDrop(String pMimeType) {
        Validate.notEmpty(pMimeType, "MimeType should not be null or empty");
        // Builds e.g. "text/x-foo;class=java.lang.String", with String as representation class.
        // Adding an equal flavor again leaves the set unchanged. A MIME type the DataFlavor
        // constructor cannot parse throws IllegalArgumentException.
        mSupportedDataFlavors.add(new DataFlavor(pMimeType + ";class=java" + ".lang.String", pMimeType));
    }

    /**
     * Removes the dropHandler associated with pMimeType. If pMimeType is not found no
     * exception is thrown, invocation has no effect.
     *
     * @param pMimeType mimeType string. must not be null or empty.
     */
    public void disableDrop(String pMimeType) {
        Validate.notEmpty(pMimeType, "MimeType should not be null or empty");
        // Removal works because an equal flavor is rebuilt from the same string; it must match
        // exactly what enableDrop built.
        mSupportedDataFlavors.remove(new DataFlavor(pMimeType + ";class=java" + ".lang.String", pMimeType));
    }

    /**
     * @param pEventEmitter the eventEmitter for this dropHandler.
     */
    public void setEventEmitter(EventEmitter pEventEmitter) {
        mEventEmitter = pEventEmitter;
    }

}
