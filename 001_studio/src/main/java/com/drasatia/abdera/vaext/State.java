package com.drasatia.abdera.vaext;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.namespace.QName;

import org.apache.abdera.factory.Factory;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.ElementWrapper;

/**
 * A {@code <vaext:state href="state URI">name</vaext:state>}: the workflow state of a content
 * item. A state to be saved holds the name of the chosen action and no URI.
 */
public class State extends ElementWrapper {

    public State(Element pInternal) {
        super(pInternal);
    }

    /**
     * Package-private, so new states come from VizAtomExtensionFactory.newState.
     */
    State(Factory pFactory, QName pQName) {
        super(pFactory, pQName);
    }

    /**
     * @return the URI of the state document, or {@code null} if the state has none.
     */
    public URI getStateURI() throws URISyntaxException {
        String href = getAttributeValue("href");
        // Surrounding whitespace is trimmed first; text that is still not a valid URI throws
        // URISyntaxException.
        return href == null ? null : new URI(href.trim());
    }
}
