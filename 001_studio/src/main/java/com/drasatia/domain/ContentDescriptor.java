package com.drasatia.domain;

import com.drasatia.domain.index.ElementDescriptor;
import com.drasatia.module.CanContainModules;
import com.drasatia.module.Module;
import com.drasatia.module.ModuleUtil;
import com.google.common.base.Function;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A content type: a named, ordered set of property descriptors in groups, with the designation of
 * its title and binary properties, its summary descriptor, its publication and its modules.
 * Iterating a content descriptor yields its property descriptors.
 */
public class ContentDescriptor implements CanContainModules, Iterable<PropertyDescriptor>, ElementDescriptor {

    /** Whether a saved content item still fits the descriptor of the edited one. */
    public enum Compatibility {
        COMPATIBLE, INCOMPATIBLE
    }

    /**
     * For Guava transforms that turn descriptors into their content type names.
     */
    public static final Function<ContentDescriptor, String> CONTENT_TYPE = new Function<ContentDescriptor, String>() {
        public String apply(ContentDescriptor pDescriptor) {
            return pDescriptor.getContentType();
        }
    };

    private final URI mId;
    private final String mContentType;
    private final String mLabel;
    private final String mDescription;
    private final Link mPublication;
    private final List<PropertyGroup> mPropertyGroups;
    private final String mTitleProperty;
    private final String mBinaryProperty;
    /**
     * Not final because a summary descriptor is pointed at itself after construction.
     */
    private ContentDescriptor mSummaryDescriptor;
    private final List<Module> mModules;
    private final boolean mAllowInvalidProperties;

    ContentDescriptor(URI pId, String pContentType, String pLabel, String pDescription, Link pPublication,
                      List<PropertyGroup> pPropertyGroups, String pTitleProperty, String pBinaryProperty,
                      ContentDescriptor pSummaryDescriptor, List<Module> pModules, boolean pAllowInvalidProperties) {
        mId = pId;
        mContentType = pContentType;
        mLabel = pLabel;
        mDescription = pDescription;
        mPublication = pPublication;
        // Groups and modules are copied into unmodifiable lists, so later changes to the caller's
        // lists don't show here. The group objects themselves are shared.
        mPropertyGroups = Collections.unmodifiableList(new ArrayList<PropertyGroup>(pPropertyGroups));
        mTitleProperty = pTitleProperty;
        mBinaryProperty = pBinaryProperty;
        mSummaryDescriptor = pSummaryDescriptor;
        // A summary descriptor without a summary of its own is made its own summary, so
        // summarizing a summary keeps the same type. The descriptor passed in is changed in place;
        // a summary it already has is kept.
        if (pSummaryDescriptor != null && pSummaryDescriptor.mSummaryDescriptor == null) {
            pSummaryDescriptor.mSummaryDescriptor = pSummaryDescriptor;
        }
        mModules = Collections.unmodifiableList(new ArrayList<Module>(pModules));
        mAllowInvalidProperties = pAllowInvalidProperties;
    }

    /**
     * @return whether the property holds a list of content summaries (relations).
     */
    public static boolean isContentSummaryList(PropertyDescriptor pPropertyDescriptor) {
        // Only an element type of exactly ContentSummary counts; the check uses == and not
        // isAssignableFrom.
        return pPropertyDescriptor instanceof ListPropertyDescriptor
               && ((ListPropertyDescriptor) pPropertyDescriptor).getElementDescriptor().getType() == ContentSummary.class;
    }

    /**
     * @return the URI of the model document that defines this content type.
     */
    public URI getId() {
        return mId;
    }

    public String getContentType() {
        return mContentType;
    }

    /**
     * @return the content type name.
     */
    public String getName() {
        return mContentType;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getDescription() {
        return mDescription;
    }

    public Link getPublication() {
        return mPublication;
    }

    public List<PropertyGroup> getPropertyGroups() {
        return mPropertyGroups;
    }

    public PropertyGroup getPropertyGroup(String pName) {
        for (PropertyGroup group : mPropertyGroups) {
            if (group.getName().equals(pName)) {
                return group;
            }
        }
        return null;
    }

    /**
     * @return the property descriptors of all groups, in order.
     */
    public List<PropertyDescriptor> getPropertyDescriptors() {
        // A new list is built on every call. Lookups by name and iteration therefore scan every
        // group each time.
        List<PropertyDescriptor> result = new ArrayList<PropertyDescriptor>();
        for (PropertyGroup group : mPropertyGroups) {
            result.addAll(group.getPropertyDescriptors());
        }
        return result;
    }

    public Iterator<PropertyDescriptor> iterator() {
        // Wrapped so that callers can't remove descriptors through the iterator.
        return Collections.unmodifiableList(getPropertyDescriptors()).iterator();
    }

    /**
     * The first match in group order wins if a name repeats; null when no property has the name.
     */
    public PropertyDescriptor getPropertyDescriptor(String pName) {
        for (PropertyDescriptor descriptor : this) {
            if (descriptor.getName().equals(pName)) {
                return descriptor;
            }
        }
        return null;
    }

    public boolean hasProperty(String pName) {
        return getPropertyDescriptor(pName) != null;
    }

    /**
     * Tells whether the content type has the property of that name and of the same kind: a state
     * archetype matches only a state of its own kind (legacy state name or workflow state).
     */
    public boolean hasProperty(PropertyDescriptor pPropertyDescriptor) {
        // isInstance requires the found descriptor to be of the archetype's class or a subclass of
        // it. A plain PropertyDescriptor archetype therefore matches any property of that name.
        if (pPropertyDescriptor == null) {
            return false;
        }
        PropertyDescriptor descriptor = getPropertyDescriptor(pPropertyDescriptor.getName());
        return descriptor != null && pPropertyDescriptor.getClass().isInstance(descriptor);
    }

    public PropertyDescriptor getTitleProperty() {
        // Null when no title name was set or no property has that name.
        return getPropertyDescriptor(mTitleProperty);
    }

    public PropertyDescriptor getBinaryProperty() {
        return getPropertyDescriptor(mBinaryProperty);
    }

    /**
     * @return the descriptor of the summaries of this type, or {@code null}; a summary descriptor
     *         is its own summary descriptor.
     */
    public ContentDescriptor getSummaryDescriptor() {
        return mSummaryDescriptor;
    }

    /**
     * @return whether content of this type may be saved with invalid properties.
     */
    public boolean isAllowInvalidProperties() {
        return mAllowInvalidProperties;
    }

    public List<Module> getModules() {
        return mModules;
    }

    public List<Module> getModules(URI pNamespace, String pElementName) {
        return ModuleUtil.getModules(mModules, pNamespace, pElementName);
    }

    public Module getModule(URI pNamespace, String pElementName) {
        return ModuleUtil.getModule(mModules, pNamespace, pElementName);
    }

    /**
     * A content item of the other type fits an editor of this type when both have the same
     * content type and the same properties of the same value types.
     */
    public Compatibility checkCompatibility(ContentDescriptor pOther) {
        // Compatible means the same type name, the same number of properties, and each of ours
        // found by name in theirs with an equal getType. List element descriptors are not compared
        // here.
        if (!mContentType.equals(pOther.mContentType)) {
            return Compatibility.INCOMPATIBLE;
        }
        List<PropertyDescriptor> ours = getPropertyDescriptors();
        List<PropertyDescriptor> theirs = pOther.getPropertyDescriptors();
        // With equal counts and every name of ours found in theirs, theirs has no extra property,
        // provided names are unique.
        if (ours.size() != theirs.size()) {
            return Compatibility.INCOMPATIBLE;
        }
        for (PropertyDescriptor descriptor : ours) {
            PropertyDescriptor other = pOther.getPropertyDescriptor(descriptor.getName());
            if (other == null || !other.getType().equals(descriptor.getType())) {
                return Compatibility.INCOMPATIBLE;
            }
        }
        return Compatibility.COMPATIBLE;
    }

    @Override
    public String toString() {
        return mContentType + " " + mId;
    }
}
