package com.drasatia.studio.core.editors.tab;

import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Tabbed pane UI of the {@link EditorContainerTabbedPane}: the pin buttons of its pinned tabs
 * stand at the leading end of the tab area, before the tabs, and the views of the pinned tabs
 * (children that are no tabs) get the content area. Tabs are placed at the top and wrap into
 * runs.
 */
public class EditorContainerTabbedPaneUI extends BasicTabbedPaneUI {

    /**
     * Keeps the wrappers installed here, so uninstallListeners can remove them.
     */
    private final List<ContainerListener> mContainerListeners = new ArrayList<ContainerListener>();

    /**
     * Creates the button selecting a pinned tab. It is a {@link UIResource}, so the tabbed pane
     * adds it as a plain child, not as a tab.
     * @param pIcon the icon of the button.
     * @param pName the name of the pinned tab, shown as tool tip.
     * @return the button.
     */
    public JButton createPinButton(Icon pIcon, String pName) {
        JButton button = new PinButton(pIcon);
        button.setToolTipText(pName);
        button.setFocusable(false);
        return button;
    }

    /**
     * The basic UI takes every child that is no {@link UIResource} for a tab; the pinned tab views
     * are not, so their additions are kept from it.
     */
    @Override
    protected void installListeners() {
        // A snapshot taken before super.installListeners, so any listener not in it was added by
        // the basic UI.
        List<ContainerListener> before = Arrays.asList(tabPane.getContainerListeners());
        super.installListeners();
        for (final ContainerListener listener : tabPane.getContainerListeners()) {
            if (!before.contains(listener)) {
                tabPane.removeContainerListener(listener);
                ContainerListener tabsListener = new ContainerListener() {
                    public void componentAdded(ContainerEvent pEvent) {
                        // indexOfComponent gives -1 for children that are no tabs, such as the
                        // pinned tab views, so the basic UI never sees them added.
                        if (tabPane.indexOfComponent(pEvent.getChild()) != -1) {
                            listener.componentAdded(pEvent);
                        }
                    }

                    public void componentRemoved(ContainerEvent pEvent) {
                        // Removals pass through unfiltered.
                        listener.componentRemoved(pEvent);
                    }
                };
                mContainerListeners.add(tabsListener);
                tabPane.addContainerListener(tabsListener);
            }
        }
    }

    @Override
    protected void uninstallListeners() {
        // The wrappers go first. The basic UI's own listener was already removed at install, and
        // removing an absent listener does nothing.
        for (ContainerListener listener : mContainerListeners) {
            tabPane.removeContainerListener(listener);
        }
        mContainerListeners.clear();
        super.uninstallListeners();
    }

    @Override
    protected LayoutManager createLayoutManager() {
        return new PinnedTabsLayout();
    }

    /**
     * The tabs start after the pin buttons.
     */
    @Override
    protected Insets getTabAreaInsets(int pTabPlacement) {
        // The insets are cloned so the object returned by the basic UI is not changed; otherwise
        // the inset could grow with each call.
        Insets insets = (Insets) super.getTabAreaInsets(pTabPlacement).clone();
        insets.left += getPinButtonsWidth();
        return insets;
    }

    /**
     * The tab area is high enough for the pin buttons, with or without tabs.
     */
    @Override
    protected int calculateTabAreaHeight(int pTabPlacement, int pHorizRunCount, int pMaxTabHeight) {
        // These are the basic insets, without the pin width, since only their top and bottom
        // matter here.
        Insets insets = super.getTabAreaInsets(pTabPlacement);
        return Math.max(super.calculateTabAreaHeight(pTabPlacement, pHorizRunCount, pMaxTabHeight),
                getPinButtonsHeight() + insets.top + insets.bottom);
    }

    private int getPinButtonsWidth() {
        int width = 0;
        for (Component child : tabPane.getComponents()) {
            // The widths add up. For example, two buttons 24 and 20 px wide move the tabs 44 px
            // right.
            if (child instanceof PinButton) {
                width += child.getPreferredSize().width;
            }
        }
        return width;
    }

    private int getPinButtonsHeight() {
        int height = 0;
        for (Component child : tabPane.getComponents()) {
            if (child instanceof PinButton) {
                height = Math.max(height, child.getPreferredSize().height);
            }
        }
        return height;
    }

    private static final class PinButton extends JButton implements UIResource {
        PinButton(Icon pIcon) {
            super(pIcon);
        }
    }

    /**
     * Lays out the tabs and the content area as the basic UI does, then puts the pin buttons in
     * front of the tabs.
     */
    private final class PinnedTabsLayout extends TabbedPaneLayout {

        @Override
        public void layoutContainer(Container pParent) {
            // The buttons are placed after the basic layout, so their bounds are the last ones
            // set.
            super.layoutContainer(pParent);

            Insets insets = tabPane.getInsets();
            // These are the basic insets, without the pin width, so the first button starts where
            // the tabs would start without buttons.
            Insets areaInsets = EditorContainerTabbedPaneUI.super.getTabAreaInsets(tabPane.getTabPlacement());
            int x = insets.left + areaInsets.left;
            // Every button gets the height of the tallest one.
            int height = getPinButtonsHeight();
            for (Component child : tabPane.getComponents()) {
                if (child instanceof PinButton) {
                    int width = child.getPreferredSize().width;
                    child.setBounds(x, insets.top + areaInsets.top, width, height);
                    x += width;
                }
            }
        }
    }
}
