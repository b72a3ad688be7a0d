package com.drasatia.domain;

import java.util.List;

/**
 * Describes a list-valued property; the element descriptor describes each item.
 */
public class ListPropertyDescriptor extends PropertyDescriptor {

    private final PropertyDescriptor mElementDescriptor;

    public ListPropertyDescriptor(String pName, PropertyDescriptor pElementDescriptor) {
        // The value type is the raw List; the element descriptor tells what each item is.
        super(pName, List.class);
        mElementDescriptor = pElementDescriptor;
    }

    public PropertyDescriptor getElementDescriptor() {
        return mElementDescriptor;
    }
}
