/*
 * Deletes the tag selected in the tag admin dialog, but only after the user confirms. The
 * confirmation text depends on whether the tag has children. The delete request goes to the tag's
 * self URI in a background task. On success the navigator panel is told which tag was removed; on
 * failure the error is logged and an error dialog names the tag.
 */
package com.drasatia.studio.core.tagging.admin.actions;

import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.tagging.admin.TagAdminDialogContext;
import com.drasatia.studio.core.tagging.admin.TagEntry;
import com.drasatia.studio.core.tagging.admin.TagNavigatorPanel;
import com.drasatia.swing.dialog.StandardDialogConfiguration;
import com.drasatia.swing.dialog.StandardDialogs;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.logging.Level;

import javax.swing.JComponent;

public class ConfirmAndDeleteAction extends AbstractTagAction {

    private final JComponent mParent;

    public ConfirmAndDeleteAction(final JComponent pParent, final TagAdminDialogContext pContext, final TagNavigatorPanel pTagNavigatorPanel) {
        super(ConfirmAndDeleteAction.class.getName(), pContext.getResourceMap(), pContext, pTagNavigatorPanel);
        mParent = pParent;
    }

    @Override
    public void actionPerformed(final ActionEvent pEvent) {
        if (confirmed()) {
            // The task is created only after confirmation, so it captures the tag that was
            // selected at that point.
            mContext.getTaskService().execute(new DeleteEntryTask("Delete " + mContext.getSelected().getTitle()).getTask());
        }
    }

    private boolean confirmed() {
        String dialogResourceKey = getBaseName() + ".deleteConfirm";
        // The general confirmation key applies to a tag with children. A childless tag gets the
        // single-tag wording instead.
        if (mContext.getSelected().getChildCount() == 0) {
            dialogResourceKey = getBaseName() + ".deleteConfirmSingle";
        }
        // The title is passed twice, letting the message text refer to it in two places.
        final StandardDialogConfiguration dialogConfig = new StandardDialogConfiguration(mContext.getResourceMap(), dialogResourceKey, new String[] { }, new String[] { mContext.getSelected().getTitle(), mContext.getSelected().getTitle() }, new String[0]);
        final StandardDialogs.Result result = StandardDialogs.showConfirmMessageDialog(mParent, dialogConfig);
        // Any result other than ACCEPT, such as cancelling or closing the dialog, leaves the tag
        // in place.
        return StandardDialogs.Result.ACCEPT == result;
    }

    private class DeleteEntryTask extends StudioTask<Void, Void> {
        // the tag confirmed, whatever the user selects while it is deleted
        private final TagEntry mSelected = mContext.getSelected();

        public DeleteEntryTask(final String pTitle) {
            super("com.drasatia.studio.core.tagging.admin.actions.ConfirmAndDeleteAction.DeleteEntryTask", false);
            setTitle(pTitle);
        }

        @Override
        protected Void doInBackground() throws Exception {
            // The delete is sent to the tag's own self URI with an empty header list.
            mContext.getClient().delete(new ResourceHandle(mSelected.getSelfURI()), Collections.emptyList());
            return null;
        }

        @Override
        protected void succeeded(final Void pResult) {
            super.succeeded(pResult);
            mTagNavigatorPanel.tagDeleted(mSelected);
        }

        @Override
        protected void failed(final Throwable pCause) {
            mLogger.log(Level.SEVERE, String.format("unable to delete tag '%s', resource URI: '%s'", mSelected.getTitle(), mSelected.getSelfURI()), pCause);
            // Failure is reported through the class's deleteFailed resource key, with the tag
            // title as the message argument.
            final StandardDialogConfiguration dialogConfig = new StandardDialogConfiguration(mContext.getResourceMap(), getBaseName() + ".deleteFailed", new String[] { mSelected.getTitle() }, new String[] { mSelected.getTitle() }, new String[0]);
            StandardDialogs.showErrorMessageDialog(mParent, dialogConfig);
        }
    }
}
