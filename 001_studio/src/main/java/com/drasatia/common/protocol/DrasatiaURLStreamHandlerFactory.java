package com.drasatia.common.protocol;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * The program's URL stream handler factory; subclasses handle protocols of their own and leave the
 * others to this class.
 */
public class DrasatiaURLStreamHandlerFactory implements URLStreamHandlerFactory {

    /**
     * @return null: the JDK's own handler serves the protocol.
     */
    @Override
    public URLStreamHandler createURLStreamHandler(String pProtocol) {
        // Subclasses fall back to this for protocols they don't handle, so it must keep returning
        // null.
        return null;
    }
}
