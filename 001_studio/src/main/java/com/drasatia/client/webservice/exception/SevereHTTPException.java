package com.drasatia.client.webservice.exception;

/**
 * The server failed to answer a request (a 5xx status).
 */
public class SevereHTTPException extends HTTPException {

    /**
     * Catch this apart from HandledHTTPException to tell server failures from refusals.
     */
    public SevereHTTPException(int pStatusCode, String pStatusText, String pMessage) {
        super(pStatusCode, pStatusText, pMessage);
    }
}
