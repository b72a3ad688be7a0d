package com.drasatia.studio.core.editors;

import com.drasatia.domain.Content;
import com.drasatia.domain.Link;
import com.drasatia.studio.core.editors.list.ListContentEditor;
import com.drasatia.studio.editors.ContentEditor;
import com.drasatia.studio.editors.ContentEditorContainer;

import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Editor factory.
 *
 */
public class ContentEditorFactory {
    /**
     * Creates a new <code>ContentEditor</code> based on the type
     * of incoming <code>Content</code>.
     * 
     * @param pContent
     *            the content to create an editor for, not
     *            <code>null</code>.
     * @param pContainer
     *            the container that the content will end up in, not
     *            <code>null</code>.
     *
     * @return a <code>ContentEditor</code> instance, never <code>null</code>.
     */
    public static ContentEditor createContentEditor(Content pContent, ContentEditorContainer pContainer) {
        // Dispatches on the descriptor's content type. Any other type, including null, gets a
        // DefaultContentEditor.
        String contentType = pContent.getDescriptor().getContentType();
        if ("com.drasatia.index-page".equals(contentType)) {
            return new IndexPageContentEditor(pContent, pContainer);
        } else if ("com.drasatia.list".equals(contentType)) {
            return new ListContentEditor(pContent, pContainer);
        }
        return new DefaultContentEditor(pContent, pContainer);
    }


    /**
     * True only when the binary property holds a Link with relation containing "edit-media". Its
     * MIME type must also start with "image" and appear in ImageIO's reader MIME types. A Link
     * here needs a non-null MIME type and relation.
     */
    public static boolean isImageContent(Content pContent) {
        if (pContent.getDescriptor().getBinaryProperty() != null) {
            // The binary property's value must be a Link, or this cast throws ClassCastException.
            Link link = (Link) pContent.getProperty(pContent.getDescriptor().getBinaryProperty());
            if (link != null && link.getMimeType().startsWith("image") &&
                    Arrays.asList(ImageIO.getReaderMIMETypes()).contains(link.getMimeType()) &&
                    link.getRelation().contains("edit-media")
                ) {
                return true;
            }
        }
        return false;
    }
}
