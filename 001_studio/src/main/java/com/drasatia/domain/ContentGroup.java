/*
 * Holds the name, label, description, content type names, publication and modules of a
 * content-type group. Copies of both lists are made unmodifiable at construction. Modules are
 * looked up by namespace and element name through ModuleUtil.
 */
package com.drasatia.domain;

import com.drasatia.module.Module;
import com.drasatia.module.ModuleUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A named group of content types of a publication, as the new-content menu and the search offer
 * them. Groups are equal when their names and content types are.
 */
public class ContentGroup {

    private final String mName;
    private final String mLabel;
    private final String mDescription;
    private final Collection<String> mContentTypes;
    private final Link mPublication;
    private final List<Module> mModules;

    public ContentGroup(String pName, String pLabel, String pDescription, Collection<String> pContentTypes) {
        // A group made this way has no publication and no modules.
        this(pName, pLabel, pDescription, pContentTypes, null, Collections.<Module>emptyList());
    }

    public ContentGroup(String pName, String pLabel, String pDescription, Collection<String> pContentTypes,
                        Link pPublication, List<Module> pModules) {
        mName = pName;
        mLabel = pLabel;
        mDescription = pDescription;
        // Stored as a List although typed as a Collection, so the order of content types counts in
        // equals.
        mContentTypes = Collections.unmodifiableList(new ArrayList<String>(pContentTypes));
        mPublication = pPublication;
        mModules = Collections.unmodifiableList(new ArrayList<Module>(pModules));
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

    public Collection<String> getContentTypes() {
        return mContentTypes;
    }

    public Link getPublication() {
        return mPublication;
    }

    public List<Module> getModules(URI pNamespace, String pElementName) {
        return ModuleUtil.getModules(mModules, pNamespace, pElementName);
    }

    @Override
    public boolean equals(Object pOther) {
        // Label, description, publication and modules don't count. Content types are compared as
        // lists, so ["a", "b"] and ["b", "a"] make unequal groups, and a null name equals only a
        // null name.
        return pOther instanceof ContentGroup && Objects.equals(mName, ((ContentGroup) pOther).mName)
               && mContentTypes.equals(((ContentGroup) pOther).mContentTypes);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal groups hash alike.
        return Objects.hash(mName, mContentTypes);
    }
}
