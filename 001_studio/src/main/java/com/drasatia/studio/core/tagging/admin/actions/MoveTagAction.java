/*
 * Action configured from InitiateMoveTagAction's resource key, enabled by a narrower rule than the
 * base one.
 */
package com.drasatia.studio.core.tagging.admin.actions;

import com.drasatia.studio.core.tagging.admin.TagAdminDialogContext;
import com.drasatia.studio.core.tagging.admin.TagNavigatorPanel;

import java.awt.event.ActionEvent;

public class MoveTagAction extends AbstractTagAction {
    public MoveTagAction(final TagAdminDialogContext pContext, final TagNavigatorPanel pTagNavigatorPanel) {
        super(InitiateMoveTagAction.class.getName(), pContext, pTagNavigatorPanel);
    }

    @Override
    public void actionPerformed(final ActionEvent pEvent) {}

    /**
     * Adds to the base rule that the single selected tag is not a tag structure. The base check
     * has already ensured exactly one tag before get(0) runs.
     */
    @Override
    protected boolean calculateEnabledState() {
        // move not allowed with a tag structure selected
        return super.calculateEnabledState() && !mSelectedTags.get(0).isTagStructure();
    }
}
