/*
 * Starts a one-shot Swing timer when a drag enters the component and stops it on exit or drop, so
 * the listener is called, with the component as source and the command autoActivate, only after
 * the drag has stayed over the component for the full delay. The handler joins the component's
 * existing drop target when there is one, and otherwise creates one accepting copy or move.
 */
package com.drasatia.swing;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.TooManyListenersException;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Activates a component (a tab, say) when something is dragged over it for a moment: tells the
 * listener, so that the drag can go on into what the component shows.
 */
public class AutoActivateHandler {

    /**
     * Delay before activation, in milliseconds, as the Swing timer takes it.
     */
    private static final int DELAY = 700;

    private final Timer mTimer;

    public AutoActivateHandler(final JComponent pComponent, final ActionListener pListener) {
        mTimer = new Timer(DELAY, new ActionListener() {
            public void actionPerformed(ActionEvent pEvent) {
                pListener.actionPerformed(new ActionEvent(pComponent, ActionEvent.ACTION_PERFORMED, "autoActivate"));
            }
        });
        // One shot: a drag that stays longer still activates only once.
        mTimer.setRepeats(false);
        final DropTargetAdapter dropTargetListener = new DropTargetAdapter() {
            @Override
            public void dragEnter(DropTargetDragEvent pEvent) {
                // Restart rather than start, so entering again begins the full delay anew.
                mTimer.restart();
                // A component without a transfer handler accepts no drop; the drag is rejected
                // after the timer has already been restarted.
                if (pComponent.getTransferHandler() == null) {
                    pEvent.rejectDrag();
                }
            }

            @Override
            public void dragExit(DropTargetEvent pEvent) {
                mTimer.stop();
            }

            public void drop(DropTargetDropEvent pEvent) {
                mTimer.stop();
                if (pComponent.getTransferHandler() == null) {
                    pEvent.rejectDrop();
                }
            }
        };
        final DropTarget dropTarget = pComponent.getDropTarget();
        if (dropTarget == null) {
            // The new drop target registers itself on the component, so no reference to it is kept
            // here.
            new DropTarget(pComponent, DnDConstants.ACTION_COPY_OR_MOVE, dropTargetListener);
        } else {
            try {
                dropTarget.addDropTargetListener(dropTargetListener);
            } catch (TooManyListenersException e) {
                // A drop target that refuses another listener makes the constructor fail with
                // IllegalStateException.
                throw new IllegalStateException(e);
            }
        }
    }
}
