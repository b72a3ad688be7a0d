/*
 * A search result entry that adds a display byline built from the entry's byline and home section
 * name. It uses two resource templates: one for author and section together, and one for the
 * section alone.
 */
package com.drasatia.studio.core.search;

import com.drasatia.client.search.DefaultSyndEntryContentReference;
import com.sun.syndication.feed.synd.SyndEntry;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class DefaultSearchResultEntryModel extends DefaultSyndEntryContentReference {
    private static final String AUTHOR_SECTION_TEMPLATE =
            "com.drasatia.studio.core.search.DetailsCellRenderer.authorSectionTemplate";
    private static final String SECTION_TEMPLATE =
            "com.drasatia.studio.core.search.DetailsCellRenderer.sectionTemplate";
    /**
     * Read once when the class first loads, so the application must already be running at that
     * point.
     */
    private static final ResourceMap mResourceMap =
            Application.getInstance().getContext().getResourceMap();

    public DefaultSearchResultEntryModel(SyndEntry pEntry) {
        super(pEntry);
    }

    /**
     * Both values non-blank gives the author-section template. A section only gives the section
     * template. Anything else gives an empty string. For example, byline "Ann" with a blank
     * section returns "".
     */
    public String getFormattedByLine() {
        String authorText = "";
        String homeSection = getHomeSectionName();
        String byline = super.getByline();
        if (StringUtils.isNotBlank(byline) && StringUtils.isNotBlank(homeSection)) {
            authorText = mResourceMap.getString(AUTHOR_SECTION_TEMPLATE, byline, homeSection);
        } else if (StringUtils.isNotBlank(homeSection)) {
            authorText = mResourceMap.getString(SECTION_TEMPLATE, homeSection);
        }
        return authorText;
    }
}
