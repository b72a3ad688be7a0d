/*
 * Limits a Swing file chooser or a java.io file listing to a set of MIME types. The constructor
 * swaps a null or empty set for one holding only MIMEType.ALL, then builds its description by
 * joining each type's description with a separator taken from the application resource map. accept
 * guesses each file's MIME type and tests it against the allowed types.
 */
package com.drasatia.studio.core.filter;

import com.drasatia.common.util.MimeTypeUtil;
import com.drasatia.domain.MIMEType;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Instances of this class are usually added to an instance of {@link javax.swing.JFileChooser} to
 * only accept a pre defined set of MIME types.
 */
public class MimeTypeFileFilter extends FileFilter implements java.io.FileFilter {

    private final Set<MIMEType> mAllowedMimeTypes;
    private final String mDescription;

    public MimeTypeFileFilter(final Set<MIMEType> pAllowedMimeTypes) {
        // A null or empty set is replaced, so the set used below is never empty; the separator
        // trim after the loop depends on at least one entry having been appended.
        if (pAllowedMimeTypes != null && pAllowedMimeTypes.size() != 0) {
            mAllowedMimeTypes = pAllowedMimeTypes;
        } else {
            mAllowedMimeTypes = Collections.singleton(MIMEType.ALL);
        }

        // Generate description
        final ResourceMap resourceMap = Application.getInstance().getContext().getResourceMap();
        final String spearator = resourceMap.getString("com.drasatia.studio.core.filter.MimeTypeFileFilter.mimeTypeDescriptionSeperator");
        final StringBuilder builder = new StringBuilder();
        CollectionUtils.forAllDo(mAllowedMimeTypes, new Closure() {
            public void execute(final Object pInput) {
                builder.append(((MIMEType) pInput).getDescription());
                builder.append(spearator);
            }
        });
        // Drops the separator appended after the last description, e.g. "JPEG, PNG, " becomes
        // "JPEG, PNG" if the separator were ", ".
        builder.delete(builder.length() - spearator.length(), builder.length());
        // The joined list is passed as the format argument of the localized description string.
        mDescription = resourceMap.getString("com.drasatia.studio.core.filter.MimeTypeFileFilter.description", builder.toString());
    }

    public boolean accept(final File pPathname) {
        // ALL is checked before anything else, so every path passes, including directories and
        // files whose type cannot be guessed.
        if (mAllowedMimeTypes.contains(MIMEType.ALL)) {
            return true;
        }

        // Directories pass for any type set, so a file chooser can still show them for navigation.
        if (pPathname.isDirectory()) {
            return true;
        }

        final String mimeType = MimeTypeUtil.guessMimeType(pPathname);
        // A file whose type cannot be guessed is rejected.
        if (mimeType == null) {
            return false;
        }

        // The file is accepted as soon as any allowed type's includes test covers the guessed
        // type.
        for (final MIMEType allowedMimeType : mAllowedMimeTypes) {
            if (allowedMimeType.includes(MIMEType.valueOf(mimeType))) {
                return true;
            }
        }
        return false;
    }

    public String getDescription() {
        return mDescription;
    }
}
