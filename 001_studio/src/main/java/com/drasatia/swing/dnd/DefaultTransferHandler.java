package com.drasatia.swing.dnd;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * The base of the application's transfer handlers: a component may be copied or moved from.
 */
public class DefaultTransferHandler extends TransferHandler {

    @Override
    public int getSourceActions(JComponent pComponent) {
        // Both are offered, so the drop target decides whether the data is copied or moved.
        return COPY_OR_MOVE;
    }
}
