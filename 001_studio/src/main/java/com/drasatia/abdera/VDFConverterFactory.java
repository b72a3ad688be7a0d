package com.drasatia.abdera;

/**
 * Makes the converter of content to VDF payloads.
 */
public class VDFConverterFactory {

    /**
     * Only static access; the class is never instantiated.
     */
    private VDFConverterFactory() {
    }

    /**
     * Each call returns a new converter; none is shared between callers.
     */
    public static VDFConverter createVDFConverter() {
        return new VDFConverter();
    }
}
