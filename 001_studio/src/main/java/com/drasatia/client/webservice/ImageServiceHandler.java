/*
 * Decodes image bodies into BufferedImages and finds ImageIO readers for a stream. read ignores
 * the MIME type and lets ImageIO detect the format, returning null when no installed reader
 * recognizes it.
 */
package com.drasatia.client.webservice;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Decodes images into {@link java.awt.image.BufferedImage}s.
 */
public class ImageServiceHandler implements ServiceHandler {

    @Override
    public Object read(InputStream pInput, String pMimeType) throws IOException {
        return ImageIO.read(pInput);
    }

    /**
     * @return a reader for images of the MIME type, else for the image in the stream.
     */
    public static ImageReader getImageReader(ImageInputStream pInput, String pMimeType) throws IOException {
        // A reader registered for the MIME type is preferred. A null type, or one with no readers,
        // falls back to detecting the format from the stream's contents.
        Iterator<ImageReader> readers = pMimeType == null ? Collections.<ImageReader>emptyIterator()
                : ImageIO.getImageReadersByMIMEType(pMimeType);
        if (!readers.hasNext()) {
            readers = ImageIO.getImageReaders(pInput);
        }
        if (!readers.hasNext()) {
            throw new IOException("No reader for the image of type " + pMimeType);
        }
        // Only the first candidate is used, and it has no input attached, so the caller must set
        // the stream on it.
        return readers.next();
    }
}
