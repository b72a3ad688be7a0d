/*
 * Action that starts a tag move by calling initiateMove on the context. It uses the base enabled
 * rule of NAVIGATE mode, one selected tag and admin permission.
 */
package com.drasatia.studio.core.tagging.admin.actions;

import com.drasatia.studio.core.tagging.admin.TagAdminDialogContext;
import com.drasatia.studio.core.tagging.admin.TagNavigatorPanel;

import java.awt.event.ActionEvent;

public class InitiateMoveTagAction extends AbstractTagAction {
    public InitiateMoveTagAction(final TagAdminDialogContext pContext, final TagNavigatorPanel pTagNavigatorPanel) {
        super(InitiateMoveTagAction.class.getName(), pContext, pTagNavigatorPanel);
    }

    @Override
    public void actionPerformed(final ActionEvent pActionEvent) {
        mContext.initiateMove();
    }
}
