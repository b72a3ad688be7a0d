package com.drasatia.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A property whose value is chosen among options. The options live on this non-generic class, so
 * that the raw {@link SingleSelectionPropertyDescriptor} still yields typed options.
 */
public abstract class SelectionPropertyDescriptor extends PropertyDescriptor {

    private final List<EnumerationOption> mOptions;

    protected SelectionPropertyDescriptor(String pName, Class<?> pType, List<EnumerationOption> pOptions) {
        super(pName, pType);
        // Options keep their given order and are read-only; a null option list throws here.
        mOptions = Collections.unmodifiableList(new ArrayList<EnumerationOption>(pOptions));
    }

    public List<EnumerationOption> getOptions() {
        return mOptions;
    }
}
