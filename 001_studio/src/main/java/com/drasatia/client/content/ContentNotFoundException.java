package com.drasatia.client.content;

/**
 * The item asked for does not exist (any more).
 */
public class ContentNotFoundException extends RuntimeException {

    /**
     * Unchecked, so callers that read content need not declare it.
     */
    public ContentNotFoundException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
