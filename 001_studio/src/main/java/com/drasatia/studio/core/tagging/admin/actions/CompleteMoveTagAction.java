/*
 * Action that finishes a tag move by asking the context to complete it.
 */
package com.drasatia.studio.core.tagging.admin.actions;

import com.drasatia.studio.core.tagging.admin.DialogMode;
import com.drasatia.studio.core.tagging.admin.EntryUtils;
import com.drasatia.studio.core.tagging.admin.TagAdminDialogContext;
import com.drasatia.studio.core.tagging.admin.TagNavigatorPanel;

import java.awt.event.ActionEvent;

public class CompleteMoveTagAction extends AbstractTagAction {
    public CompleteMoveTagAction(final TagAdminDialogContext pContext, final TagNavigatorPanel pTagNavigationPanel) {
        super(CompleteMoveTagAction.class.getName(), pContext, pTagNavigationPanel);
    }

    @Override
    public void actionPerformed(final ActionEvent pActionEvent) {
        mContext.completeMove();
    }

    /**
     * Enabled only in SELECT mode when EntryUtils.canMove accepts the context's target and current
     * selection; the base one-tag and permission checks are not applied.
     */
    @Override
    protected boolean calculateEnabledState() {
        return mMode == DialogMode.SELECT && EntryUtils.canMove(mContext.getTarget(), mContext.getSelected());
    }
}
