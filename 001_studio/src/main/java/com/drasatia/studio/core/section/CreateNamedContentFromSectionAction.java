/*
 * Creates content of a configured type under the section selected in a section tree, taking the
 * name through the base action's createContent hook. The new Content is built from the inherited
 * descriptor, linked to the selected section as its parent, given the name, and saved on a
 * background task. A failed save shows an error dialog, and a successful one can open the saved
 * content in the editor container. The action is disabled while the selected section is mirrored.
 */
package com.drasatia.studio.core.section;

import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.Link;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.action.AbstractCreateNamedContentAction;
import com.drasatia.studio.core.tasks.SaveContentTask;
import com.drasatia.swing.dialog.StandardDialogConfiguration;
import com.drasatia.swing.dialog.StandardDialogs;

import java.awt.event.ActionEvent;
import java.net.URI;

import org.jdesktop.application.Application;
import org.jdesktop.application.TaskEvent;
import org.jdesktop.application.TaskListener;

/**
 * Creates a named content in a section.
 *
 */
class CreateNamedContentFromSectionAction extends AbstractCreateNamedContentAction {
    private SectionTreeUI mSectionTreeUI;
    /**
     * When true, a success listener is added that opens the saved content in the editor container.
     */
    private boolean mOpenEditor;

    /**
     * CTor.
     *
     * @param pSectionTreeUI
     * @param pContentType
     * @param pBaseName
     * @param pOpenEditor    Open Editor when saving is finished
     */
    public CreateNamedContentFromSectionAction(SectionTreeUI pSectionTreeUI, String pContentType, String pBaseName, boolean pOpenEditor) {

        super(pContentType, pSectionTreeUI.getRootComponent(), pBaseName);

        mSectionTreeUI = pSectionTreeUI;
        mOpenEditor = pOpenEditor;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void createContent(final String pName, ActionEvent pEvent) {
        final ContentStudio studio = ContentStudio.getInstance();
        DrasatiaContentService contentService = studio.getContentService();
        final Content content = new Content(mContentDescriptor);
        // Assumes a section node is selected in the tree when the action runs.
        final Content section = mSectionTreeUI.getSelectedSectionNode().getSection();
        URI sectionURI = contentService.getContentURI(section);
        // The parent link carries the section's URI and uses its display name as the title.
        content.setProperty(ContentDescriptorArchetypes.PARENT, new Link(sectionURI, "parent", "application/vnd.drasatia.content+xml;type=com.drasatia.section", (String) section.getProperty(ContentDescriptorArchetypes.DISPLAY_NAME)));
        content.setProperty(ContentDescriptorArchetypes.NAME, pName);
        SaveContentTask saveContentTask = new SaveContentTask(content, null, pName) {
            @Override
            protected void failed(Throwable pCause) {
                String reason = "";
                // Only the wrapped cause's message is shown, so a failure without a cause reports
                // an empty reason.
                if (pCause.getCause() != null) {
                    reason = pCause.getCause().getMessage();
                }

                // The content name and that reason are passed to the dialog configuration for the
                // failed-creation message.
                StandardDialogConfiguration dlgConfig = new StandardDialogConfiguration(Application.getInstance().getContext().getResourceMap(), "com.drasatia.studio.core.section.CreateNamedContentFromSectionAction.create.failed", new String[0], new String[]{pName, reason}, new String[0]);
                StandardDialogs.showErrorMessageDialog(null, dlgConfig);
            }
        };
        if (mOpenEditor) {
            // The listener is added before execute, so it is in place when the task completes; the
            // event value is the saved Content.
            saveContentTask.addTaskListener(new TaskListener.Adapter<Content, Void>() {
                public void succeeded(TaskEvent<Content> pEvent) {
                    studio.getContentEditorContainer().open(pEvent.getValue());
                }
            });
        }

        saveContentTask.execute();
    }

    @Override
    public boolean isEnabled() {
        return super.isEnabled() && !isMirrorSection();
    }

    /**
     * Return true if the selected section is a mirror section.
     *
     * @return
     */
    private boolean isMirrorSection() {
        SectionNode node = mSectionTreeUI.getSelectedSectionNode();
        // A section counts as mirrored when its MIRRORED_SECTION property holds any non-null
        // value; with no node selected, isEnabled falls back to the base result.
        return node != null && node.getSection().getProperty(ContentDescriptorArchetypes.MIRRORED_SECTION.getName()) != null;
    }
}
