package com.drasatia.studio.core.editors.updateservice;

import java.net.URI;

/**
 * Default class for invoking the update of declared content-field update-services
 * through UpdateServiceHandler#requestUpdateService(URI).
 */
public class DefaultFieldUpdateService implements FieldUpdateService {

    protected final UpdateServiceHandler mUpdateServiceHandler;
    protected final URI mUpdateServiceURI;

    /**
     * Construct an <code>DefaultFieldUpdateService</code> instance.
     * @param pUpdateServiceURI update-service URI, may not be <code>null</code> .
     * @param pUpdateServiceHandler update-service handler, may not be <code>null</code> .
     */
    public DefaultFieldUpdateService(String pUpdateServiceURI, UpdateServiceHandler pUpdateServiceHandler) {
        // URI.create throws on a null or malformed href, so a bad declaration fails when the
        // service is built, not on the first change.
        mUpdateServiceURI = URI.create(pUpdateServiceURI);
        mUpdateServiceHandler = pUpdateServiceHandler;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void valueChanged() {
        // Only value changes cause a request here; domainValueChanged is empty in this class.
        mUpdateServiceHandler.requestUpdateService(mUpdateServiceURI);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void domainValueChanged() {
    }
}
