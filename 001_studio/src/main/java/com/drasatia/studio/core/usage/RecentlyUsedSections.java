/*
 * Remembers up to ten sections as Abdera entries, stored as maps of title, self URI, and the title
 * and URI of a link with the top relation. `add(Content)` builds such an entry from a section,
 * with the section's publication as the top link, and passes it to `add(Entry)`. `add(Entry)`
 * removes any cached entry with the same self IRI and sends the rest as the new base list. It does
 * this because entries are compared by IRI rather than by encoded map equality.
 */
package com.drasatia.studio.core.usage;

import com.drasatia.abdera.AbderaUtils;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.abdera.Abdera;
import org.apache.abdera.i18n.iri.IRI;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Link;
import org.apache.commons.lang.StringUtils;

public class RecentlyUsedSections extends AbstractRecentlyUsedItems<Entry> {
    private static final String TITLE = "title";
    private static final String URI = "uri";

    private static final String TOP_TITLE = "top_title";
    private static final String TOP_URI = "top_uri";

    public RecentlyUsedSections(ContentStudio pContentStudio) {
        super("section", 10, pContentStudio);
    }

    @Override
    protected Object encode(Entry pItem) {
        Map<String, Object> map = new HashMap<String, Object>();

        // The title is stored even when null; `decode` then leaves the title unset.
        map.put(TITLE, pItem.getTitle());

        IRI selfIRI = pItem.getSelfLinkResolvedHref();
        if (selfIRI != null) {
            map.put(URI, selfIRI.toString());
        }

        // The top-relation link holds the section's publication, as added by `add(Content)`.
        Link topLink = pItem.getLink("http://www.vizrt.com/types/relation/top");
        if (topLink != null) {
            map.put(TOP_TITLE, topLink.getTitle());

            IRI topIRI = topLink.getHref();
            if (topIRI != null) {
                map.put(TOP_URI, topIRI.toString());
            }
        }

        return map;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Entry decode(Object pObject) {
        // Anything other than a map, including null, decodes to null.
        if (!(pObject instanceof Map)) {
            return null;
        }

        Map<String, Object> map = (Map<String, Object>) pObject;

        String title = (String) map.get(TITLE);
        String uri = (String) map.get(URI);
        String topTitle = (String) map.get(TOP_TITLE);
        String topURI = (String) map.get(TOP_URI);

        Entry entry = Abdera.getInstance().newEntry();
        if (title != null) {
            entry.setTitle(title);
        }
        if (uri != null) {
            // The self URI becomes both the id and a self link, so decoded entries still answer
            // `getSelfLinkResolvedHref` for the filter in `add`.
            entry.setId(uri);
            entry.addLink(uri, Link.REL_SELF);
        }
        if (topURI != null) {
            Link topLink = entry.addLink(topURI, "http://www.vizrt.com/types/relation/top");
            if (topTitle != null) {
                topLink.setTitle(topTitle);
            }
        }
        return entry;
    }

    @Override
    public void add(final Entry pItem) {
        // An entry without a resolvable self link is ignored, because it could not be matched for
        // duplicate removal.
        final IRI newItemIRI = pItem.getSelfLinkResolvedHref();
        if (newItemIRI == null) {
            return;
        }
        // The filter also drops null entries and entries without a self IRI. The result is a live
        // view, which the task copies in its constructor.
        Collection<Entry> values = Collections2.filter(getValue(), new Predicate<Entry>() {
            @Override
            public boolean apply(Entry pEntry) {
                if (pEntry == null) {
                    return false;
                }
                IRI iri = pEntry.getSelfLinkResolvedHref();
                return iri != null && !iri.equals(newItemIRI);
            }
        });

        StudioTask<List<Entry>, Void> task = new UpdateRecentlyUsedItemsTask<Entry>(
                this, mContentStudio.getRoamingProfile(), values, pItem);
        task.execute(mContentStudio.getSecondaryTaskService());
    }

    /**
     * Returns silently when the section has no content URI, a blank display name or no publication
     * link.
     */
    public void add(Content pSection) {
        URI sectionURI = mContentStudio.getContentService().getContentURI(pSection);
        if (sectionURI == null) {
            return;
        }

        String title = (String) pSection.getProperty(ContentDescriptorArchetypes.DISPLAY_NAME);
        if (StringUtils.isBlank(title)) {
            return;
        }

        com.drasatia.domain.Link publication = (com.drasatia.domain.Link) pSection
                .getProperty(ContentDescriptorArchetypes.PUBLICATION);
        if (publication == null) {
            return;
        }

        Entry entry = AbderaUtils.createEntry(sectionURI.toString(), Link.REL_SELF, title);
        // The publication link is converted to the top relation so that `encode` stores its title
        // and URI.
        entry.addLink(AbderaUtils.convertLink(publication, "http://www.vizrt.com/types/relation/top"));

        add(entry);
    }
}
