package com.drasatia.domain.representation;

import com.drasatia.module.CanContainModules;
import com.drasatia.module.Module;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the image representations a field defines in its {@code representations} module:
 *
 * <pre>
 * &lt;r:representations xmlns:r="http://xmlns.drasatia.com/2009/representations"&gt;
 *   &lt;r:representation name="wide" label="Wide" description="16:9"&gt;
 *     &lt;r:output width="800" height="450"/&gt;
 *     &lt;r:representation name="wide-small"&gt;...&lt;/r:representation&gt;
 *   &lt;/r:representation&gt;
 * &lt;/r:representations&gt;
 * </pre>
 *
 * Each child element of a representation other than a nested representation becomes an entry of
 * its model, holding the element's attributes (whole numbers as integers). Nested representations
 * derive from the one around them and are not read; the others are the top-level ones.
 */
public class RepresentationDefinitionReader {

    public static final URI REPRESENTATIONS_NAMESPACE = URI.create("http://xmlns.drasatia.com/2009/representations");

    private static final String REPRESENTATION = "representation";

    public Definitions getRepresentationDefinitions(CanContainModules pModules) {
        Definitions definitions = new Definitions();
        // When the module is missing, the result is empty, never null.
        Module representations = pModules.getModule(REPRESENTATIONS_NAMESPACE, "representations");
        if (representations != null) {
            read(representations, definitions);
        }
        return definitions;
    }

    private void read(Module pParent, Definitions pDefinitions) {
        // Only direct children of the representations module are read. Nested representations sit
        // inside a representation and are never visited.
        for (Module module : pParent.getModules()) {
            // Both the namespace and the element name must match; all other children are skipped.
            if (REPRESENTATIONS_NAMESPACE.equals(module.getURI()) && REPRESENTATION.equals(module.getElementName())) {
                Map<String, Object> model = new LinkedHashMap<String, Object>();
                for (Module child : module.getModules()) {
                    // Children are filtered by element name alone, so a child named representation
                    // is skipped whatever its namespace.
                    if (!REPRESENTATION.equals(child.getElementName())) {
                        // When a child element name repeats, the later child's attributes replace
                        // the earlier ones. The entry keeps the place of the first child.
                        model.put(child.getElementName(), toJSON(child.getAttributes()));
                    }
                }
                Map<String, String> attributes = module.getAttributes();
                // A missing attribute gives a null name, label or description.
                Definition definition = new Definition(attributes.get("name"), attributes.get("label"),
                                                       attributes.get("description"), model);
                pDefinitions.mTopLevel.add(definition);
            }
        }
    }

    private static Map<String, Object> toJSON(Map<String, String> pAttributes) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, String> attribute : pAttributes.entrySet()) {
            String value = attribute.getValue();
            // Only the whole value is tested. "800" becomes 800 and "-3" becomes -3, but "1.5" and
            // "+2" stay strings. A value outside the int range, such as "3000000000", makes
            // Integer.valueOf throw.
            result.put(attribute.getKey(), value.matches("-?\\d+") ? (Object) Integer.valueOf(value) : value);
        }
        return result;
    }

    /**
     * The representations read, in document order.
     */
    public static class Definitions {

        /**
         * The reader fills this list directly.
         */
        private final List<Definition> mTopLevel = new ArrayList<Definition>();

        public List<Definition> onlyTopLevelRepresentations() {
            // A read-only view over the list the reader filled.
            return Collections.unmodifiableList(mTopLevel);
        }
    }
}
