package com.drasatia.studio.core.section;

import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.ResourceAdapter;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.common.util.URIListUtil;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.Link;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.action.OpenFileAction;
import com.drasatia.studio.core.editors.section.ContentUsageBinding;
import com.drasatia.studio.core.menu.ContentTypeMenu;
import com.drasatia.studio.core.tasks.AddToDefaultInboxTask;
import com.drasatia.studio.editors.ContentEditor;
import com.drasatia.swing.binding.Binding;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.Task;

/**
 * Action called when a user wishes to create the appropriate type of
 * new content within the selected Section.
 *
 */
@SuppressWarnings("unchecked")
class CreateNewContentFromSectionTreeAction implements ContentTypeMenu.Action {

    private final SectionTreeUI mSectionTreeUI;

    /**
     * CTor.
     *
     * @param pSectionTreeUI SectionTree GUI
     */
    public CreateNewContentFromSectionTreeAction(SectionTreeUI pSectionTreeUI) {

        mSectionTreeUI = pSectionTreeUI;
    }

    /**
     * @inheritDoc
     */
    public void actionPerformed(ActionEvent pEvent, ContentDescriptor pContentDescriptor) {
        final ContentStudio studio = ContentStudio.getInstance();
        DrasatiaContentService contentService = studio.getContentService();
        Content content = new Content(pContentDescriptor);
        final Content section = mSectionTreeUI.getSelectedSectionNode().getSection();
        // Link to the selected section with relation "homeSection". It is reused for the section
        // list and as the home section.
        Link selectedSection = new Link(contentService.getContentURI(section), "homeSection", "application/vnd.drasatia.content+xml;type=com.drasatia.section", (String) section.getProperty(ContentDescriptorArchetypes.DISPLAY_NAME));

        // Content without a binary property opens unsaved in the editor. Binary types go through a
        // file picker and are saved in getModifiedContent.
        if (pContentDescriptor.getBinaryProperty() == null) {
            changeSectionValuesOnContent(content, section, selectedSection);
            ContentEditor contentEditor = studio.getContentEditorContainer().open(content);
            List<Binding<?>> externalBindings = contentEditor.getExternalBindings();
            // Only the first content-usage binding gets the inbox task; the break stops after one.
            for (Binding<?> externalBinding : externalBindings) {
                if (externalBinding instanceof AbstractPropertyBinding) {
                    AbstractPropertyBinding abstractPropertyBinding = (AbstractPropertyBinding) externalBinding;

                    if (ContentUsageBinding.CONTENT_USAGE.equals(abstractPropertyBinding.getPropertyDescriptor())) {
                        Task<Link, Void> task = new AddToDefaultInboxTask(selectedSection, abstractPropertyBinding, false).getTask();
                        // The inbox task runs on the secondary task service, not on the calling
                        // thread.
                        studio.getSecondaryTaskService().execute(task);
                        break;
                    }

                }
            }
        } else {
            OpenFileAction binaryContentCreatorAction = new OpenFileAction(studio.getMainFrame(), pContentDescriptor, pContentDescriptor.getLabel()) {
                /**
                 * Upon completion, assign to the specified section.
                 *
                 * @param pOriginalContent Original content.
                 * @throws IOException if any error occurs while retrieving the
                 *                     content.
                 * @inheritDoc
                 */
                protected Content getModifiedContent(Content pOriginalContent) throws IOException {
                    // Save up front
                    if (changeSectionValuesOnContent(pOriginalContent, section, selectedSection)) {
                        // The content is saved only when its section values changed. The saved
                        // copy returned by the service is used from here on.
                        Content content = studio.getContentService().saveContent(pOriginalContent, null);
                        // The inbox is filled after the save, using the saved content.
                        addToDefaultInbox(content, section);
                        return content;
                    } else {
                        addToDefaultInbox(pOriginalContent, section);
                        return pOriginalContent;
                    }

                }
            };

            binaryContentCreatorAction.actionPerformed(pEvent);
        }
    }

    /**
     * Adds the specified content to the first inbox (without a name) on the specified section.
     *
     * @param pContent Content to add to the inbox.
     * @param pSection Section to get inbox from.
     * @throws java.io.IOException if unable to add the specified content to
     *                             the first inbox of the specified section.
     */
    private void addToDefaultInbox(Content pContent, Content pSection) throws IOException {
        final ContentStudio contentStudio = ContentStudio.getInstance();
        DrasatiaContentService contentService = contentStudio.getContentService();
        Client client = contentStudio.getClient();
        // Returns silently when the section has no untitled inbox, the inbox content can't be
        // fetched, or it has no list URI.
        Link inbox = getDefaultInbox(pSection);
        if (inbox == null) {
            return;
        }
        Content inboxContent = contentService.getContent(inbox.getHref());
        if (inboxContent == null) {
            return;
        }
        URI listURI = (URI) inboxContent.getProperty(ContentDescriptorArchetypes.LIST_URI);
        if (listURI == null) {
            return;
        }
        ResourceHandle handle = new ResourceHandle(listURI);
        URI contentURI = contentService.getContentURI(pContent);
        // Posts the content URI to the inbox list as a one-entry text/uri-list and accepts an
        // XHTML reply. The reply is not used.
        client.process(new ResourceAdapter(handle.toUnconditional(), URIListUtil.fromURIList(Arrays.asList(contentURI))), "text/uri-list", Arrays.asList("application/xhtml+xml"), null
        );
    }

    private static Link getDefaultInbox(Content pSection) {
        // The default inbox is the first one whose title is null or empty. The INBOXES property
        // must be present.
        List<Link> inboxes = (List<Link>) pSection.getProperty(ContentDescriptorArchetypes.INBOXES);
        for (Link inbox : inboxes) {
            if (StringUtils.isEmpty(inbox.getTitle())) {
                return inbox;
            }
        }

        // Null when every inbox has a title.
        return null;
    }

    /**
     * @param pContent        The content to add the section values to.
     * @param pSection        The section being edited.
     * @param pSectionLink    The section link that represents the section being edited.
     * @return true if set, false if home section is not changed in any way
     */
    private boolean changeSectionValuesOnContent(Content pContent, Content pSection, Link pSectionLink) {
        Link publication = (Link) pSection.getProperty(ContentDescriptorArchetypes.PUBLICATION);
        // The publication is always copied from the section, even when the method returns false.
        pContent.setProperty(ContentDescriptorArchetypes.PUBLICATION, publication);

        Link existingHomeSection = (Link) pContent.getProperty(ContentDescriptorArchetypes.HOME_SECTION);
        // When the home section already has this href, sections and home section are left
        // untouched.
        if (existingHomeSection != null && pSectionLink.getHref().equals(existingHomeSection.getHref())) {
            return false;
        }

        // Replaces all section memberships with one entry mapping the publication href to this
        // section only.
        pContent.setProperty(ContentDescriptorArchetypes.SECTIONS, Collections.singletonMap(publication.getHref(), Arrays.asList(pSectionLink)));

        Boolean isAllowedAsHomeSection = (Boolean) pSection.getProperty(ContentDescriptorArchetypes.ALLOWED_AS_HOME_SECTION);
        // A missing flag counts as not allowed. The home section is then left unset, but the
        // method still returns true.
        if (isAllowedAsHomeSection != null && isAllowedAsHomeSection) {
            pContent.setProperty(ContentDescriptorArchetypes.HOME_SECTION, pSectionLink);
        }

        return true;
    }
}
