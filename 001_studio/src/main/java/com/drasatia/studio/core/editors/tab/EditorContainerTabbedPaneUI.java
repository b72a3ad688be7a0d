package com.drasatia.studio.core.editors.tab;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JViewport;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Tabbed pane UI of the {@link EditorContainerTabbedPane}: the pin buttons of its pinned tabs
 * stand at the leading end of the tab area, before the tabs, and the pinned tab's view fills the
 * content area when no tab is selected. Tabs are placed at the top.
 */
public class EditorContainerTabbedPaneUI extends BasicTabbedPaneUI {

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

    @Override
    protected LayoutManager createLayoutManager() {
        return new PinnedTabsLayout(super.createLayoutManager());
    }

    private static final class PinButton extends JButton implements UIResource {
        PinButton(Icon pIcon) {
            super(pIcon);
        }
    }

    /**
     * Lays out the tabs as the basic UI does, then moves the tabs aside for the pin buttons and
     * gives the pinned tab views the content area.
     */
    private final class PinnedTabsLayout implements LayoutManager {

        private final LayoutManager mDelegate;

        PinnedTabsLayout(LayoutManager pDelegate) {
            mDelegate = pDelegate;
        }

        public void addLayoutComponent(String pName, Component pComponent) {
            mDelegate.addLayoutComponent(pName, pComponent);
        }

        public void removeLayoutComponent(Component pComponent) {
            mDelegate.removeLayoutComponent(pComponent);
        }

        public Dimension preferredLayoutSize(Container pParent) {
            Dimension size = mDelegate.preferredLayoutSize(pParent);
            size.width += getPinButtonsWidth();
            return size;
        }

        public Dimension minimumLayoutSize(Container pParent) {
            Dimension size = mDelegate.minimumLayoutSize(pParent);
            size.width += getPinButtonsWidth();
            return size;
        }

        public void layoutContainer(Container pParent) {
            mDelegate.layoutContainer(pParent);

            Insets insets = tabPane.getInsets();
            Insets areaInsets = getTabAreaInsets(tabPane.getTabPlacement());
            int buttonHeight = 0;
            for (Component child : tabPane.getComponents()) {
                if (child instanceof PinButton) {
                    buttonHeight = Math.max(buttonHeight, child.getPreferredSize().height);
                }
            }
            int areaHeight = tabPane.getTabCount() > 0
                    ? calculateTabAreaHeight(tabPane.getTabPlacement(), runCount, maxTabHeight)
                    : 0;
            areaHeight = Math.max(areaHeight, buttonHeight + areaInsets.top + areaInsets.bottom);

            int x = insets.left + areaInsets.left;
            int stripWidth = getPinButtonsWidth();
            for (Component child : tabPane.getComponents()) {
                if (child instanceof PinButton) {
                    int width = child.getPreferredSize().width;
                    child.setBounds(x, insets.top + areaInsets.top, width,
                            areaHeight - areaInsets.top - areaInsets.bottom);
                    x += width;
                } else if (child instanceof JViewport && child instanceof UIResource) {
                    Rectangle bounds = child.getBounds();
                    child.setBounds(bounds.x + stripWidth, bounds.y, Math.max(0, bounds.width - stripWidth),
                            bounds.height);
                }
            }

            Insets contentInsets = getContentBorderInsets(tabPane.getTabPlacement());
            int contentY = insets.top + areaHeight + contentInsets.top;
            for (Component child : tabPane.getComponents()) {
                if (!(child instanceof UIResource) && tabPane.indexOfComponent(child) == -1) {
                    child.setBounds(insets.left + contentInsets.left, contentY,
                            tabPane.getWidth() - insets.left - insets.right - contentInsets.left - contentInsets.right,
                            tabPane.getHeight() - contentY - insets.bottom - contentInsets.bottom);
                }
            }
        }

        private int getPinButtonsWidth() {
            int width = 0;
            for (Component child : tabPane.getComponents()) {
                if (child instanceof PinButton) {
                    width += child.getPreferredSize().width;
                }
            }
            return width;
        }
    }
}
