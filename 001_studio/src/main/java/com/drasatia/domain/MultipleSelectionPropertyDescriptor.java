package com.drasatia.domain;

import java.util.List;

/**
 * A property whose value is a list of some of its options.
 */
public class MultipleSelectionPropertyDescriptor extends SelectionPropertyDescriptor {

    public MultipleSelectionPropertyDescriptor(String pName, List<EnumerationOption> pOptions) {
        super(pName, List.class, pOptions);
    }

    @Override
    public List<?> getDefaultValue() {
        // A null default comes back as null; a default that is not a List throws
        // ClassCastException.
        return (List<?>) super.getDefaultValue();
    }
}
