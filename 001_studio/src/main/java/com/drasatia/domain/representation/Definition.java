package com.drasatia.domain.representation;

import java.util.Collections;
import java.util.Map;

/**
 * The definition of an image representation (a named crop and output size of an image).
 */
public class Definition {

    private final String mName;
    private final String mLabel;
    private final String mDescription;
    private final Map<String, Object> mAsJSONMap;

    public Definition(String pName, String pLabel, String pDescription, Map<String, Object> pAsJSONMap) {
        mName = pName;
        mLabel = pLabel;
        mDescription = pDescription;
        // This is a read-only view, not a copy, so changes made through the caller's map still
        // show. Nested maps can still be changed.
        mAsJSONMap = Collections.unmodifiableMap(pAsJSONMap);
    }

    public String getName() {
        return mName;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * @return the representation model, e.g. {@code {"output": {"width": 800, "height": 450}}}.
     */
    public Map<String, Object> getAsJSONMap() {
        return mAsJSONMap;
    }
}
