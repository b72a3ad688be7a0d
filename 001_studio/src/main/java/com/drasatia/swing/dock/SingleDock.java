package com.drasatia.swing.dock;

import com.drasatia.swing.ConfiguredAction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * A dock holding one component, shown while its toggle action is selected. When it saves its
 * session state, that also holds whether it is shown.
 */
public class SingleDock extends AbstractDock {

    private static final int HANDLE_SIZE = 7;

    private static final String SHOWN = "shown";

    private final Action mToggleDockAction;

    private final boolean mSaveState;

    /**
     * Creates a dock, shown at first, with a toggle action of its own.
     *
     * @param pResourcePrefix the base name of the resources of the toggle action.
     */
    public SingleDock(String pName, Position pPosition, JComponent pContent, String pResourcePrefix) {
        // The new action starts unset, so the dock is shown at first.
        this(pName, pPosition, pContent, new ConfiguredAction.NoAction(pResourcePrefix), true);
    }

    /**
     * @param pToggleDockAction the action whose selected state shows the dock; unset counts as selected.
     * @param pSaveState whether the dock saves its size and whether it is shown in its session state.
     */
    public SingleDock(String pName, Position pPosition, JComponent pContent, Action pToggleDockAction,
            boolean pSaveState) {
        super(pName, pPosition, HANDLE_SIZE);
        mToggleDockAction = pToggleDockAction;
        mSaveState = pSaveState;
        add(pContent, BorderLayout.CENTER);
        // Setting TRUE here means the buttons and the saved state see a value.
        if (mToggleDockAction.getValue(Action.SELECTED_KEY) == null) {
            mToggleDockAction.putValue(Action.SELECTED_KEY, Boolean.TRUE);
        }
        mToggleDockAction.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent pEvent) {
                if (Action.SELECTED_KEY.equals(pEvent.getPropertyName())) {
                    // The parent is laid out again, so its layout hands the room to the rest or
                    // takes it back.
                    setVisible(Boolean.TRUE.equals(pEvent.getNewValue()));
                    if (getParent() instanceof JComponent) {
                        ((JComponent) getParent()).revalidate();
                    }
                }
            }
        });
        // This applies the starting state, since the listener only acts on later changes.
        setVisible(Boolean.TRUE.equals(mToggleDockAction.getValue(Action.SELECTED_KEY)));
    }

    public Action getToggleDockAction() {
        return mToggleDockAction;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object getSessionState(Component pComponent) {
        if (!mSaveState) {
            // When the dock keeps no state, nothing is saved for it.
            return null;
        }
        final Map<String, Object> state = (Map<String, Object>) super.getSessionState(pComponent);
        state.put(SHOWN, mToggleDockAction.getValue(Action.SELECTED_KEY));
        return state;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setSessionState(Component pComponent, Object pState) {
        if (!mSaveState) {
            // A dock that saves nothing also ignores any state it is given.
            return;
        }
        super.setSessionState(pComponent, pState);
        final Boolean shown = (Boolean) ((Map<String, Object>) pState).get(SHOWN);
        if (shown != null) {
            // The change goes through the action, so its listener shows or hides the dock and
            // bound buttons follow.
            mToggleDockAction.putValue(Action.SELECTED_KEY, shown);
        }
    }
}
