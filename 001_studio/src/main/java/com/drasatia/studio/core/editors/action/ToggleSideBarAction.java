/*
 * Toggle action that shows or hides the side bar of each registered split pane according to the
 * action's selected state.
 */
package com.drasatia.studio.core.editors.action;

import com.drasatia.studio.core.action.ToggleAction;
import com.drasatia.studio.core.editors.SideBarSplitPane;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Action <code>com.drasatia.studio.core.editors.DefaultContentEditor.ToggleSideBarAction</code>
 * toggles the visibility of the side-bar.
 */
@SuppressWarnings("serial")
public class ToggleSideBarAction extends ToggleAction
{
    private final List<SideBarSplitPane> mSideBarSplitPanes = new ArrayList<SideBarSplitPane>();

    public ToggleSideBarAction()
    {
        super("com.drasatia.studio.core.editors.DefaultContentEditor.ToggleSideBarAction");
    }

    /**
     * Panes are only appended, never removed. A pane added after a toggle keeps its current
     * side-bar visibility until the next toggle.
     */
    public void addSideBarSpiltPane(SideBarSplitPane pSideBarSplitPane)
    {
        mSideBarSplitPanes.add(pSideBarSplitPane);
    }

    @Override
    public void actionPerformedImpl(ActionEvent pEvent)
    {
        for (SideBarSplitPane sideBarSplitPane : mSideBarSplitPanes)
        {
            sideBarSplitPane.getSideBar().setVisible(isSelected());
            // Resets the split to preferred sizes so the layout adapts to the side bar that was
            // just shown or hidden.
            sideBarSplitPane.resetToPreferredSizes();
        }
    }
}
