package com.drasatia.studio.core.editors.xhtml;

import com.drasatia.common.util.MimeTypeUtil;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.studio.core.binding.XHTMLPropertyBinding;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.undo.UndoableEdit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jdesktop.application.Application;

/**
 * Uploads the files as content objects.
 *
 */
public class InlineFilesUploaderTask extends AbstractInlineObjectsLoaderTask<File> {
   /**
    * The imported files, grouped by the upload URI of their content type.
    */
   private Map<URI, List<File>> mSelectedEndpoints;

   /**
    * @param pApplication the application
    * @param pXHTMLPropertyBinding the binding for this action
    * @param pFiles the inline content files
    * @param pSelectedEndpoints the files grouped by upload URI
    * @param pPlaceholderEdit the placeholder edit
    * @param pInlineOptions the inline settings for this field
    */
   public InlineFilesUploaderTask(final Application pApplication, 
         final XHTMLPropertyBinding pXHTMLPropertyBinding,
         final List<File> pFiles,
         final Map<URI, List<File>> pSelectedEndpoints,
         final UndoableEdit pPlaceholderEdit,
         final InlineOptions pInlineOptions) {
      super(pApplication, "com.drasatia.studio.core.editors.xhtml.InlineFilesUploaderTask",
            pXHTMLPropertyBinding, pFiles, pPlaceholderEdit, pInlineOptions);

      mSelectedEndpoints = pSelectedEndpoints;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected String getId(final File pImported) {
      // Must equal FileImportFlavor.createPlaceholderId for the same file.
      return pImported.toURI().toString();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected ContentSummary getSummary(final File pImported,
         final Content pContent) {
      // Guessed from the file again, so it matches the type sent with the upload in getContent.
      String type = MimeTypeUtil.guessMimeType(pImported);

      // The summary links to the new content's URI, with "related" and the file name as the title.
      return new ContentSummary(
            pContent.getDescriptor().getSummaryDescriptor(), new Link(
                  mContentService.getContentURI(pContent),
                  "related", type, pImported.getName()));
   }

   @Override
   protected Content getContent(final File pImported)
         throws IOException {
      // Looked up before the stream is opened, so a file with no endpoint throws without opening
      // anything.
      URI uploadURI = getUploadURI(pImported);

      Content content = null;

      FileInputStream in = null;

      try {
         in = FileUtils.openInputStream(pImported);

         String type = MimeTypeUtil.guessMimeType(pImported);

         content =
               mContentService.createContentFromBinary(uploadURI, in, pImported
                     .getName(), type);
      } finally {
         // Runs whether or not the upload throws; closeQuietly also accepts the null left when
         // opening fails.
         IOUtils.closeQuietly(in);
      }

      return content;
   }

   /**
    * Gets the upload URI for this file.
    * 
    * @param pImported the imported file
    * 
    * @return an URI, not null
    */
   private URI getUploadURI(final File pImported) {
      // Linear search over every group; the first group that holds an equal File supplies the URI.
      for (Iterator<Entry<URI, List<File>>> i =
            mSelectedEndpoints.entrySet().iterator(); i.hasNext();) {
         Entry<URI, List<File>> e = i.next();
         List<File> files = e.getValue();

         for (Iterator<File> j = files.iterator(); j.hasNext();) {
            File file = j.next();

            if (file.equals(pImported)) {
               return e.getKey();
            }
         }
      }

      // Reached only for a file that was not in the grouping passed to the constructor.
      throw new IllegalStateException(
            "There was no content type available for this file: "
                  + pImported.getAbsolutePath());
   }
}
