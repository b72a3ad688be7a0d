package com.drasatia.studio.core.editors;

import com.drasatia.swing.panel.DraggableSplitPaneUI;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JSplitPane;

import org.jdesktop.application.session.PropertySupport;

/**
 * A split pane which separates the left (or main part) from the right side
 * (sidebar). Some features:
 * 
 * <ul>
 * <li>A hidden side bar is shown again when the divider is dragged away from
 * the right edge.</li>
 * </ul>
 */
public final class SideBarSplitPane extends JSplitPane implements PropertySupport {
    private static final String DIVIDER_LOCATION = "dividerLocation";

    private static final String SIDE_BAR_VISIBLE = "sideBarVisible";

    private final Action mToggleAction;

    private final boolean mSaveState;

    public SideBarSplitPane() {
        this(null, true);
    }

    public SideBarSplitPane(final Action pToggleAction) {
        this(pToggleAction, true);
    }

    public SideBarSplitPane(final Action pToggleAction, final boolean pSaveState) {
        super();

        mToggleAction = pToggleAction;
        mSaveState = pSaveState;

        setName("SideBarSplitPane");

        setContinuousLayout(true);

        // A resize weight of 1 gives all extra width to the left component, so the side bar keeps
        // its width when the window is resized.
        setDividerSize(7);
        setResizeWeight(1D);

        setUI(new DraggableSplitPaneUI(Color.GRAY, Color.LIGHT_GRAY));

        if (mToggleAction != null) {
            // Only panes with a toggle action react to divider drags. For example, with width 800
            // and divider size 7, any location below 793 shows the side bar again.
            addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {
                @Override
                public void propertyChange(final PropertyChangeEvent pEvent) {
                    final int width = getWidth();
                    final int dividerLocation = getDividerLocation();
                    final int dividerSize = getDividerSize();

                    // Show the side bar once the divider is moved away from
                    // the right edge.
                    if (dividerLocation < (width - dividerSize)) {
                        getSideBar().setVisible(true);

                        mToggleAction.putValue(Action.SELECTED_KEY, Boolean.TRUE);
                    }
                }
            });
        }
    }

    @Override
    public Object getSessionState(final Component pComponent) {
        if (!mSaveState) {
            return null;
        }

        final Map<String, Object> stateMap = new HashMap<String, Object>();

        final int dividerLocation = getDividerLocation();

        if (dividerLocation > 0) {
            final int width = getWidth();

            if (width > 0) {
                // Counting from the right of the split pane is
                // safer, because the side bar is likely to have the
                // same width.

                stateMap.put(SideBarSplitPane.DIVIDER_LOCATION, dividerLocation - width);
            } else {
                stateMap.put(SideBarSplitPane.DIVIDER_LOCATION, dividerLocation);
            }
        }

        if (mToggleAction != null) {
            stateMap.put(SideBarSplitPane.SIDE_BAR_VISIBLE, getSideBar().isVisible());
        }

        return stateMap;
    }

    @Override
    public void setSessionState(final Component pComponent, final Object pState) {
        if (!mSaveState) {
            return;
        }

        final Map<String, Object> stateMap = (Map<String, Object>) pState;

        if (mToggleAction != null) {
            // Hide / show side bar?
            final boolean sideBarVisible = !Boolean.FALSE.equals(stateMap
                    .get(SideBarSplitPane.SIDE_BAR_VISIBLE));

            getSideBar().setVisible(sideBarVisible);

            // Update the toggle action.
            mToggleAction.putValue(Action.SELECTED_KEY, sideBarVisible);
        }

        // Has the divider location been updated?
        final Integer dividerLocation = (Integer) stateMap.get(SideBarSplitPane.DIVIDER_LOCATION);

        if (dividerLocation != null) {
            if (dividerLocation.intValue() > 0) {
                setDividerLocation(dividerLocation.intValue());
            } else {
                // Negative numbers translates to counting from the right of
                // the split pane.

                final int width = getWidth();
                if (width > 0) {
                    setDividerLocation(dividerLocation.intValue() + width);
                }

            }
        }

        validate();
    }

    /**
     * The side bar is always the right component.
     */
    public Component getSideBar() {
        return getRightComponent();
    }
}
