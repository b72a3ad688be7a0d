package com.drasatia.common.util;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Reads and writes {@code text/uri-list} (RFC 2483): one URI a line, lines starting with
 * {@code #} are comments.
 */
public final class URIListUtil {

    private URIListUtil() {
    }

    public static String fromURIList(Collection<URI> pURIs) {
        StringBuilder builder = new StringBuilder();
        for (URI uri : pURIs) {
            // RFC 2483 lines end in CRLF; an empty collection gives an empty string.
            builder.append(uri).append("\r\n");
        }
        return builder.toString();
    }

    /**
     * @throws IllegalArgumentException if a line is not a URI.
     */
    public static List<URI> toURIList(String pURIList) {
        List<URI> uris = new ArrayList<URI>();
        // Accepts LF as well as CRLF endings.
        for (String line : pURIList.split("\r?\n")) {
            // Blank lines are skipped; only a line with # in its first column is a comment, so an
            // indented # line is parsed as a URI.
            if (StringUtils.isNotBlank(line) && !line.startsWith("#")) {
                uris.add(URI.create(line.trim()));
            }
        }
        return uris;
    }

    public static List<URI> toURIList(Reader pReader) throws IOException {
        return toURIList(IOUtils.toString(pReader));
    }
}
