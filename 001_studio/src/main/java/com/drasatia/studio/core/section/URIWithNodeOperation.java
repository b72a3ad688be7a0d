/*
 * Pairs a URI with a node operation in final fields; the constructor rejects a null URI or a null
 * operation through Validate, which throws IllegalArgumentException.
 */
package com.drasatia.studio.core.section;

import java.net.URI;

import org.apache.commons.lang.Validate;

public class URIWithNodeOperation {
    private final URI mURI;
    private final NodeOperation mNodeOperation;

    public URIWithNodeOperation(URI pURI, NodeOperation pNodeOperation) {
        Validate.notNull(pURI, "URI should not be null");
        Validate.notNull(pNodeOperation, "Node operation should not be null");
        mURI = pURI;
        mNodeOperation = pNodeOperation;
    }

    public URI getURI() {
        return mURI;
    }


    public NodeOperation getNodeOperation() {
        return mNodeOperation;
    }

}
