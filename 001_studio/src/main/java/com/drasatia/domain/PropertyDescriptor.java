/*
 * Describes one property of a content type. Only the name and value type are fixed at
 * construction; label, description, MIME type, default value and read-only flag are set
 * afterwards. Constraints and modules pile up through the add methods, isValid checks the value
 * against the constraints in the order they were added, and module lookups delegate to ModuleUtil.
 * Equality and hash code come from the name alone.
 */
package com.drasatia.domain;

import com.drasatia.module.CanContainModules;
import com.drasatia.module.Module;
import com.drasatia.module.ModuleUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes one property of a content type: its name, value type, label, MIME type, default
 * value, constraints and modules. Property descriptors are equal when their names are.
 */
public class PropertyDescriptor implements CanContainModules {

    private final String mName;
    private final Class<?> mType;
    private String mLabel;
    private String mDescription;
    private String mMimetype;
    private Object mDefaultValue;
    private boolean mReadOnly;
    /**
     * Both lists keep insertion order, and their getters return these live lists, so anything
     * added through them also takes part in isValid and module lookups.
     */
    private final List<Constraint> mConstraints = new ArrayList<Constraint>();
    private final List<Module> mModules = new ArrayList<Module>();

    public PropertyDescriptor(String pName, Class<?> pType) {
        mName = pName;
        mType = pType;
        // The label starts as the name until setLabel replaces it.
        mLabel = pName;
    }

    public String getName() {
        return mName;
    }

    public Class<?> getType() {
        return mType;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String pLabel) {
        mLabel = pLabel;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String pDescription) {
        mDescription = pDescription;
    }

    public String getMimetype() {
        return mMimetype;
    }

    public void setMimetype(String pMimetype) {
        mMimetype = pMimetype;
    }

    public Object getDefaultValue() {
        return mDefaultValue;
    }

    public void setDefaultValue(Object pDefaultValue) {
        mDefaultValue = pDefaultValue;
    }

    public boolean isReadOnly() {
        return mReadOnly;
    }

    public void setReadOnly(boolean pReadOnly) {
        mReadOnly = pReadOnly;
    }

    public List<Constraint> getConstraints() {
        return mConstraints;
    }

    public void addConstraint(Constraint pConstraint) {
        mConstraints.add(pConstraint);
    }

    /**
     * @return whether the value satisfies every constraint of the property.
     */
    public boolean isValid(Object pValue) {
        // Stops at the first failing constraint; with no constraints any value, null included, is
        // valid. Subclasses such as the schedule descriptor add their own checks and then call
        // this method.
        for (Constraint constraint : mConstraints) {
            if (!constraint.isValid(pValue)) {
                return false;
            }
        }
        return true;
    }

    public void addModule(Module pModule) {
        mModules.add(pModule);
    }

    public List<Module> getModules() {
        return mModules;
    }

    public List<Module> getModules(URI pNamespace) {
        // Same as the two-argument lookup, given a null element name.
        return ModuleUtil.getModules(mModules, pNamespace, null);
    }

    public List<Module> getModules(URI pNamespace, String pElementName) {
        return ModuleUtil.getModules(mModules, pNamespace, pElementName);
    }

    public Module getModule(URI pNamespace, String pElementName) {
        return ModuleUtil.getModule(mModules, pNamespace, pElementName);
    }

    /**
     * @return the first module with that name whose attribute has the given value.
     */
    public Module getModule(URI pNamespace, String pElementName, String pAttribute, String pValue) {
        return ModuleUtil.getModule(mModules, pNamespace, pElementName, pAttribute, pValue);
    }

    @Override
    public boolean equals(Object pOther) {
        // Two descriptors with the same name but different types or labels are equal; a null name
        // makes equals and hashCode throw NullPointerException.
        return pOther instanceof PropertyDescriptor && mName.equals(((PropertyDescriptor) pOther).mName);
    }

    @Override
    public int hashCode() {
        return mName.hashCode();
    }

    @Override
    public String toString() {
        // A String property named title prints as "title (java.lang.String)".
        return mName + " (" + mType.getName() + ")";
    }
}
