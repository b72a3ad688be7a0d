/*
 * Stacks titled header buttons, each owning a content component, and shows one panel's content at
 * a time. The panels live in mPanels as button-component pairs, and the expanded panel is simply
 * the one whose component is visible. getExpanded derives it from that visibility, while
 * setExpanded sets visibility and button highlight and fires an "expandedIndex" change.
 * CustomLayout reads mPanels directly, stacks the buttons and gives the visible component the
 * leftover height, either above all buttons or under its own. A static block saves the expanded
 * index in session state and restores it when it is in range.
 */
package com.drasatia.studio.core;

import com.drasatia.swing.AutoActivateHandler;
import com.drasatia.swing.SwingHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.session.PropertySupport;

/**
 * List order is display order and defines every panel index.
 */
public class OutlookishPanel extends JPanel {
    private final List<Entry<JButton,JComponent>> mPanels =
        new ArrayList<Entry<JButton,JComponent>>();
    /**
     * True puts the expanded component above all buttons; false puts it under its own button.
     */
    private final boolean mExpandedOnTop;
    
    static {
        Application.getInstance().getContext().
            getSessionStorage().putProperty(OutlookishPanel.class,
                                            new PropertySupport() {
                @Override
                public Object getSessionState(Component pComponent) {
                    if (pComponent instanceof OutlookishPanel) {
                        int expanded = ((OutlookishPanel)pComponent).
                            getExpanded();
                        // -1, meaning nothing is expanded, is returned as null rather than as a
                        // stored index.
                        return expanded != -1 ? expanded : null;
                    } else {
                        return null;
                    }
                }

                @Override
                public void setSessionState(Component pComponent,
                                            Object pState) {
                    if (pComponent instanceof OutlookishPanel &&
                        pState instanceof Integer) {
                        OutlookishPanel outlookishPanel =
                            (OutlookishPanel)pComponent;
                        Integer index = (Integer)pState;
                        // A saved index is ignored when fewer panels exist at restore time.
                        if (index < outlookishPanel.getPanelCount()) {
                            outlookishPanel.setExpanded(index);
                        }
                    }
                }
            });
    }

    public OutlookishPanel(boolean pExpandedOnTop) {
        mExpandedOnTop = pExpandedOnTop;
        setLayout(new CustomLayout());
    }
    
    public int addPanel(String pTitle, JComponent pComponent,
                        boolean pDefault) {
        return addPanel(mPanels.size(), pTitle, pComponent, pDefault);
    }

    /**
     * Accepts pIndex from 0 to the current size inclusive, shifts later panels down and expands
     * the new panel. The returned index goes stale once other panels are inserted or removed in
     * front of it.
     */
    public int addPanel(int pIndex, String pTitle, JComponent pComponent,
                        boolean pDefault) {
        Validate.isTrue(pIndex >= 0 && pIndex <= mPanels.size(),
                        String.format("Invalid index: %s (current size: %s)",
                                      pIndex, mPanels.size()));
        
        final JButton button = new JButton(pTitle);
        button.setContentAreaFilled(false);
        button.setBorder(BORDER);
        button.setOpaque(true);
        button.addFocusListener(new FocusListener() {
                public void focusGained(FocusEvent pEvent) {
                    button.setBorder(BORDER_FOCUSED);
                }
                public void focusLost(FocusEvent pEvent) {
                    button.setBorder(BORDER);
                }
            });
        // The listener given to AutoActivateHandler performs a click, so whatever that handler
        // triggers runs the action listener below.
        new AutoActivateHandler(button, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    button.doClick();
                }
            });
        SwingHelper.preventClickingFromFocusing(button);
        
        // The pair itself, not an index, is captured so the click handler can find the panel's
        // current position after other panels move.
        final Entry<JButton, JComponent> entry =
            new AbstractMap.SimpleEntry<JButton,JComponent>(button, pComponent);
        button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent pEvent) {
                    // Clicking the button of the already expanded panel does nothing; otherwise
                    // the panel expands and focus moves on from its component through
                    // transferFocus.
                    int index = mPanels.indexOf(entry);
                    if (getExpanded() != index ||
                        mPanels.get(index) != entry) {
                        setExpanded(index);
                        pComponent.transferFocus();
                    }
                }
            });

        // Children are added to the container so Swing paints them and sends them events; their
        // positions come from mPanels order in CustomLayout.
        mPanels.add(pIndex, entry);
        add(entry.getKey());
        add(entry.getValue());
        // Expanding the new panel hides whichever panel was expanded before.
        setExpanded(pIndex);
        return pIndex;
    }
    
    /**
     * Expands the panel before the removed one, or the new first panel when index 0 goes; removing
     * 2 of 4 expands 1. When the last panel goes, setExpanded loops over an empty list and reports
     * -1.
     */
    public void removePanel(int pIndex) {
        Validate.isTrue(pIndex >= 0 && pIndex <= mPanels.size(),
                        String.format("Invalid index: %s (current size: %s)",
                                      pIndex, mPanels.size()));
        Entry<JButton, JComponent> entry = mPanels.remove(pIndex);
        remove(entry.getKey());
        remove(entry.getValue());
        setExpanded(pIndex > 0 ? pIndex - 1 : pIndex);
    }
    
    /**
     * Also clears mPanels so the layout and the index methods stop seeing pairs whose components
     * have been removed.
     */
    @Override
    public void removeAll() {
        mPanels.clear();
        super.removeAll();
    }
    
    /**
     * Index of the first pair whose component is visible, or -1 when none is; setExpanded leaves
     * at most one visible.
     */
    public int getExpanded() {
        for (int index = 0; index < mPanels.size(); ++index) {
            Entry<JButton, JComponent> pItem = mPanels.get(index);
            if (pItem.getValue().isVisible()) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Shows only the component at pIndex, highlights its button in light gray and gives the other
     * buttons the look-and-feel background. An out-of-range index hides every component, yet the
     * event still reports pIndex unless the list is empty. Revalidate and repaint are needed
     * because CustomLayout sizes by visibility.
     */
    public void setExpanded(int pIndex) {
        int oldIndex = getExpanded();
        int newIndex = pIndex;
        for (int index = 0; index < mPanels.size(); index++) {
            mPanels.get(index).getKey().setBackground(
                        index == pIndex ? Color.LIGHT_GRAY :
                        UIManager.getColor("Button.background"));
            mPanels.get(index).getValue().setVisible(pIndex == index);
        }
        if (mPanels.isEmpty()) {
            newIndex = -1;
        }
        firePropertyChange("expandedIndex", oldIndex, newIndex);
        revalidate();
        repaint();
    }

    public void setTitleAt(int pIndex, String pTitle) {
        Validate.isTrue(pIndex >= 0 && pIndex < mPanels.size(),
                        String.format("Invalid index: %s (current size: %s)",
                                      pIndex, mPanels.size()));
        mPanels.get(pIndex).getKey().setText(pTitle);
    }

    public String getTitleAt(int pIndex) {
        Validate.isTrue(pIndex >= 0 && pIndex < mPanels.size(),
                        String.format("Invalid index: %s (current size: %s)",
                                      pIndex, mPanels.size()));
        return mPanels.get(pIndex).getKey().getText();
    }

    public int getPanelCount() {
        return mPanels.size();
    }

    /**
     * Searches from the end using equals; when nothing matches, the loop leaves i at -1, the
     * not-found result.
     */
    public int indexOfPanel(JComponent pComponent) {
        int i = mPanels.size() - 1;
        for (; i >= 0; --i) {
            if (mPanels.get(i).getValue().equals(pComponent)) {
                break;
            }
        }
        return i;
    }

    /**
     * A 1 px light-gray rule above each button, plus 3 px vertical and 6 px horizontal padding.
     */
    private static final Border BORDER = new CompoundBorder(
        BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY),
        BorderFactory.createEmptyBorder(3, 6, 3, 6));

    /**
     * Top and bottom insets match the plain border (1+2+1 and 2+1 px), so focusing doesn't change
     * the button's height; the side insets drop to 3 px.
     */
    private static final Border BORDER_FOCUSED = new CompoundBorder(
        BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY),
        new CompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2),
                           BorderFactory.createLineBorder(Color.GRAY)));

    /**
     * Ignores the container's own child list and places every child from mPanels at x 0, full
     * container width.
     */
    private class CustomLayout implements LayoutManager {
        public void addLayoutComponent(String pName, Component pComponent) {
            // NOP.
        }

        public void removeLayoutComponent(Component pComponent) {
            // NOP.
        }

        /**
         * Width is that of the widest button or visible component; height is the sum of all button
         * heights and the visible components' preferred heights.
         */
        public Dimension preferredLayoutSize(Container pContainer) {
            int w = 0;
            int h = 0;
            for (Entry<JButton, JComponent> entry : mPanels) {
                JButton button = entry.getKey();
                JComponent component = entry.getValue();
                Dimension buttonSize = button.getPreferredSize();
                w = Math.max(w, buttonSize.width);
                h += buttonSize.height;

                if (component.isVisible()) {
                    Dimension componentSize = component.getPreferredSize();
                    w = Math.max(w, componentSize.width);
                    h += componentSize.height;
                }
            }
            return new Dimension(w, h);
        }

        /**
         * Fixed 100 px minimum width together with the preferred height.
         */
        public Dimension minimumLayoutSize(Container pContainer) {
            return new Dimension(100, preferredLayoutSize(pContainer).height);
        }

        public void layoutContainer(Container pContainer) {
            int x = 0;
            int y = 0;
            int z = 0;

            // z starts as the total button height, and the visible component gets the rest of the
            // container, but never less than its minimum height. Example: a 400 px container with
            // three 25 px buttons gives it 325 px; with a 350 px minimum it gets 350 and the last
            // buttons run past the bottom edge.
            for (Entry<JButton, JComponent> entry : mPanels) {
                z += entry.getKey().getPreferredSize().height;
            }

            if (mExpandedOnTop) {
                for (Entry<JButton, JComponent> entry : mPanels) {
                    JComponent component = entry.getValue();
                    if (component.isVisible()) {
                        z = Math.max(
                            (getHeight() - z), component.getMinimumSize().height);
                        component.setBounds(x, y, getWidth(), z);
                        y += z;
                    }
                    
                }
                for (Entry<JButton, JComponent> entry : mPanels) {
                    JButton button = entry.getKey();
                    Dimension buttonSize = button.getPreferredSize();
                    button.setBounds(x, y, getWidth(), buttonSize.height);
                    y += buttonSize.height;
                }
            } else {
                // Each button gets its preferred height, and the visible component sits directly
                // beneath its own button.
                for (Entry<JButton, JComponent> entry : mPanels) {
                    JButton button = entry.getKey();
                    JComponent component = entry.getValue();
                    
                    Dimension buttonSize = button.getPreferredSize();
                    button.setBounds(x, y, getWidth(), buttonSize.height);
                    y += buttonSize.height;
                    
                    if (component.isVisible()) {
                        z = Math.max(
                            (getHeight() - z), component.getMinimumSize().height);
                        component.setBounds(x, y, getWidth(), z);
                        y += z;
                    }
                }
            }
        }
    }
}
