package com.drasatia.domain;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Describes the workflow state of a content type: its value is a state resource, and the
 * descriptor lists the URIs of the states the type may take. (The legacy state is a
 * {@link SingleSelectionPropertyDescriptor} of state names instead.)
 */
public class StatePropertyDescriptor extends PropertyDescriptor {

    private final List<URI> mStateURIs;

    public StatePropertyDescriptor(String pName, Class<?> pType, List<URI> pStateURIs) {
        super(pName, pType);
        // The state URIs keep their order and are read-only; a null list throws here.
        mStateURIs = Collections.unmodifiableList(new ArrayList<URI>(pStateURIs));
    }

    public List<URI> getStateURIs() {
        return mStateURIs;
    }
}
