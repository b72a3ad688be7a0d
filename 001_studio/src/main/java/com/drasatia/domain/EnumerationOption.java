/*
 * Holds one choice of a selection property: the value it stores, the label and description it
 * shows, and the modules attached to it. All fields are set once in the constructor; module
 * lookups delegate to ModuleUtil over this option's own list.
 */
package com.drasatia.domain;

import com.drasatia.module.Module;
import com.drasatia.module.ModuleUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One option of a selection property: its value, label, description and modules.
 */
public class EnumerationOption {

    private final Object mValue;
    private final String mLabel;
    private final String mDescription;
    private final List<Module> mModules;

    public EnumerationOption(Object pValue, String pLabel, String pDescription, List<Module> pModules) {
        mValue = pValue;
        mLabel = pLabel;
        mDescription = pDescription;
        // The caller's list is copied, so later changes to it do not reach this option; a null
        // list becomes the shared empty list.
        mModules = pModules == null ? Collections.<Module>emptyList() : new ArrayList<Module>(pModules);
    }

    public Object getValue() {
        return mValue;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getDescription() {
        return mDescription;
    }

    public List<Module> getModules() {
        return mModules;
    }

    public Module getModule(URI pNamespace, String pElementName) {
        return ModuleUtil.getModule(mModules, pNamespace, pElementName);
    }

    @Override
    public String toString() {
        // Prints as label=value, for example an option labelled Yes with value true gives
        // "Yes=true".
        return mLabel + "=" + mValue;
    }
}
