/*
 * Carries dragged content either as ContentSummary objects or as ContentReference objects and
 * serves both forms to drop targets, converting on demand from whichever array the constructor
 * filled. References are made from summaries by wrapping each one in a ContentSummaryReference.
 * Summaries are made from references by building an edit link and looking up the content
 * descriptor in the studio metadata. When the debug system property is set, the same content is
 * also offered as plain text, a URI list and a Mozilla URL, each built from every summary's
 * content link.
 */
package com.drasatia.studio.core.dnd;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentReference;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.Metadata;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.Validate;

public class ContentSummaryTransferable
    implements Transferable, Serializable {

    public static final DataFlavor CONTENT_SUMMARY_LIST =
            new DataFlavor(ContentSummary.class, "Drasatia Content Summary List");

    public static final DataFlavor CONTENT_REFERENCE_LIST =
            new DataFlavor(ContentReference.class, "Drasatia Content Reference List");

    /**
     * Exactly one of mSummaries and mReferences is non-null, depending on which constructor was
     * used; the list getters below branch on which one it is.
     */
    private final ContentSummary[] mSummaries;
    private final ContentReference[] mReferences;
    /**
     * Read once per instance from the system property using commons-lang BooleanUtils, so values
     * such as true, yes or on enable the extra text flavors.
     */
    private boolean mDebug = BooleanUtils.toBoolean(System.getProperty("com.drasatia.studio.transferable.debug"));

    /**
     * Creates a ContentSummaryTransferable instance.
     * 
     * @param pSummaries the list of contents that'll be imported by a data flavor when a data
     *            transfer occurs.
     */
    public ContentSummaryTransferable(ContentSummary... pSummaries) {
        // The three checks reject a null array, an empty array and null elements with
        // IllegalArgumentException, so later code can rely on at least one non-null summary.
        Validate.notNull(pSummaries, "Content summary list may not be null.");
        Validate.notEmpty(pSummaries, "Content summary list may not be empty.");
        Validate.noNullElements(pSummaries, "Content summary list may not contain null elements");

        mSummaries = pSummaries;
        mReferences = null;
    }

    /**
     * Creates a ContentSummaryTransferable instance.
     * 
     * @param pReferences the content references
     */
    public ContentSummaryTransferable(ContentReference... pReferences) {
        Validate.notNull(pReferences, "Content reference list may not be null.");
        Validate.notEmpty(pReferences, "Content reference list may not be empty.");
        Validate.noNullElements(pReferences, "Content reference list may not contain null elements");

        mSummaries = null;
        mReferences = pReferences;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
     */
    @Override
    public DataFlavor[] getTransferDataFlavors() {
        if (mDebug) {
            return new DataFlavor[] { DataFlavor.stringFlavor, DataFlavors.URI_LIST,
                                     CONTENT_SUMMARY_LIST, CONTENT_REFERENCE_LIST };
        } else {
            return new DataFlavor[] { CONTENT_SUMMARY_LIST, CONTENT_REFERENCE_LIST };
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
     */
    @Override
    public boolean isDataFlavorSupported(DataFlavor pFlavor) {
        // Because && binds tighter than ||, the Mozilla URL, string and URI list flavors are
        // accepted only in debug mode; the two list flavors are always accepted.
        return pFlavor.equals(CONTENT_SUMMARY_LIST) || pFlavor.equals(CONTENT_REFERENCE_LIST)
               || mDebug
                  && (pFlavor.equals(DataFlavors.MOZ_URL)
                      || pFlavor.equals(DataFlavor.stringFlavor)
                      || pFlavor.equals(DataFlavors.URI_LIST));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
     */
    @Override
    public Object getTransferData(DataFlavor pFlavor)
        throws UnsupportedFlavorException, IOException {

        if (CONTENT_SUMMARY_LIST.equals(pFlavor)) {
            return getContentSummaryList();
        } else if (CONTENT_REFERENCE_LIST.equals(pFlavor)) {
            return getContentReferenceList();
        } else if (mDebug && DataFlavor.stringFlavor.equals(pFlavor)) {
            // Each content href is followed by a newline, and the last newline is then removed;
            // two summaries with hrefs a and b give a, newline, b.
            StringBuilder builder = new StringBuilder();
            for (ContentSummary summary : getContentSummaryList()) {
                builder.append(summary.getContentLink().getHref().toString())
                       .append('\n');
            }
            builder.deleteCharAt(builder.length() - 1);
            return builder.toString();
        } else if (mDebug && DataFlavors.URI_LIST.equals(pFlavor)) {
            StringBuilder builder = new StringBuilder();
            for (ContentSummary summary : getContentSummaryList()) {
                builder.append(summary.getContentLink().getHref().toString()).append("\r\n");
            }
            // Each href line ends with CR LF; deleting the character at length minus 2 removes the
            // final CR, so hrefs a and b give a CR LF b LF.
            builder.deleteCharAt(builder.length() - 2);
            System.out.println("exporting text/uri-list " + builder.toString());
            return builder.toString();
        } else if (mDebug && DataFlavors.MOZ_URL.equals(pFlavor)) {
            StringBuilder builder = new StringBuilder();
            for (ContentSummary summary : getContentSummaryList()) {
                builder.append(summary.getContentLink().getHref().toString()).append("\r\n");
                // Each summary adds a line with its href and a line with its title, with newlines
                // in the title replaced by spaces so it stays on one line; the final CR is trimmed
                // as in the URI list case.
                builder.append(summary.getContentLink().getTitle().replaceAll("\n", " ")).append(
                                                                                                "\r\n");
            }
            builder.deleteCharAt(builder.length() - 2);
            System.out.println("exporting text/x-moz-url " + builder.toString());
            return builder.toString();
        }

        // Any flavor not matched above is rejected, including the debug flavors when debug is off.
        throw new UnsupportedFlavorException(pFlavor);
    }

    private List<ContentReference> getContentReferenceList() {
        List<ContentReference> references;
        if (mReferences == null) {
            // Built from the summaries, each wrapped in a ContentSummaryReference; the returned
            // list is unmodifiable in both branches.
            references = new ArrayList<ContentReference>(mSummaries.length);
            for (ContentSummary contentSummary : mSummaries) {
                references.add(new ContentSummaryReference(contentSummary));
            }
        } else {
            references = Arrays.asList(mReferences);
        }
        return Collections.unmodifiableList(references);
    }

    private List<ContentSummary> getContentSummaryList() {
        List<ContentSummary> summaries;
        if (mSummaries == null) {
            // Summaries are rebuilt from the references. The URI and display name form a
            // content-summary link, and the descriptor comes from the studio metadata for the
            // reference's content type.
            Metadata metadata = ContentStudio.getInstance().getMetadata();

            summaries = new ArrayList<ContentSummary>(mReferences.length);
            for (ContentReference reference : mReferences) {
                Link contentLink =
                        new Link(URI.create(reference.getURI()),
                                 "edit", // XXX What rel to use here?
                                 "application/vnd.drasatia.content-summary",
                                 reference.getDisplayName());
                ContentDescriptor contentDescriptor =
                        metadata.getContentDescriptor(reference.getContentType());

                ContentDescriptor summaryDescriptor = contentDescriptor.getSummaryDescriptor();
                // A descriptor's summary descriptor is used when it has one; otherwise the full
                // descriptor is used.
                ContentSummary summary = new ContentSummary(summaryDescriptor == null
                                                                                      ? contentDescriptor
                                                                                      : summaryDescriptor,
                                                            contentLink);
                summaries.add(summary);
            }
        } else {
            summaries = Arrays.asList(mSummaries);
        }
        return Collections.unmodifiableList(summaries);
    }

}
