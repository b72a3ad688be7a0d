package com.drasatia.studio.core.editors.updateservice;

/**
 * Class for invoking the update of declared content-field update-services,
 * also when the domain value of the field changes.
 * 
 * Used for these field types:
 * <ul>
 *     <li>XHTML fields</li>
 *     <li>String fields</li>
 * </ul>
 */
public class FieldDomainValueUpdateService extends DefaultFieldUpdateService {

    /**
     * Construct an <code>FieldDomainValueUpdateService</code> instance.
     * @param pUpdateServiceURI update-service URI, may not be <code>null</code> .
     * @param pUpdateServiceHandler update-service handler, may not be <code>null</code> .
     */
    public FieldDomainValueUpdateService(String pUpdateServiceURI, UpdateServiceHandler pUpdateServiceHandler) {
        // The URI and handler rules are the same as in DefaultFieldUpdateService.
        super(pUpdateServiceURI, pUpdateServiceHandler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void domainValueChanged() {
        // This uses the same URI as valueChanged, so for these fields both kinds of change queue a
        // request to the handler.
        mUpdateServiceHandler.requestUpdateService(mUpdateServiceURI);
    }
}
