package com.drasatia.abdera.vdf;

import java.util.Locale;

import org.apache.abdera.model.Element;
import org.apache.abdera.model.ElementWrapper;

/**
 * A VDF {@code <vdf:annotation visibility="hidden|visible|visible-if-changed"
 * content-editable="true|false" tip="..." error="..."/>}: what an update service says about a
 * field.
 */
public class Annotation extends ElementWrapper {

    public Annotation(Element pInternal) {
        super(pInternal);
    }

    /**
     * @return the visibility, or {@code null} when the annotation doesn't change it.
     */
    public Visibility getVisibility() {
        String visibility = getAttributeValue("visibility");
        // For example, "visible-if-changed" becomes VISIBLE_IF_CHANGED. The English locale keeps
        // upper-casing free of locale rules. Any other text throws IllegalArgumentException.
        return visibility == null ? null : Visibility.valueOf(visibility.trim().toUpperCase(Locale.ENGLISH).replace('-', '_'));
    }

    /**
     * @return whether the field may be edited; it may unless the annotation says otherwise.
     */
    public boolean isContentEditable() {
        // Only the exact text "false" forbids editing, so a missing attribute, "False" or " false"
        // leaves the field editable.
        return !"false".equals(getAttributeValue("content-editable"));
    }

    public String getTip() {
        return getAttributeValue("tip");
    }

    public String getError() {
        return getAttributeValue("error");
    }
}
