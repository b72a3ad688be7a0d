/*
 * Action that aborts a tag move in progress by calling cancelMove on the context.
 */
package com.drasatia.studio.core.tagging.admin.actions;

import com.drasatia.studio.core.tagging.admin.DialogMode;
import com.drasatia.studio.core.tagging.admin.TagAdminDialogContext;
import com.drasatia.studio.core.tagging.admin.TagNavigatorPanel;

import java.awt.event.ActionEvent;

public class CancelMoveTagAction extends AbstractTagAction {
    public CancelMoveTagAction(final TagAdminDialogContext pContext, final TagNavigatorPanel pTagNavigatorPanel) {
        super(CancelMoveTagAction.class.getName(), pContext, pTagNavigatorPanel);
    }

    @Override
    public void actionPerformed(final ActionEvent pActionEvent) {
       mContext.cancelMove();
    }

    /**
     * Enabled whenever the dialog is in SELECT mode; the base selection-size and permission checks
     * are not applied.
     */
    @Override
    protected boolean calculateEnabledState() {
        return mMode == DialogMode.SELECT;
    }
}
