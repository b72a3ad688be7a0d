/*
 * Builds the left-hand dock with three tabs: search, section tree and clipboard. Each tab is added
 * to a MultiDock, which returns an action that toggles it. Everything is created in
 * initComponents, and the getters return the toggle actions and tab UIs, which stay null until
 * that has run. Tab ids and resource prefixes are built from this class's name.
 */
package com.drasatia.studio.core;

import com.drasatia.studio.core.clipboard.ClipboardUI;
import com.drasatia.studio.core.search.SearchUI;
import com.drasatia.studio.core.section.SectionSplitPanelUI;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.dock.MultiDock;

import javax.swing.Action;

public class LeftUI implements UIInitSequence {

    /**
     * Public so other code can refer to the primary search tab. It prefixes both the tab id and
     * its resources.
     */
    public static final String PRIMARY_SEARCH_NAME = LeftUI.class.getName() + ".tabs.search";

    private MultiDock mMultiDock;

    private SearchUI mSearchUI;

    private Action mToggleSearchAction;

    private Action mToggleSectionTreeAction;

    private Action mToggleClipboardAction;

    private SectionSplitPanelUI mSectionSplitPanelUI;

    private ClipboardUI mClipboardUI;

    public LeftUI() {
        SwingHelper.initialize(this);
    }

    public Action getToggleSearchAction() {
        return mToggleSearchAction;
    }

    public Action getToggleSectionTreeAction() {
        return mToggleSectionTreeAction;
    }

    public Action getToggleClipboardAction() {
        return mToggleClipboardAction;
    }

    @Override
    public void initModels() {

    }

    @Override
    public void initCommands() {
    }

    @Override
    public void initComponents() {
        mMultiDock = new MultiDock(LeftUI.class.getName() + ".dock", MultiDock.Position.Left,
                7);
        mMultiDock.setRespectMinimumSize(true);

        // The search is handed ContentStudio's secondary task service.
        mSearchUI = new SearchUI(PRIMARY_SEARCH_NAME, ContentStudio.getInstance().getSecondaryTaskService());
        // Each tab uses prefix + ".id" as its id and the bare prefix for its resources. The
        // returned action is kept for the matching getter.
        mToggleSearchAction = mMultiDock.addTab(PRIMARY_SEARCH_NAME + ".id", mSearchUI.getRootComponent(),
                PRIMARY_SEARCH_NAME);

        mSectionSplitPanelUI = new SectionSplitPanelUI();
        final String sectionSplitPanelPrefix = LeftUI.class.getName() + ".tabs.sectionSplitPanel";

        mToggleSectionTreeAction = mMultiDock.addTab(sectionSplitPanelPrefix + ".id",
                mSectionSplitPanelUI.getRootComponent(), sectionSplitPanelPrefix);

        mClipboardUI = new ClipboardUI();
        final String clipboardPrefix = LeftUI.class.getName() + ".tabs.clipboard";
        mToggleClipboardAction = mMultiDock
                .addTab(clipboardPrefix + ".id", mClipboardUI.getRootComponent(), clipboardPrefix);

        // Added after the last addTab, so the separator follows all three tab buttons.
        mMultiDock.addButtonSeparator();
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void initLayout() {
    }

    @Override
    public void initState() {

    }

    @Override
    public MultiDock getRootComponent() {
        return mMultiDock;
    }

    public SearchUI getSearchUI() {
        return mSearchUI;
    }

    public SectionSplitPanelUI getSectionSplitPanelUI() {
        return mSectionSplitPanelUI;
    }

    public ClipboardUI getClipboardUI() {
        return mClipboardUI;
    }
}
