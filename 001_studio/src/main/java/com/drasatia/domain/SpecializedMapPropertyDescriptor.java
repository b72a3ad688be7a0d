package com.drasatia.domain;

import java.util.Collections;

/**
 * A map property with free keys whose values are all described by one value descriptor.
 */
public class SpecializedMapPropertyDescriptor extends MapPropertyDescriptor {

    private final PropertyDescriptor mValueDescriptor;

    public SpecializedMapPropertyDescriptor(String pName, PropertyDescriptor pValueDescriptor) {
        // No children, no label and never read-only; the keys are free and each value follows the
        // value descriptor.
        super(pName, null, Collections.<PropertyDescriptor>emptyList(), false);
        mValueDescriptor = pValueDescriptor;
    }

    public PropertyDescriptor getValueDescriptor() {
        return mValueDescriptor;
    }
}
