/*
 * Sorts dropped files into groups keyed by the content-descriptor endpoint URI that should receive
 * them. Both public methods first build a map from mime type to files. One guesses each file's
 * type, and the other takes caller-supplied type and file pairs. groupFilesByEndpoint then asks
 * the studio's client for each type's endpoint and merges groups that share one. Types with no
 * endpoint are reported through an error dialog and dropped from the result.
 */
package com.drasatia.studio.core.dnd;

import com.drasatia.client.webservice.Client;
import com.drasatia.common.util.MimeTypeUtil;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.studio.core.ContentStudio;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class FileDnDUtil {

    /**
     * Throwing here blocks instantiation even through reflection, since the class exposes only
     * static methods.
     */
    private FileDnDUtil() {
        throw new IllegalArgumentException("You may not instantiate this utility class");
    }

    /**
     * Mime types come from MimeTypeUtil.guessMimeType per file, and files sharing a guessed type
     * form one group before the endpoint lookup.
     */
    public static Map<URI, List<File>> getFilesGroupedByContentType(List<File> pFiles) {
        // Group files per mime-type.
        Map<String, List<File>> filesGroupedByMimeType = new HashMap<String, List<File>>();
        for (File file : pFiles) {
            String mimeType = MimeTypeUtil.guessMimeType(file);
            if (filesGroupedByMimeType.containsKey(mimeType)) {
                filesGroupedByMimeType.get(mimeType).add(file);
            } else {
                // The file is wrapped in an ArrayList because Arrays.asList is fixed-size, and the
                // later add or addAll calls on this group would otherwise throw
                // UnsupportedOperationException.
                filesGroupedByMimeType.put(mimeType, new ArrayList<File>(Arrays.asList(file)));
            }
        }
        return groupFilesByEndpoint(filesGroupedByMimeType);
    }

    /**
     * Groups the same way as getFilesGroupedByContentType, but uses each entry's key as the mime
     * type instead of guessing it. A file listed twice stays listed twice.
     */
    public static Map<URI, List<File>> getEndpointsForFiles(List<Map.Entry<String, File>> pFiles) {
        // Group files per mime-type.
        Map<String, List<File>> filesGroupedByMimeType = new HashMap<String, List<File>>();
        for (Map.Entry<String, File> fileAndMimeType : pFiles) {
            String mimeType = fileAndMimeType.getKey();
            if (filesGroupedByMimeType.containsKey(mimeType)) {
                filesGroupedByMimeType.get(mimeType).add(fileAndMimeType.getValue());
            } else {
                filesGroupedByMimeType.put(mimeType, new ArrayList<File>(Arrays.asList(fileAndMimeType.getValue())));
            }
        }
        return groupFilesByEndpoint(filesGroupedByMimeType);
    }

    private static Map<URI, List<File>> groupFilesByEndpoint(Map<String, List<File>> pFilesGroupedByMimeType) {
        // try to get the endpoint for each group, and either put it into the group map for that endpoint or,
        // if there is no endpoint, show an error dialog.
        Map<URI, List<File>> filesGroupedByEndPoint = new HashMap<URI, List<File>>();
        Client client = ContentStudio.getInstance().getClient();
        // HashMap key order is unspecified, so the order of error dialogs and of files within a
        // merged endpoint group is unspecified too.
        for (String mimeType : pFilesGroupedByMimeType.keySet()) {
            URI endpoint = client.getContentDescriptorURIForType(mimeType);
            // A null endpoint means the client has no content descriptor URI for this type. Those
            // files are named in one error and left out of the result.
            if (endpoint == null) {
                String fileNames = extractFilenames(pFilesGroupedByMimeType, mimeType);
                ContentStudio.showError("com.drasatia.studio.core.ContentStudioRootUI.FileDropHandler.error",
                                        null,
                                        new String[]{fileNames});
            } else {
                if (!filesGroupedByEndPoint.containsKey(endpoint)) {
                    // The type group's own list becomes the endpoint's list, so a later addAll for
                    // another type with the same endpoint grows it. For example, image/png [a.png]
                    // and then image/jpeg [b.jpg] on endpoint E give E -> [a.png, b.jpg].
                    filesGroupedByEndPoint.put(endpoint, pFilesGroupedByMimeType.get(mimeType));
                } else {
                    filesGroupedByEndPoint.get(endpoint).addAll(pFilesGroupedByMimeType.get(mimeType));
                }
            }
        }
        return filesGroupedByEndPoint;
    }

    /**
     * For each given URI, scans all studio content descriptors for an equal id and maps the
     * client's service URI for each match to that descriptor. A later match with the same service
     * URI overwrites an earlier one.
     */
    private static Map<URI, ContentDescriptor> getEndpointAndContentDescriptors(List<URI> pContentDescriptorUrisForType) {
        Map<URI, ContentDescriptor> endpoints = new HashMap<URI, ContentDescriptor>();
        for (URI uri : pContentDescriptorUrisForType) {
            ContentStudio studio = ContentStudio.getInstance();
            for (ContentDescriptor contentDescriptor : studio.getMetadata().getContentDescriptors()) {
                if (uri.equals(contentDescriptor.getId())) {
                    endpoints.put(studio.getClient().getServiceURI(contentDescriptor), contentDescriptor);
                }
            }
        }
        return endpoints;
    }

    /**
     * Joins the group's file names with a newline between each pair and none at the end, so
     * [a.txt, b.txt] gives a.txt, a newline, then b.txt.
     */
    private static String extractFilenames(Map<String, List<File>> pFilesGroupedByMimeType, String mimeType) {
        String fileNames = "";
        Iterator<File> iterator = pFilesGroupedByMimeType.get(mimeType).iterator();
        while (iterator.hasNext()) {
            File file = iterator.next();
            fileNames = fileNames + file.getName();
            if (iterator.hasNext()) {
                fileNames = fileNames + "\n";
            }
        }
        return fileNames;
    }

    /**
     * Pairs an endpoint URI with a name. toString returns only the name, so any text rendering of
     * an option shows the name rather than the URI.
     */
    private static class EndpointOption {
        private final URI mEndpointUri;
        private final String mOptionName;

        private EndpointOption(URI pURri, String pOptionName) {
            mEndpointUri = pURri;
            mOptionName = pOptionName;
        }

        public URI getEndpointUri() {
            return mEndpointUri;
        }

        @Override
        public String toString() {
            return mOptionName;
        }
    }
}
