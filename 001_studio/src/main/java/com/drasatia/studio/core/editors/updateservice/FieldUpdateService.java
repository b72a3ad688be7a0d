package com.drasatia.studio.core.editors.updateservice;

/**
 * Invoke the update of declared content-field update-services.
 */
public interface FieldUpdateService {

    /**
     * Content-field visual value has changed.
     */
    void valueChanged();

    /**
     * Domain-field visual value has changed.
     */
    void domainValueChanged();
    

}
