package com.drasatia.swing.dock;

import com.drasatia.swing.ConfiguredAction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * A dock holding several tabs, each shown or hidden by its toggle action (a button on the dock's
 * button bar, selected while the tab shows). The tabs shown share the dock in split panes; with
 * none shown only the button bar remains. Its session state also holds the tabs hidden.
 */
public class MultiDock extends AbstractDock {

    private static final String HIDDEN_TABS = "hiddenTabs";

    private final int mDividerSize;

    private final JToolBar mButtonBar;

    private final JPanel mContent = new JPanel(new BorderLayout());

    /**
     * Both maps share their keys and insertion order, which is the order of the tabs in the split
     * panes.
     */
    private final Map<String, JComponent> mTabs = new LinkedHashMap<String, JComponent>();

    private final Map<String, Action> mTabActions = new LinkedHashMap<String, Action>();

    /**
     * Toggling any tab rebuilds the whole layout.
     */
    private final PropertyChangeListener mSelectionListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent pEvent) {
            if (Action.SELECTED_KEY.equals(pEvent.getPropertyName())) {
                layoutTabs();
            }
        }
    };

    /**
     * @param pDividerSize the size of the dividers between the tabs and of the handle.
     */
    public MultiDock(String pName, Position pPosition, int pDividerSize) {
        super(pName, pPosition, pDividerSize);
        mDividerSize = pDividerSize;
        mButtonBar = new JToolBar(isVertical() ? JToolBar.VERTICAL : JToolBar.HORIZONTAL);
        mButtonBar.setFloatable(false);
        add(mButtonBar, getOuterSide());
        add(mContent, BorderLayout.CENTER);
        // With no tabs yet, this hides the content and the handle and leaves the button bar.
        layoutTabs();
    }

    /**
     * Adds a tab, shown at first.
     *
     * @param pId the identifier of the tab in the session state.
     * @param pResourcePrefix the base name of the resources of the tab's toggle action.
     * @return the toggle action of the tab.
     */
    public Action addTab(String pId, JComponent pComponent, String pResourcePrefix) {
        final Action action = new ConfiguredAction.NoAction(pResourcePrefix);
        action.putValue(Action.SELECTED_KEY, Boolean.TRUE);
        action.addPropertyChangeListener(mSelectionListener);
        mTabs.put(pId, pComponent);
        mTabActions.put(pId, action);

        final JToggleButton button = new JToggleButton(action);
        // The text is hidden only when there is an icon, so a button never goes blank.
        button.setHideActionText(action.getValue(Action.SMALL_ICON) != null);
        button.setFocusable(false);
        mButtonBar.add(button);
        layoutTabs();
        return action;
    }

    /**
     * Removes a tab and its button.
     */
    public void removeTab(String pId) {
        final Action action = mTabActions.remove(pId);
        if (action != null) {
            action.removePropertyChangeListener(mSelectionListener);
            mTabs.remove(pId);
            // Every button bound to this action is removed, and separators stay.
            for (Component button : mButtonBar.getComponents()) {
                if (button instanceof AbstractButton && ((AbstractButton) button).getAction() == action) {
                    mButtonBar.remove(button);
                }
            }
            layoutTabs();
        }
    }

    public void addButtonSeparator() {
        mButtonBar.addSeparator();
    }

    private void layoutTabs() {
        final List<JComponent> shown = new ArrayList<JComponent>();
        for (Map.Entry<String, JComponent> tab : mTabs.entrySet()) {
            if (Boolean.TRUE.equals(mTabActions.get(tab.getKey()).getValue(Action.SELECTED_KEY))) {
                shown.add(tab.getValue());
            }
        }
        // The content is rebuilt from scratch, so divider positions the user set are lost on each
        // toggle.
        mContent.removeAll();
        JComponent content = null;
        // The splits are built backwards from the last tab, each holding one tab above the rest.
        // Tabs A, B and C give split(A, split(B, C)).
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (content == null) {
                content = shown.get(i);
            } else {
                final JSplitPane split = new JSplitPane(isVertical() ? JSplitPane.VERTICAL_SPLIT
                        : JSplitPane.HORIZONTAL_SPLIT, true, shown.get(i), content);
                // A weight of 1/n for the n tabs in this split shares extra space equally. With
                // three tabs, A gets 1/3 and B gets 1/2 of what is left.
                split.setResizeWeight(1.0 / (shown.size() - i));
                split.setDividerSize(mDividerSize);
                split.setBorder(null);
                content = split;
            }
        }
        if (content != null) {
            mContent.add(content, BorderLayout.CENTER);
        }
        // With nothing shown, the hidden handle makes the dock shrink to its button bar.
        mContent.setVisible(content != null);
        setHandleVisible(content != null);
        revalidate();
        repaint();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object getSessionState(Component pComponent) {
        final Map<String, Object> state = (Map<String, Object>) super.getSessionState(pComponent);
        final List<String> hidden = new ArrayList<String>();
        for (Map.Entry<String, Action> tab : mTabActions.entrySet()) {
            // A tab counts as hidden unless its selection is exactly TRUE.
            if (!Boolean.TRUE.equals(tab.getValue().getValue(Action.SELECTED_KEY))) {
                hidden.add(tab.getKey());
            }
        }
        state.put(HIDDEN_TABS, hidden);
        return state;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setSessionState(Component pComponent, Object pState) {
        super.setSessionState(pComponent, pState);
        // Tabs missing from the list are shown, including ones added since the save. Listed ids
        // without a tab are ignored.
        final List<String> hidden = (List<String>) ((Map<String, Object>) pState).get(HIDDEN_TABS);
        if (hidden != null) {
            for (Map.Entry<String, Action> tab : mTabActions.entrySet()) {
                tab.getValue().putValue(Action.SELECTED_KEY, !hidden.contains(tab.getKey()));
            }
        }
    }
}
