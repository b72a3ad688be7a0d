package com.drasatia.studio.core.editors.updateservice;

import com.drasatia.studio.binding.AbstractPropertyBinding;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.commons.lang.StringUtils;

/**
 * Class for listening to updateservice fields associated with this editor,
 * for all created field editors.
 * The listener is specialized to listen to and handle
 * the update cycle of Elements received from a server.
 */
public class PropertyEditorCreatedListener implements PropertyChangeListener {

    private FieldUpdateServiceFactory mFieldUpdateServiceFactory = new FieldUpdateServiceFactory();
    private final UpdateServiceHandler mUpdateServiceHandler;

    /**
     * Construct a <code>PropertyEditorCreatedListener</code> instance.
     * @param pUpdateServiceHandler update-service handler, may not be <code>null</code>.
     */
    public PropertyEditorCreatedListener(UpdateServiceHandler pUpdateServiceHandler) {
        mUpdateServiceHandler = pUpdateServiceHandler;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void propertyChange(PropertyChangeEvent pEvent) {
        // Only editor-creation events that carry a CompositeFieldEditor are handled; all other
        // events are ignored.
        if ("propertyEditorCreated".equals(pEvent.getPropertyName())
                && (pEvent.getNewValue() instanceof CompositeFieldEditor)) {
            CompositeFieldEditor compositeFieldEditor = (CompositeFieldEditor) pEvent.getNewValue();
            String updateServiceURI = compositeFieldEditor.getUpdateServiceURI();
            AbstractPropertyBinding binding = compositeFieldEditor.getBinding();

            // Requests are wired only when an href is declared, which also meets the precondition
            // of FieldUpdateServiceFactory.
            if (updateServiceURI != null) {
                FieldUpdateService fieldUpdateService = mFieldUpdateServiceFactory.createFieldUpdateService(binding,
                        mUpdateServiceHandler);

                FieldUpdateServiceDelegator listener = new FieldUpdateServiceDelegator(fieldUpdateService);
                // Each created editor gets its own delegator, and so its own 250 ms timer.
                binding.addPropertyChangeListener(listener);
            }
            // The receive side is registered for every editor, with or without an href. This lets
            // fields returned by another field's service still update this editor. Names are
            // matched exactly against payload field names, so only lower-case field names reach
            // this listener.
            String name = StringUtils.lowerCase(binding.getPropertyDescriptor().getName());
            mUpdateServiceHandler.addPropertyChangeListener(name, new FieldValueUpdatedListener(compositeFieldEditor));
        }
    }
}
