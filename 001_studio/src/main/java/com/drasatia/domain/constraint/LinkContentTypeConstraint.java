/*
 * Accepts a Link only if its MIME type falls under one of the allowed types, wildcards included;
 * any other value passes.
 */
package com.drasatia.domain.constraint;

import com.drasatia.domain.Constraint;
import com.drasatia.domain.Link;
import com.drasatia.domain.MIMEType;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Limits the MIME types a link (a binary) may point at. No types allows all.
 */
public class LinkContentTypeConstraint implements Constraint {

    private final Set<MIMEType> mAllowedContentTypes;

    public LinkContentTypeConstraint(Set<MIMEType> pAllowedContentTypes) {
        // A LinkedHashSet keeps the caller's order and drops duplicates; the copy is wrapped so it
        // cannot change.
        mAllowedContentTypes = Collections.unmodifiableSet(new LinkedHashSet<MIMEType>(pAllowedContentTypes));
    }

    public Set<MIMEType> getAllowedContentTypes() {
        return mAllowedContentTypes;
    }

    public boolean isValid(Object pValue) {
        if (!(pValue instanceof Link) || mAllowedContentTypes.isEmpty()) {
            return true;
        }
        String mimeType = ((Link) pValue).getMimeType();
        // With a restriction in place, a link that gives no MIME type fails.
        if (mimeType == null) {
            return false;
        }
        for (MIMEType allowed : mAllowedContentTypes) {
            if (allowed.includes(MIMEType.valueOf(mimeType))) {
                return true;
            }
        }
        return false;
    }
}
