/*
 * Adds the numeric status code and reason text to the message, so handlers can branch on the code.
 * Being an IOException, it also reaches catch blocks for I/O failures.
 */
package com.drasatia.client.webservice.exception;

import java.io.IOException;

/**
 * The server answered a request with an error status.
 */
public class HTTPException extends IOException {

    private final int mStatusCode;
    private final String mStatusText;

    public HTTPException(int pStatusCode, String pStatusText, String pMessage) {
        super(pMessage);
        mStatusCode = pStatusCode;
        mStatusText = pStatusText;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getStatusText() {
        return mStatusText;
    }
}
