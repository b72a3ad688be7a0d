package com.drasatia.abdera;

import com.drasatia.abdera.vdf.Payload;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.google.common.base.Function;

import java.net.URI;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;

/**
 * Converts the Atom entry of a content item to content and back. The entry's content is a VDF
 * payload (see {@link VDFConverter}) whose model is the id of the item's content descriptor;
 * every property of the item is a field of it.
 */
public class ContentConverter {

    private final VDFConverter mVDFConverter = VDFConverterFactory.createVDFConverter();

    /**
     * @param pDescriptors the content descriptor of each model URI (of the item, and of the items
     *            its summaries stand for).
     * @throws IllegalArgumentException if the entry holds no payload of a known model.
     */
    public Content toContent(Entry pEntry, Function<URI, ContentDescriptor> pDescriptors) {
        // An entry with no content, or with content that is not a parsed VDF payload element
        // (plain text or another extension), ends up in the exception below.
        Element payload = pEntry.getContentElement() == null ? null : pEntry.getContentElement().getValueElement();
        if (!(payload instanceof Payload)) {
            throw new IllegalArgumentException("The entry " + pEntry.getId() + " holds no VDF payload");
        }
        return mVDFConverter.toContent((Payload) payload, pDescriptors);
    }

    /**
     * @return the entry to save the content with: its title and its payload.
     */
    public Entry toEntry(Content pContent) {
        Entry entry = Abdera.getInstance().newEntry();
        PropertyDescriptor title = pContent.getDescriptor().getTitleProperty();
        Object value = title == null ? null : pContent.getProperty(title);
        // A missing title property or a null value gives an empty title rather than none, so the
        // entry always has a title element.
        entry.setTitle(value == null ? "" : value.toString());
        // The payload's model is the descriptor id. toContent later looks this same URI up through
        // its descriptor function.
        entry.setContent(mVDFConverter.toVDF(pContent, pContent.getDescriptor().getId()),
                         AbderaUtils.PAYLOAD_MIMETYPE.toString());
        return entry;
    }
}
