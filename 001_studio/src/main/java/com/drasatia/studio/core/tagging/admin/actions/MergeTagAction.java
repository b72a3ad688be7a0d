/*
 * Action that hands the whole current selection to the context to start a merge.
 */
package com.drasatia.studio.core.tagging.admin.actions;

import com.drasatia.studio.core.tagging.admin.DialogMode;
import com.drasatia.studio.core.tagging.admin.TagAdminDialogContext;
import com.drasatia.studio.core.tagging.admin.TagNavigatorPanel;

import java.awt.event.ActionEvent;

public class MergeTagAction extends AbstractTagAction {

    public MergeTagAction(final TagAdminDialogContext pContext, final TagNavigatorPanel pTagNavigatorPanel) {
        super(MergeTagAction.class.getName(), pContext, pTagNavigatorPanel);
    }

    @Override
    public void actionPerformed(final ActionEvent pEvent) {
        mContext.initiateMerge(mContext.getSelectedTags());
    }

    /**
     * Unlike the base rule, any non-empty selection qualifies, but only the first selected tag is
     * checked for being a tag structure and for admin permission. The empty check comes first, so
     * get(0) is never reached on an empty list.
     */
    @Override
    protected boolean calculateEnabledState() {
        // merge not allowed with a tag structure selected
        return mMode == DialogMode.NAVIGATE && !mSelectedTags.isEmpty() && !mSelectedTags.get(0).isTagStructure() && mContext.hasTagAdminPermission(mSelectedTags.get(0));
    }
}
