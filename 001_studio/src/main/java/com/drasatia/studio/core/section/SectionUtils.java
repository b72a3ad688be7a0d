package com.drasatia.studio.core.section;

import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptorArchetypes;

/**
 * Util class
 */
public final class SectionUtils {

    private SectionUtils() {

        // Don't instantiate
    }

    /**
     * Check if a section has children or not.
     *
     * @param pSection The section to check.
     * @return true if the section has children, false if not.
     */
    public static boolean hasChildren(Content pSection) {
        if (pSection == null) {
            return false;
        }
        // Relies on the CHILD_COUNT property rather than loaded tree nodes. A null section,
        // missing count or zero all mean no children.
        Integer childCount = (Integer) pSection.getProperty(ContentDescriptorArchetypes.CHILD_COUNT);
        return childCount != null && childCount > 0;
    }

}
