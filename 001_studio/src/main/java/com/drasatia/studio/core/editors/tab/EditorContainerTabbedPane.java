package com.drasatia.studio.core.editors.tab;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * An extension to the {@code JTabbedPane} which allows for "pinned" tabs.
 */
public final class EditorContainerTabbedPane extends JTabbedPane {

    /**
     * A resource map.
     */
    private final ResourceMap mResourceMap = //
    Application.getInstance().getContext().getResourceMap();

    /**
     * Pin icon.
     */
    private final Icon mPinIcon = mResourceMap.getIcon(
            "com.drasatia.studio.core.editors.tab.EditorContainerTabbedPane.pin-tab.Action.icon");

    /**
     * A list of pinned tab UIs.
     */
    private final List<HTMLTabUI> mPinnedTabs = new ArrayList<HTMLTabUI>();

    /**
     * A list of pin buttons.
     */
    private final List<JButton> mPinButtons = new ArrayList<JButton>();

    /**
     * Selected pin tab index.
     */
    private int mSelectedPinTabIndex = 0;

    /**
     * Create a new editor container tabbed pane.
     * @param pHomeTabURI home tab URI.
     */
    public EditorContainerTabbedPane(URI pHomeTabURI) {
        // Scroll layout keeps the tab strip on one row however many editors are open.
        super(TOP, SCROLL_TAB_LAYOUT);
        Objects.requireNonNull(pHomeTabURI, "Home tab URI is null");
        // Pinned tabs are shown only while no regular tab is selected (selected index -1), so
        // every selection change must recompute their visibility.
        addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent pEvent) {
                Component selectedTab = getSelectedComponent();
                if (selectedTab instanceof JComponent) {
                    selectedTab.requestFocusInWindow();
                }
                // Runs after the focus request, so the pinned view's visibility matches the new
                // selection.
                updatePinnedTabs();
            }
        });

        String title = mResourceMap.getString(
                "com.drasatia.studio.core.editors.tab.EditorContainerTabbedPane.home-tab.Action.shortDescription");
        Icon icon = mResourceMap.getIcon(
                "com.drasatia.studio.core.editors.tab.EditorContainerTabbedPane.home-tab.Action.icon");
        // The home tab is always pinned tab 0; removePinnedTab ignores index 0, so it can never be
        // removed.
        addPinnedTab(pHomeTabURI, title, icon);
    }

    /**
     * Get currently selected pin tab.
     * @return selected pin tab index.
     */
    public int getSelectedPinTabIndex() {
        return mSelectedPinTabIndex;
    }

    /**
     * Set the selected pin tab.
     * @param pSelectedPinTabIndex selected pin tab index.
     */
    public void setSelectedPinTabIndex(int pSelectedPinTabIndex) {
        // Valid range is 0 to getPinnedTabCount() - 1; the home tab keeps this range non-empty.
        if ((pSelectedPinTabIndex < 0) || (pSelectedPinTabIndex >= getPinnedTabCount())) {
            throw new IndexOutOfBoundsException("Selected pin tab index out of bound: "
                    + pSelectedPinTabIndex);
        }
        mSelectedPinTabIndex = pSelectedPinTabIndex;

        // When no regular tab is selected, setSelectedIndex(-1) would not change the selection and
        // fires no change event, so the view is updated directly. Otherwise deselecting fires
        // stateChanged, which updates it.
        if (getSelectedIndex() == -1) {
            updatePinnedTabs();
        } else {
            setSelectedIndex(-1);
        }
    }

    /**
     * Update visibility of pinned tabs.
     */
    private void updatePinnedTabs() {
        // At most one pinned view is visible, and only while no regular tab is selected.
        boolean visible = getSelectedIndex() == -1;
        for (int i = 0; i < mPinnedTabs.size(); i++) {
            HTMLTabUI pinnedTab = mPinnedTabs.get(i);
            pinnedTab.getRootComponent().setVisible(visible && i == mSelectedPinTabIndex);
        }

        if (visible) {
            // Each time the pinned area is shown, the selected page is navigated to again,
            // reloading it.
            HTMLTabUI visibleTab = mPinnedTabs.get(mSelectedPinTabIndex);
            visibleTab.refresh();
        }
    }

    /**
     * Override {@code updateUI()}: lets us install a custom tabbed pane UI.
     */
    public void updateUI() {
        // Installed on every look-and-feel change, so the cast in getUI() and createPinButton
        // below keep working.
        setUI(new EditorContainerTabbedPaneUI());
    }

    /**
     * Override {@code getUI()}: lets us return the custom tabbed pane UI.
     * @return custom tabbed pane UI.
     */
    public EditorContainerTabbedPaneUI getUI() {
        return (EditorContainerTabbedPaneUI) super.getUI();
    }

    /**
     * Add a new pinned tab.
     * @param pURI a nonnull URI.
     * @param pName a nonnull tab name.
     */
    public void addPinnedTab(URI pURI, String pName, Icon pIcon) {
        // First make sure the URI doesn't already point to an open pinned tab...
        Validate.isTrue(getIndexOfPinnedTab(pURI) == -1, "Duplicate URI for pinned tab");

        // Create tab for pinned URI. This tab we won't actually add to the UI via
        // addTab(), as we want really only want the view, not the whole JTabbedPane tab
        // model.
        HTMLTabUI pinnedTab = new HTMLTabUI(pURI);
        // The view list and mPinButtons are kept parallel: index i in one matches index i in the
        // other.
        mPinnedTabs.add(pinnedTab);

        // Make it invisible to begin with, as it will fall on top of the pinned tab.
        JComponent component = pinnedTab.getRootComponent();
        component.setVisible(false);
        // Added as a plain child rather than through addTab(), so it gets no entry in the tab
        // model.
        addImpl(component, null, -1);

        // Create and add pin button.
        final int index = getPinnedTabCount() - 1;
        // A null icon falls back to the default pin icon.
        Icon icon = pIcon == null ? mPinIcon : pIcon;
        final JButton pinButton = getUI().createPinButton(icon, pName);
        pinButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent pEvent) {
                // Looked up at click time rather than captured, because removing an earlier pinned
                // tab shifts this button's index.
                int index = mPinButtons.indexOf(pinButton);
                setSelectedPinTabIndex(index);

            }
        });
        mPinButtons.add(pinButton);
        add(pinButton);

        // Select the newly created pinned tab
        setSelectedPinTabIndex(index);
    }

    /**
     * Show the pinned tab.
     * @param pURI pinned tab URI.
     */
    public void showPinnedTab(URI pURI) {
        // An unknown URI is ignored silently.
        int index = getIndexOfPinnedTab(pURI);
        if (index == -1) {
            return;
        }
        setSelectedPinTabIndex(index);
    }

    /**
     * Remove the pinned tab.
     * @param pURI pinned tab URI.
     */
    public void removePinnedTab(URI pURI) {
        int index = getIndexOfPinnedTab(pURI);
        // Ignores both an unknown URI (-1) and the home tab (0).
        if (index <= 0) {
            return;
        }

        HTMLTabUI pinnedTab = mPinnedTabs.remove(index);
        // View and button are removed at the same index, so both lists stay parallel.
        remove(pinnedTab.getRootComponent());

        JButton pinButton = mPinButtons.remove(index);
        remove(pinButton);

        // Keep the selected pin tab index within the remaining pinned tabs.
        boolean selectionShifted = mSelectedPinTabIndex >= index;
        // Example: pinned 0..3, selected 2. Removing 1 gives 1, which is the same tab. Removing 2
        // gives 1, the preceding tab. Because index >= 1, the result is never negative.
        if (selectionShifted) {
            mSelectedPinTabIndex--;
        }
        // Only refreshes the views when the pinned area is visible. If only the index moved, the
        // still-shown page is reloaded too.
        if ((getSelectedIndex() == -1) && selectionShifted) {
            updatePinnedTabs();
        } else {
            repaint();
        }
    }

    /**
     * Get index of pinned tab.
     * @param pURI pinned tab URI.
     * @return pinned tab index or {@code -1} if not found.
     */
    private int getIndexOfPinnedTab(URI pURI) {
        for (int i = 0; i < mPinnedTabs.size(); i++) {
            HTMLTabUI pinnedTab = mPinnedTabs.get(i);
            // A null pURI matches nothing, because URI.equals(null) is false.
            if (pinnedTab.getURI().equals(pURI)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Get pinned tab count.
     * @return pinned tab count.
     */
    public int getPinnedTabCount() {
        return mPinnedTabs.size();
    }

    /**
     * Get index of pin button.
     * @param pPinButton pin button component.
     * @return pin button index or {@code -1} if button is unknown.
     */
    public int getPinButtonIndex(final Component pPinButton) {
        // Components that are not buttons, and unknown buttons, both yield -1.
        if (!(pPinButton instanceof JButton)) {
            return -1;
        }
        JButton pinButton = (JButton) pPinButton;
        return mPinButtons.indexOf(pinButton);
    }
}
