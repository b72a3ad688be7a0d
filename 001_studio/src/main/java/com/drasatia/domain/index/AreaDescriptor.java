package com.drasatia.domain.index;

import com.drasatia.domain.MapPropertyDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Describes an area of a group: the groups it may hold, the content types of the teasers it may
 * hold (none named: all), the options of the elements in it and its own named options.
 */
public class AreaDescriptor {

    /**
     * List teasers have no content descriptor of their own, so they are checked against this
     * content type.
     */
    private static final String LIST_CONTENT_TYPE = "com.drasatia.list";

    private final String mName;
    private final String mLabel;
    private final List<ElementDescriptor> mAllowedElements;
    private final List<String> mAllowedContentTypes;
    private final MapPropertyDescriptor mElementOptionDescriptor;
    private final Map<String, MapPropertyDescriptor> mOptionDescriptors;

    public AreaDescriptor(String pName, String pLabel, List<ElementDescriptor> pAllowedElements,
                          List<String> pAllowedContentTypes, MapPropertyDescriptor pElementOptionDescriptor,
                          Map<String, MapPropertyDescriptor> pOptionDescriptors) {
        mName = pName;
        mLabel = pLabel;
        // Both lists are copied, so later changes to the caller's lists don't show here.
        mAllowedElements = Collections.unmodifiableList(new ArrayList<ElementDescriptor>(pAllowedElements));
        mAllowedContentTypes = Collections.unmodifiableList(new ArrayList<String>(pAllowedContentTypes));
        mElementOptionDescriptor = pElementOptionDescriptor;
        // Unlike the lists, the option map is kept as it was given.
        mOptionDescriptors = pOptionDescriptors;
    }

    public String getName() {
        return mName;
    }

    public String getLabel() {
        return mLabel;
    }

    public List<ElementDescriptor> getAllowedElements() {
        return mAllowedElements;
    }

    public List<String> getAllowedContentTypes() {
        return mAllowedContentTypes;
    }

    /**
     * @return the descriptor of the options an element gets in this area.
     */
    public MapPropertyDescriptor getOptionPropertyDescriptor() {
        return mElementOptionDescriptor;
    }

    /**
     * @return the descriptor of the area's own option of that name.
     */
    public MapPropertyDescriptor getOptionPropertyDescriptor(String pName) {
        // Returns null when the area has no option of that name.
        return mOptionDescriptors.get(pName);
    }

    /**
     * A group may be placed here when its layout is allowed; a teaser or a list teaser when its
     * content type is.
     */
    public boolean canContain(Element pElement) {
        if (pElement instanceof Group) {
            // Content types don't apply to groups. A group matches by descriptor equality, which
            // means by layout name. An empty allowed list admits no group.
            return mAllowedElements.contains(pElement.getDescriptor());
        }
        // Any element that is neither a group nor a teaser is treated as a list teaser.
        String contentType = pElement instanceof Teaser
                             ? ((Teaser) pElement).getDescriptor().getContentType()
                             : LIST_CONTENT_TYPE;
        // An empty list of content types admits every content type.
        return mAllowedContentTypes.isEmpty() || mAllowedContentTypes.contains(contentType);
    }
}
