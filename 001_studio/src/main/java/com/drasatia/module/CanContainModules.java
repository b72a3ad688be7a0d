package com.drasatia.module;

import java.net.URI;

/**
 * Something that carries modules: the namespaced extension elements of a content type model
 * (user interface hints and the like).
 */
public interface CanContainModules {

    /**
     * @return the first module with the given namespace and element name, or {@code null}.
     */
    Module getModule(URI pNamespace, String pElementName);
}
