package com.drasatia.abdera.vdf;

import java.net.URI;

import javax.xml.namespace.QName;

import org.apache.abdera.Abdera;
import org.apache.abdera.factory.Factory;
import org.apache.abdera.model.Element;
import org.apache.abdera.util.AbstractExtensionFactory;

/**
 * The Abdera extension factory of the VDF elements (namespace {@value #NS}): parsed payloads,
 * fields, values, lists, annotations and models become the typed elements of this package. It
 * is registered in {@code META-INF/services/org.apache.abdera.factory.ExtensionFactory}. The
 * static methods make new elements.
 */
public class VDFExtensionFactory extends AbstractExtensionFactory {

    public static final String NS = "http://www.vizrt.com/types";
    public static final String PREFIX = "vdf";

    static final QName PAYLOAD = new QName(NS, "payload", PREFIX);
    static final QName FIELD = new QName(NS, "field", PREFIX);
    static final QName VALUE = new QName(NS, "value", PREFIX);
    static final QName LIST = new QName(NS, "list", PREFIX);
    static final QName ANNOTATION = new QName(NS, "annotation", PREFIX);
    static final QName MODEL = new QName(NS, "model", PREFIX);
    /**
     * ORIGIN is not registered below, so parsed origins stay plain elements.
     */
    static final QName ORIGIN = new QName(NS, "origin", PREFIX);

    public VDFExtensionFactory() {
        // Only this namespace is handled, and every name registered below lies in it.
        super(NS);
        addImpl(PAYLOAD, Payload.class);
        addImpl(FIELD, Field.class);
        addImpl(VALUE, Value.class);
        addImpl(LIST, VList.class);
        addImpl(ANNOTATION, Annotation.class);
        addImpl(MODEL, Model.class);
    }

    /**
     * Every new element is made on the shared Abdera instance's factory.
     */
    static Factory getFactory() {
        return Abdera.getInstance().getFactory();
    }

    /**
     * @return a payload without a model (a nested payload, or a request of fields only).
     */
    public static Payload newPayload() {
        return new Payload(getFactory(), PAYLOAD);
    }

    public static Payload newPayload(URI pModel) {
        Payload payload = newPayload();
        // The model is stored as text; a null URI throws NullPointerException.
        payload.setAttributeValue("model", pModel.toString());
        return payload;
    }

    public static Field newField(String pName) {
        Field field = new Field(getFactory(), FIELD);
        field.setAttributeValue("name", pName);
        return field;
    }

    /**
     * @return a field holding the text as its value.
     */
    public static Field newField(String pName, String pValue) {
        Field field = newField(pName);
        // The value is added as a child, so getValue returns it.
        field.addExtension(newValue(pValue));
        return field;
    }

    public static Field newField(String pName, VList pList) {
        Field field = newField(pName);
        field.setList(pList);
        return field;
    }

    public static VList newList() {
        return new VList(getFactory(), LIST);
    }

    /**
     * @return a value holding the text, or an empty value.
     */
    public static Value newValue(String pText) {
        Value value = new Value(getFactory(), VALUE);
        // With null text the value stays an empty element.
        if (pText != null) {
            value.setText(pText);
        }
        return value;
    }

    public static Model newModel() {
        return new Model(getFactory(), MODEL);
    }

    /**
     * @return the origin of a field: the resource its value stands for.
     */
    public static Element newOrigin(URI pHref) {
        Element origin = getFactory().newElement(ORIGIN);
        // The href is stored as text; a null URI throws NullPointerException.
        origin.setAttributeValue("href", pHref.toString());
        return origin;
    }
}
