package com.drasatia.common.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import javax.activation.FileTypeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * MIME types of files.
 */
public final class MimeTypeUtil {

    private MimeTypeUtil() {
    }

    /**
     * @return the MIME type the default file type map gives the file's name.
     */
    public static String guessMimeType(File pFile) {
        return FileTypeMap.getDefaultFileTypeMap().getContentType(pFile);
    }

    /**
     * @return the MIME type read from the file's first bytes, else the one guessed from its name.
     */
    public static String detectMimeType(File pFile) {
        // guessContentTypeFromStream needs mark/reset and returns null for a stream without it,
        // hence the BufferedInputStream.
        try (InputStream input = new BufferedInputStream(FileUtils.openInputStream(pFile))) {
            String mimeType = URLConnection.guessContentTypeFromStream(input);
            if (mimeType != null) {
                return mimeType;
            }
        } catch (IOException e) {
            // guess from the name
        }
        return guessMimeType(pFile);
    }

    /**
     * @return the file extension (without dot) for a MIME type: its subtype without parameters,
     *         {@code x-} prefix and {@code +} suffix, e.g. {@code svg} for {@code image/svg+xml}.
     */
    public static String getExtension(String pMimeType) {
        // For example, "text/x-vcard; charset=utf-8" gives the subtype "x-vcard"; a type without a
        // slash gives an empty string.
        String subtype = StringUtils.substringAfter(StringUtils.substringBefore(pMimeType, ";"), "/").trim();
        // For example, image/x-icon gives icon, and APPLICATION/ATOM+XML gives atom.
        return StringUtils.substringBefore(StringUtils.removeStart(subtype, "x-"), "+").toLowerCase();
    }
}
