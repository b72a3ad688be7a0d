/*
 * Collects the parts of a content descriptor through chained setters, each of which returns the
 * builder. toContentDescriptor hands them to the package-private ContentDescriptor constructor.
 * Values never set stay null, or false for allowing invalid properties.
 */
package com.drasatia.domain;

import com.drasatia.module.Module;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link ContentDescriptor}.
 */
public class ContentDescriptorBuilder {

    private final String mContentType;
    private URI mId;
    private String mLabel;
    private String mDescription;
    private Link mPublication;
    private final List<PropertyGroup> mPropertyGroups = new ArrayList<PropertyGroup>();
    /**
     * Only names are kept for the title and binary properties. ContentDescriptor resolves them on
     * each lookup and returns null when no group holds a property of that name.
     */
    private String mTitleDescriptor;
    private String mBinaryDescriptor;
    private ContentDescriptor mSummaryDescriptor;
    private final List<Module> mModules = new ArrayList<Module>();
    private boolean mAllowInvalidProperties;

    public ContentDescriptorBuilder(String pContentType) {
        mContentType = pContentType;
    }

    public ContentDescriptorBuilder setId(URI pId) {
        mId = pId;
        return this;
    }

    public ContentDescriptorBuilder setLabel(String pLabel) {
        mLabel = pLabel;
        return this;
    }

    public ContentDescriptorBuilder setDescription(String pDescription) {
        mDescription = pDescription;
        return this;
    }

    public ContentDescriptorBuilder setPublication(Link pPublication) {
        mPublication = pPublication;
        return this;
    }

    public ContentDescriptorBuilder addPropertyGroup(PropertyGroup pPropertyGroup) {
        // Groups keep the order they are added in, and that order fixes the order of the built
        // descriptor's properties.
        mPropertyGroups.add(pPropertyGroup);
        return this;
    }

    /**
     * @param pName the name of the title property.
     */
    public ContentDescriptorBuilder setTitleDescriptor(String pName) {
        mTitleDescriptor = pName;
        return this;
    }

    /**
     * @param pName the name of the property that holds the binary (a {@link Link}).
     */
    public ContentDescriptorBuilder setBinaryDescriptor(String pName) {
        mBinaryDescriptor = pName;
        return this;
    }

    public ContentDescriptorBuilder setSummaryDescriptor(ContentDescriptor pSummaryDescriptor) {
        // The built descriptor makes this summary descriptor its own summary descriptor when it
        // has none yet. Building therefore changes the descriptor passed here.
        mSummaryDescriptor = pSummaryDescriptor;
        return this;
    }

    public ContentDescriptorBuilder addModule(Module pModule) {
        mModules.add(pModule);
        return this;
    }

    public ContentDescriptorBuilder setAllowInvalidProperties(boolean pAllowInvalidProperties) {
        mAllowInvalidProperties = pAllowInvalidProperties;
        return this;
    }

    public ContentDescriptor toContentDescriptor() {
        // ContentDescriptor copies the group and module lists, so the builder can go on being
        // changed or reused without affecting descriptors already built.
        return new ContentDescriptor(mId, mContentType, mLabel, mDescription, mPublication, mPropertyGroups,
                                     mTitleDescriptor, mBinaryDescriptor, mSummaryDescriptor, mModules,
                                     mAllowInvalidProperties);
    }
}
