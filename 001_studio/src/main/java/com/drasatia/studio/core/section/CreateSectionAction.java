/*
 * Opens an editor on a new section placed under the section selected in the tree, without saving
 * anything here. The new Content uses the com.drasatia.section descriptor from the studio
 * metadata. It gets a parent link built from the selected section's URI and section name, and is
 * set to inherit access.
 */
package com.drasatia.studio.core.section;

import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.Link;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.Metadata;
import com.drasatia.studio.core.StudioAction;

import java.awt.event.ActionEvent;
import java.net.URI;

import org.apache.commons.lang.Validate;

/**
 * Action called when a user wishes to create a new section content object.
 *
 */
public final class CreateSectionAction extends StudioAction {
    private final SectionTreeUI mSectionTreeUI;
    private final ContentStudio mContentStudio;

    /**
     * CTor.
     *
     * @param pSectionTreeUI Section Tree GUI
     * @param pContentStudio Content Studio
     */
    public CreateSectionAction(SectionTreeUI pSectionTreeUI, ContentStudio pContentStudio) {

        super("com.drasatia.studio.core.section.CreateSectionAction");
        // Both dependencies are checked up front, so a missing one throws at construction rather
        // than on the first click.
        Validate.notNull(pSectionTreeUI, "SectionTreeUI may not be null");
        Validate.notNull(pContentStudio, "ContentStudio may not be null");

        mSectionTreeUI = pSectionTreeUI;
        mContentStudio = pContentStudio;
    }

    /**
     * @inheritDoc
     */
    public void actionPerformed(ActionEvent pEvent) {

        Metadata metadata = mContentStudio.getMetadata();
        ContentDescriptor contentDescriptor = metadata.getContentDescriptor("com.drasatia.section");
        Content section = new Content(contentDescriptor);
        // Assumes a section node is currently selected.
        Content parent = mSectionTreeUI.getSelectedSectionNode().getSection();
        URI parentURI = mContentStudio.getContentService().getContentURI(parent);
        String parentName = (String) parent.getProperty(ContentDescriptorArchetypes.SECTION_NAME);
        // The parent link's title is the parent's SECTION_NAME, not its display name.
        section.setProperty(ContentDescriptorArchetypes.PARENT, new Link(parentURI, "parent", "application/atom+xml; type=entry", parentName));
        section.setProperty(ContentDescriptorArchetypes.INHERIT_ACCESS, Boolean.valueOf(true));

        mContentStudio.getContentEditorContainer().open(section);

    }
}
