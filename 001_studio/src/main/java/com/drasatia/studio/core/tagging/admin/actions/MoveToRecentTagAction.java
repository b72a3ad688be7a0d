/*
 * Action that moves the selected tag directly under a given recently used tag, running both move
 * steps in one call.
 */
package com.drasatia.studio.core.tagging.admin.actions;

import com.drasatia.studio.core.tagging.admin.TagAdminDialogContext;
import com.drasatia.studio.core.tagging.admin.TagEntry;
import com.drasatia.studio.core.tagging.admin.TagNavigatorPanel;
import com.drasatia.swing.ConfigurationUtil;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class MoveToRecentTagAction extends AbstractTagAction {
    private final TagEntry mTagEntry;
    public MoveToRecentTagAction(final TagEntry pTagEntry, final TagAdminDialogContext pContext, final TagNavigatorPanel pTagNavigatorPanel) {
        super(InitiateMoveTagAction.class.getName(), pContext, pTagNavigatorPanel);
        mTagEntry = pTagEntry;
        // The base constructor configured the action from InitiateMoveTagAction's key; this call
        // reconfigures it from this class's resources. The display name is then set to the target
        // tag's title.
        ConfigurationUtil.configureAction(this, MoveToRecentTagAction.class.getName(), mContext.getResourceMap());
        putValue(Action.NAME, mTagEntry.getTitle());

    }

    @Override
    public void actionPerformed(final ActionEvent pActionEvent) {
        // initiateMove runs before completeMove, the same start-then-finish order the separate
        // move actions follow, with mTagEntry as the target.
        mContext.initiateMove();
        mContext.completeMove(mTagEntry);
    }
}
