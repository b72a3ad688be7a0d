package com.drasatia.module;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Looks modules up by namespace, element name and attribute value.
 */
public class ModuleUtil {

    /** The namespace of the user interface hints. */
    public static final URI UI_MODULE_NAMESPACE = Module.UI_MODULE_NAMESPACE;

    private ModuleUtil() {
    }

    /**
     * @return the modules in the given namespace and, if a name is given, with that element name.
     */
    public static List<Module> getModules(List<Module> pModules, URI pNamespace, String pElementName) {
        // A new list, in the order of the input; a null element name matches any element of the
        // namespace.
        List<Module> result = new ArrayList<Module>();
        for (Module module : pModules) {
            if (module.getURI().equals(pNamespace)
                && (pElementName == null || pElementName.equals(module.getElementName()))) {
                result.add(module);
            }
        }
        return result;
    }

    /**
     * @return the first module in the given namespace, with that element name and, if an attribute
     *         name is given, with that attribute value; or {@code null}.
     */
    public static Module getModule(List<Module> pModules, URI pNamespace, String pElementName,
                                   String pAttribute, String pValue) {
        for (Module module : getModules(pModules, pNamespace, pElementName)) {
            // A null attribute name matches every module, and the value is then ignored. A module
            // without the attribute never matches a value.
            if (pAttribute == null || pValue.equals(module.getAttributes().get(pAttribute))) {
                return module;
            }
        }
        return null;
    }

    public static Module getModule(List<Module> pModules, URI pNamespace, String pElementName) {
        // The first module with that namespace and element name, whatever its attributes.
        return getModule(pModules, pNamespace, pElementName, null, null);
    }
}
