package com.drasatia.client.webservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Named files of the user (and defaults for all users) kept somewhere.
 */
public interface Storage {

    /**
     * @throws java.io.FileNotFoundException when there is no such file.
     */
    InputStream openInputFile(String pName) throws IOException;

    /**
     * @return the default all users share, see {@link #openInputFile(String)}.
     */
    InputStream openSystemInputFile(String pName) throws IOException;

    /**
     * @return a stream whose contents become the file when it is closed.
     */
    OutputStream openOutputFile(String pName) throws IOException;

    /**
     * Removes the user's file; there is no deleting of the shared defaults here.
     */
    void deleteFile(String pName) throws IOException;
}
