package com.drasatia.domain;

import java.util.List;

/**
 * A property whose value is one of its options.
 *
 * @param <T> the type of the option values.
 */
public class SingleSelectionPropertyDescriptor<T> extends SelectionPropertyDescriptor {

    /**
     * Class<T> ties T to the value type kept by the descriptor.
     */
    public SingleSelectionPropertyDescriptor(String pName, Class<T> pType, List<EnumerationOption> pOptions) {
        super(pName, pType, pOptions);
    }
}
