package com.drasatia.client.webservice.exception;

/**
 * The server refused a request (a 4xx status): the caller decides what to tell the user.
 */
public class HandledHTTPException extends HTTPException {

    /**
     * As an HTTPException, it stays catchable as an IOException that carries the status.
     */
    public HandledHTTPException(int pStatusCode, String pStatusText, String pMessage) {
        super(pStatusCode, pStatusText, pMessage);
    }
}
