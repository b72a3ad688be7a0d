package com.drasatia.studio.core.editors.xhtml;

import com.drasatia.studio.core.binding.XHTMLPropertyBinding;
import com.drasatia.studio.core.dnd.DataFlavors;
import com.drasatia.studio.core.dnd.FileDnDUtil;
import com.realobjects.edf.transfer.ImportResult;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.undo.UndoableEdit;

import org.jdesktop.application.Application;
import org.jdesktop.application.Task;

/**
 * Imports dropped files as inline content.
 *
 */
public class FileImportFlavor extends AbstractAsyncImportFlavor<File> {
   /**
    * The id for the undo group.
    */
   private static final String UNDO_GROUP_ID =
         "com.drasatia.studio.core.editors.xhtml.fileImport";

   /**
    * The imported files, grouped by the upload URI of their content type.
    */
   private Map<URI, List<File>> mSelectedEndpoints;

   /**
    * Creates a new instance.
    * 
    * @param pApplication the application associated with this action
    * @param pXHTMLPropertyBinding the binding associated with this action
    * @param pInlineOptions inline settings for this field
    */
   @SuppressWarnings("unchecked")
   public FileImportFlavor(final Application pApplication,
         final XHTMLPropertyBinding pXHTMLPropertyBinding,
         final InlineOptions pInlineOptions) {
      // Both the Java file-list flavor and the URI-list flavor are accepted; getImportData turns
      // either into a file list.
      super("com.drasatia.studio.core.editors.xhtml.FileImportFlavor",
            Arrays.asList(DataFlavor.javaFileListFlavor, DataFlavors.URI_LIST),
            pApplication, pXHTMLPropertyBinding, pInlineOptions);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected Object getUndoGroupId() {
      return UNDO_GROUP_ID;
   }

   /**
    * Converts these DnD transfer data to a file list, either from a file-list
    * flavor or from an URI-list flavor.
    */
   @SuppressWarnings("unchecked")
   protected List<File> getImportData(final ImportResult pImportResult) {
      List<File> data = null;

      // Flavors are matched by their full MIME type string.
      if (pImportResult.getDataFlavor().getMimeType().equals(
            DataFlavors.URI_LIST.getMimeType())) {
         String dataFlavorUri = (String) pImportResult.getTransferData();
         data = DataFlavors.toJavaFileList(dataFlavorUri);
      } else if (pImportResult.getDataFlavor().getMimeType().equals(
            DataFlavor.javaFileListFlavor.getMimeType())) {
         data = (List<File>) pImportResult.getTransferData();
      }

      /**
       * Only import the files that have content types available.
       */
      mSelectedEndpoints = FileDnDUtil.getFilesGroupedByContentType(data);

      // Null when no dropped file has an available content type, so nothing is imported.
      if (mSelectedEndpoints.isEmpty()) {
         data = null;
      } else {
         List<File> supported = new ArrayList<File>();
         for (List<File> files : mSelectedEndpoints.values()) {
            supported.addAll(files);
         }
         // Copied before retainAll so the transfer data itself is not altered; the files keep
         // their dropped order.
         data = new ArrayList<File>(data);
         data.retainAll(supported);
      }

      return data;
   }

   /**
    * {@inheritDoc}
    */
   protected String createPlaceholderId(final File pData) {
      // Must equal InlineFilesUploaderTask.getId (the file URI string) so that placeholders can be
      // matched to uploads.
      return String.valueOf(pData.toURI());
   }

   /**
    * {@inheritDoc}
    */
   @SuppressWarnings("unchecked")
   @Override
   protected Task createBackgroundTask(final List<File> pImportData,
         final UndoableEdit pPlaceholderEdit) {
      // The task gets the grouping computed by the last getImportData call.
      InlineFilesUploaderTask task =
            new InlineFilesUploaderTask(mApplication, mXHTMLPropertyBinding,
                  pImportData, mSelectedEndpoints, pPlaceholderEdit,
                  mInlineOptions);

      return task.getTask();
   }
}
