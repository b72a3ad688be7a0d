package com.drasatia.studio.core.dnd;

import com.drasatia.swing.dnd.DefaultTransferHandler;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * This kind of {@link TransferHandler} knows, whether it is a source or a drop target.
 * See {@link #isTarget(JComponent)} and {@link #isSource(JComponent)}.
 * <p/>
 * This {@link TransferHandler} also knows if objects are dragged within the same component,
 * this handler is attached to. The flag is provided by the constructor
 * {@link #InternalDropAwareTransferHandler(boolean)}.
 */
public class InternalDropAwareTransferHandler extends DefaultTransferHandler {

    /**
     * mSource is set when a drag starts and cleared in exportDone. mTarget is set only on a
     * successful import and survives exportDone, so it still describes the last finished drop
     * until the next drag starts.
     */
    private JComponent mSource;
    private JComponent mTarget;
    private final boolean mAllowReordering;

    /**
     * Create a {@link TransferHandler} that is drop-aware. Note that it only knows
     * about the drop after some UI action has occured.
     *
     * @param pAllowReordering Whether objects can be dragged around within the same component.
     */
    public InternalDropAwareTransferHandler(boolean pAllowReordering) {
        mAllowReordering = pAllowReordering;
    }

    /**
     * Is called whenever this instance is the source for a DND operation.
     * See {@link #createTransferableNow(JComponent)} for the actual
     * implementation.
     * Note that this instance remembers the specified component as source of the
     * current DND.
     */
    @Override protected final Transferable createTransferable(JComponent pSource) {
        mSource = pSource;
        // Clears the target of the previous drag so isTarget does not report a stale drop.
        mTarget = null;
        return createTransferableNow(pSource);
    }

    /**
     * Implement this method instead of {@link #createTransferable(JComponent)}.
     */
    protected Transferable createTransferableNow(JComponent pSource) {
        return super.createTransferable(pSource);
    }

    /**
     * Final so the source checks below always run; subclasses override canImportNow instead.
     */
    @Override public final boolean canImport(TransferSupport pSupport) {
        // Without reordering, a drop back onto the source component is refused before canImportNow
        // is asked.
        if (!mAllowReordering && (mSource == pSupport.getComponent())) {
            return false;
        }
        if (pSupport.isDrop()) {
            pSupport.setShowDropLocation(true);
            if (mAllowReordering) {
                if (mSource == pSupport.getComponent()) {
                    // Dragging within the same component is forced to MOVE, so the item is
                    // relocated rather than duplicated.
                    pSupport.setDropAction(MOVE);
                }
            }
        }
        return canImportNow(pSupport);
    }

    /**
     * Implement this method instead of {@link #canImport(TransferSupport)}.
     */
    protected boolean canImportNow(TransferSupport pSupport) {
        return super.canImport(pSupport);
    }

    @Override public final boolean importData(TransferSupport pSupport) {
        boolean dataImported = importDataNow(pSupport);
        if (dataImported) {
            // Recorded only when the import succeeded, so isTarget is true only for a component
            // that actually took the data.
            mTarget = (JComponent) pSupport.getComponent();
        }
        return dataImported;
    }

    /**
     * Implement this method instead of {@link #importData(TransferSupport)}.
     */
    protected boolean importDataNow(TransferSupport pSupport) {
        return super.importData(pSupport);
    }

    /**
     * Called when the DND is done; forgets the source afterwards. See
     * {@link #exportDoneNow(JComponent, Transferable, int)} for the actual implementation.
     */
    @Override protected final void exportDone(JComponent pSource, Transferable pData,
                                              int pAction) {
        try {
            exportDoneNow(pSource, pData, pAction);
        } finally {
            // In finally so the source is forgotten even if exportDoneNow throws; mTarget is
            // deliberately kept.
            mSource = null;
        }
    }

    /**
     * Implement this method instead of {@link #exportDone(JComponent, Transferable, int)}.
     */
    protected void exportDoneNow(JComponent pSource, Transferable pData, int pAction) {
        super.exportDone(pSource, pData, pAction);
    }

    // ---------- additional functionality for handler implementations ----------

    /**
     * Whether the specified component is the target of the current (or most recently
     * finished) DND.
     */
    protected boolean isTarget(JComponent pSuspect) {
        return mTarget == pSuspect;
    }

    /**
     * Whether the specified component is the source of the current (or most recently
     * finished) DND.
     */
    protected boolean isSource(JComponent pSuspect) {
        return mSource == pSuspect;
    }

}
