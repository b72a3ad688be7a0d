package com.drasatia.abdera.vdf;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.abdera.factory.Factory;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.ExtensibleElementWrapper;

/**
 * A VDF {@code <vdf:payload>}: the fields of a content item (or of a nested structure), and at the
 * root the URI of the content type's model.
 */
public class Payload extends ExtensibleElementWrapper {

    public Payload(Element pInternal) {
        super(pInternal);
    }

    Payload(Factory pFactory, QName pQName) {
        super(pFactory, pQName);
    }

    /**
     * @return the URI of the model, or {@code null} for a payload without one.
     */
    public URI getModel() {
        String model = getAttributeValue("model");
        // URI.create throws IllegalArgumentException when the model attribute is not a valid URI.
        return model == null ? null : URI.create(model);
    }

    public void add(Field pField) {
        addExtension(pField);
    }

    public List<Field> getFields() {
        return getExtensions(VDFExtensionFactory.FIELD);
    }

    /**
     * @return the fields by name, in document order.
     */
    public Map<String, Field> getFieldsAsMap() {
        Map<String, Field> fields = new LinkedHashMap<String, Field>();
        for (Field field : getFields()) {
            // A later field with the same name replaces the earlier one but keeps the earlier
            // position. A field without a name goes under the null key.
            fields.put(field.getName(), field);
        }
        return fields;
    }
}
