/*
 * Chooses which FieldUpdateService to build for a field binding. It reads the update-service href
 * from the property descriptor's "updateservice" module, then runs an ordered chain of descriptor
 * and type checks. Only XHTML bindings and String-typed properties get a
 * FieldDomainValueUpdateService, which also requests the service when the domain value changes.
 * Every other field gets a DefaultFieldUpdateService, which reacts to visual value changes only.
 */
package com.drasatia.studio.core.editors.updateservice;

import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.domain.ListPropertyDescriptor;
import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.MultipleSelectionPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.SingleSelectionPropertyDescriptor;
import com.drasatia.domain.index.Group;
import com.drasatia.domain.schedule.Schedule;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.binding.XHTMLPropertyBinding;

import java.net.URI;
import java.util.Date;

import org.apache.commons.lang.Validate;

/**
 * Creates specific instances of {@link FieldUpdateService}.
 */
public class FieldUpdateServiceFactory {

    /**
     * Creates a specific {@link FieldUpdateService} based on the declared field property binding.
     * @param pBinding declared property binding, may not be <code>null</code>.
     * @param pUpdateServiceHandler update-service handler, may not be <code>null</code>.
     * @return the field update service.
     */
    public FieldUpdateService createFieldUpdateService(AbstractPropertyBinding pBinding,
            UpdateServiceHandler pUpdateServiceHandler) {
        Validate.notNull(pBinding, "Property Descriptor should not be null");
        // The module is dereferenced without a null check, so a descriptor lacking the
        // "updateservice" module throws a NullPointerException here; PropertyEditorCreatedListener
        // calls this only after CompositeFieldEditor.getUpdateServiceURI returned non-null.
        String updateServiceURI = (String) pBinding.getPropertyDescriptor()
                .getModule(URI.create("http://www.vizrt.com/types"), "updateservice").getAttributes().get("href");
        // The chosen class decides whether FieldUpdateServiceDelegator's "domainValue" events
        // reach the handler or are dropped by the empty default domainValueChanged.
        if (isDomainValueUpdateServiceRequired(pBinding)) {
            return new FieldDomainValueUpdateService(updateServiceURI, pUpdateServiceHandler);
        }
        return new DefaultFieldUpdateService(updateServiceURI, pUpdateServiceHandler);
    }

    private boolean isDomainValueUpdateServiceRequired(AbstractPropertyBinding pBinding) {
        PropertyDescriptor propertyDescriptor = pBinding.getPropertyDescriptor();

        // The checks are first-match, so their order decides the result: a
        // SingleSelectionPropertyDescriptor of type String returns false at the selection test and
        // never reaches the String test below.
        if (propertyDescriptor.getType().equals(Boolean.class)) {
            return false;
        } else if (propertyDescriptor instanceof SingleSelectionPropertyDescriptor) {
            return false;
        } else if (propertyDescriptor instanceof MultipleSelectionPropertyDescriptor) {
            return false;
        } else if (pBinding instanceof XHTMLPropertyBinding) {
            // An XHTML binding returns true whatever its descriptor type, provided it passed the
            // Boolean and selection tests above.
            return true;
        } else if (propertyDescriptor.getType().equals(String.class)) {
            return true;
        } else if (Number.class.isAssignableFrom(propertyDescriptor.getType())) {
            return false;
        } else if ((propertyDescriptor instanceof ListPropertyDescriptor)
                && ((ListPropertyDescriptor) propertyDescriptor).getElementDescriptor().getType()
                        .equals(ContentSummary.class)) {
            return false;
        } else if (propertyDescriptor instanceof ListPropertyDescriptor) {
            return false;
        } else if (propertyDescriptor instanceof MapPropertyDescriptor) {
            return false;
        } else if (propertyDescriptor.getType().equals(ContentSummary.class)) {
            return false;
        } else if (propertyDescriptor.getType().equals(Link.class)) {
            return false;
        } else if (propertyDescriptor.getType().equals(URI.class)) {
            return false;
        } else if (propertyDescriptor.getType().equals(Group.class)) {
            return false;
        } else if (propertyDescriptor.getType().equals(Date.class)) {
            return false;
        } else if (propertyDescriptor.getType().equals(Schedule.class)) {
            return false;
        }
        // Every branch after the String test also returns false, as does this fallback for
        // unlisted types.
        return false;
    }
}
