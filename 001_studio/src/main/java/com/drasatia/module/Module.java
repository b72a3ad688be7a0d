package com.drasatia.module;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A module: one namespaced extension element of a content type model, with its attributes, its
 * text content and its child elements (which are modules too).
 */
public class Module implements CanContainModules {

    /** The namespace of the user interface hints. */
    public static final URI UI_MODULE_NAMESPACE = URI.create("http://xmlns.drasatia.com/2008/interface-hints");

    private final URI mURI;
    private final String mElementName;
    private final Map<String, String> mAttributes;
    private final String mContent;
    private final List<Module> mModules;

    public Module(URI pURI, String pElementName, Map<String, String> pAttributes, String pContent, List<Module> pModules) {
        mURI = pURI;
        mElementName = pElementName;
        // Attributes and children are copied into unmodifiable collections, so later changes to
        // the caller's map or list do not reach the module. The LinkedHashMap keeps the attribute
        // order. A null gives an empty collection.
        mAttributes = pAttributes == null
                      ? Collections.<String, String>emptyMap()
                      : Collections.unmodifiableMap(new LinkedHashMap<String, String>(pAttributes));
        // The namespace, name and content are kept as given and may be null.
        mContent = pContent;
        mModules = pModules == null
                   ? Collections.<Module>emptyList()
                   : Collections.unmodifiableList(new ArrayList<Module>(pModules));
    }

    /**
     * @return the namespace of the element.
     */
    public URI getURI() {
        return mURI;
    }

    public String getElementName() {
        return mElementName;
    }

    public Map<String, String> getAttributes() {
        return mAttributes;
    }

    /**
     * @return the text content of the element.
     */
    public String getContent() {
        return mContent;
    }

    /**
     * @return the child elements.
     */
    public List<Module> getModules() {
        return mModules;
    }

    /**
     * Only direct children are searched, not their descendants.
     */
    public Module getModule(URI pNamespace, String pElementName) {
        return ModuleUtil.getModule(mModules, pNamespace, pElementName);
    }

    @Override
    public String toString() {
        // For example "{namespace}name{style=radio}".
        return "{" + mURI + "}" + mElementName + mAttributes;
    }
}
