package com.drasatia.studio.core.dnd;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A collection of utility methods and predefined {@link DataFlavor}s.
 */
public final class DataFlavors {

    public static final DataFlavor CONTENT_LIST =
            new DataFlavor("application/vnd.drasatia.content-list;class=java.util.List",
                           "Drasatia Content List");

    /**
     * Apple QuickDraw Image.
     */
    public static final DataFlavor PICT_IMAGE_STREAM =
            new DataFlavor("image/x-pict;class=java.io.InputStream", "Apple (QuickDraw) PICT Image");

    /**
     * Data comes as an InputStream; BinaryFileDropHandler reads it as Unicode text.
     */
    public static final DataFlavor MOZ_URL =
            new DataFlavor("text/x-moz-url;class=java.io.InputStream", "Mozilla URL");

    public static final DataFlavor URI_LIST =
            new DataFlavor("text/uri-list;class=java.lang.String", "RFC 2483 URI list");

    /**
     * Reduces the specified uri list to a list of <code>java.io.File</code>:s. Comment lines,
     * illegal URIs and non-file URIs are skipped.
     * 
     * @param pURIList a list of URIs, one to each line. Hence not <code>null</code>.
     * @return a list of files (java.io.File) that is possibly empty, never <code>null</code>.
     */
    public static List<File> toJavaFileList(String pURIList) {
        if (pURIList == null) {
            throw new IllegalArgumentException("uriList == null");
        }

        // RFC: <CR><LF>
        String[] uris = pURIList.split("\r\n");
        List<File> files = new ArrayList<File>(uris.length);
        for (String uri : uris) {
            // Lines beginning with '#' are comments in an RFC 2483 list.
            if (uri.startsWith("#")) {
                continue;
            }
            try {
                URI file = new URI(uri);
                // new File(URI) throws IllegalArgumentException for a relative URI, a non-file
                // scheme, or a URI with an authority, query or fragment.
                files.add(new File(file));
            } catch (URISyntaxException e) {
                // XXX ignore illegal URI-links
            } catch (IllegalArgumentException e) {
                // XXX ignore non-file URI links
            }
        }

        return files;
    }

    /**
     * Converts the specified list of URI objects to a <a
     * href="http://tools.ietf.org/rfc/rfc2483.txt">RFC 2483 URI list</a>.
     * 
     * @param pURIs the list of URI-objects, not <code>null</code>.
     * @return a URI list (<a
     *         href="http://tools.ietf.org/rfc/rfc2483.txt">RFC 2483 URI list</a>) with one URI to
     *         each line.
     */
    public static String toURIList(List<?> pURIs) {
        if (pURIs == null) {
            throw new IllegalArgumentException("uris == null");
        }

        // An empty input yields a single CRLF rather than an empty string.
        if (pURIs.isEmpty()) {
            // mimic string filters
            return "\r\n";
        }

        StringBuilder builder = new StringBuilder();
        for (Object uri : pURIs) {
            if (uri instanceof File) {
                builder.append(((File) uri).toURI().toString());
            } else if (uri instanceof URI) {
                builder.append(uri.toString());
            } else if (uri instanceof URL) {
                builder.append(uri.toString());
            } else {
                // Other objects are written as comment lines, which toJavaFileList skips.
                builder.append("# ");
                builder.append(uri.toString());
            }

            // Every entry, including the last, ends with CRLF; for example a list holding File
            // /tmp/a gives "file:/tmp/a\r\n".
            builder.append("\r\n");
        }

        return builder.toString();
    }

    private DataFlavors() {
    }

}
