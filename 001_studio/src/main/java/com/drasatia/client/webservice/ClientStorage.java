/*
 * Keeps named JSON files through the web service. Each name is resolved against the URI of a
 * service that the service document advertises: "roaming-storage" for the user's own files and
 * "system-roaming-storage" for the shared defaults. Reads go through the client's read and always
 * come back as a byte stream. Writes are buffered in memory and sent as one PUT when the stream is
 * closed, and deletes are sent at once. A service the client does not know becomes a
 * FileNotFoundException before any request is made.
 */
package com.drasatia.client.webservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * The user's files kept by the web service: the services "roaming-storage" (the user's) and
 * "system-roaming-storage" (the defaults) hold one JSON document per file name.
 */
public class ClientStorage implements Storage {

    private static final String JSON = "application/json";

    private final Client mClient;

    public ClientStorage(Client pClient) {
        mClient = pClient;
    }

    @Override
    public InputStream openInputFile(String pName) throws IOException {
        return read(file("roaming-storage", pName));
    }

    @Override
    public InputStream openSystemInputFile(String pName) throws IOException {
        return read(file("system-roaming-storage", pName));
    }

    @Override
    public OutputStream openOutputFile(String pName) throws IOException {
        final ResourceHandle handle = file("roaming-storage", pName);
        return new ByteArrayOutputStream() {

            private boolean mClosed;

            @Override
            public void close() throws IOException {
                if (!mClosed) {
                    mClosed = true;
                    // Only the first close sends the PUT, and the flag is set before the call. The
                    // handle has no entity tag, so the write is unconditional, and no lock handles
                    // are sent.
                    mClient.update(new ResourceAdapter(handle, toString(StandardCharsets.UTF_8.name())), null,
                            Collections.singletonMap("Content-Type", JSON));
                }
            }
        };
    }

    @Override
    public void deleteFile(String pName) throws IOException {
        mClient.delete(file("roaming-storage", pName), null);
    }

    private ResourceHandle file(String pService, String pName) throws FileNotFoundException {
        URI storage = mClient.getServiceURI(pService);
        if (storage == null) {
            throw new FileNotFoundException("The web service has no " + pService);
        }
        // With the service at ".../storage/", the name "prefs.json" gives
        // ".../storage/prefs.json". Without the trailing slash it would replace the last path
        // segment. A name with characters that are illegal in a URI, such as a space, makes
        // URI.create throw IllegalArgumentException.
        return new ResourceHandle(storage.resolve(pName));
    }

    private InputStream read(ResourceHandle pFile) throws IOException {
        // Accepting only JSON selects the JSON handler registered for that type, if there is one.
        Object data = mClient.read(pFile, Collections.singletonList(JSON)).getData();
        // A decoded object is turned back into its text and re-encoded as UTF-8 bytes, so callers
        // always get a stream.
        return data instanceof InputStream ? (InputStream) data
                : new ByteArrayInputStream(String.valueOf(data).getBytes(StandardCharsets.UTF_8));
    }
}
