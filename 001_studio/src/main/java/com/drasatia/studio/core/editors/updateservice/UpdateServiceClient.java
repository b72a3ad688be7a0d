package com.drasatia.studio.core.editors.updateservice;

import com.drasatia.abdera.vdf.Payload;
import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceAdapter;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.studio.core.ContentStudio;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.Validate;

/**
 * UpdateServiceClient is responsible for sending content payloads to an
 * update service and returning the payload received in reply.
 */
final class UpdateServiceClient {

    private static final String SLASH = "/";
    protected final Logger mLogger;
    private final Client mClient;

    /**
     * Create an <code>UpdateServiceClient</code> instance.
     */
    UpdateServiceClient() {
        mLogger = Logger.getLogger(getClass().getName());
        // The client is taken once per instance; UpdateServiceHandler builds a new instance for
        // each request task.
        mClient = ContentStudio.getInstance().getClient();
    }

    /**
     * Execute a service request with the given payload.
     * 
     * @param pRelativeURI
     *            the service relative URI, may not be
     *            <code>null</code>.
     * @param pPayload
     *            the payload instance, may not be <code>null</code>.
     * @return the resultant payload, or <code>null</code> on an I/O error.
     */
    public Payload doPOST(URI pRelativeURI, Payload pPayload) {
        Validate.notNull(pRelativeURI, "RelativeURI may not be null");
        // The URI must be relative; it is resolved against the client below.
        Validate.isTrue(!pRelativeURI.isAbsolute(), "RelativeURI is not relative");
        Validate.notNull(pPayload, "Payload may not be null");

        // A leading slash is ensured first, so "updates/x" is resolved as "/updates/x".
        URI requestURI = mClient.resolve(appendSlashIfNotExists(pRelativeURI));
        if (mLogger.isLoggable(Level.INFO)) {
            mLogger.info(String.format("Sending request to URI: %s.", requestURI));
        }

        try {
            ResourceHandle handle = new ResourceHandle(requestURI);
            // The payload is sent in its toString form.
            ResourceAdapter resource = new ResourceAdapter(handle, pPayload.toString());
            Resource response = mClient.process(resource, "application/vnd.vizrt.payload+xml",
                    Collections.singletonList("application/vnd.vizrt.payload+xml"), null);
            return (Payload) response.getData();
        } catch (IOException e) {
            mLogger.log(Level.WARNING, e.getMessage(), e);
            return null;
        }
    }

    private URI appendSlashIfNotExists(URI pRelativeURI) {
        String relativeURI = pRelativeURI.toString();

        // For example, "/a/b" is kept as it is, and "a/b" becomes "/a/b".
        if (relativeURI.startsWith(SLASH)) {
            return pRelativeURI;
        }
        return URI.create(SLASH + relativeURI);
    }

}
