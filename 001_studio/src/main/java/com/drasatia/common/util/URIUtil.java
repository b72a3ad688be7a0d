package com.drasatia.common.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * URI helpers.
 */
public final class URIUtil {

    private URIUtil() {
    }

    /**
     * @return the text percent-encoded (UTF-8) for use in a URI query or path segment.
     */
    public static String encode(String pText) {
        // URLEncoder writes a space as +, which a path segment would keep literally.
        return URLEncoder.encode(pText, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
