package com.drasatia.common.changelog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * Reads change-log feeds for a {@link PollTask}.
 */
public interface Client {

    /**
     * @return the Atom feed at the URI; the caller closes it.
     */
    InputStream get(URI pURI) throws IOException;
}
