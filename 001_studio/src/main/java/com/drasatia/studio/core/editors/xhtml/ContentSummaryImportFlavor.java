/*
 * Imports dropped or pasted ContentSummary lists into the XHTML editor as inline objects, using
 * the asynchronous import steps of its base class. getImportData removes summaries with a legacy
 * content type. createPlaceholderId names each placeholder with an underscore plus the summary's
 * synthetic id. createBackgroundTask passes the data and the placeholder edit to an
 * InlineObjectsLoaderTask, which loads the content.
 */
package com.drasatia.studio.core.editors.xhtml;

import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentSummary;
import com.drasatia.studio.core.binding.XHTMLPropertyBinding;
import com.drasatia.studio.core.dnd.ContentSummaryTransferable;
import com.realobjects.edf.transfer.ImportParam;
import com.realobjects.edf.transfer.ImportResult;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.UndoableEdit;

import org.jdesktop.application.Application;
import org.jdesktop.application.Task;

/**
 * Imports a {@code Transferable} with <code>ContentSummary</code> objects.
 *
 */
public class ContentSummaryImportFlavor extends
      AbstractAsyncImportFlavor<ContentSummary> {
   /**
    * The id for the undo group.
    */
   static final String UNDO_GROUP_ID =
         "com.drasatia.studio.core.editors.xhtml.contentSummaryImport";

   /**
    * {@inheritDoc}
    */
   public ContentSummaryImportFlavor(final Application pApplication,
         final XHTMLPropertyBinding pXHTMLPropertyBinding,
         final InlineOptions pInlineOptions) {
      super("com.drasatia.studio.core.editors.xhtml.ContentSummaryImportFlavor",
            ContentSummaryTransferable.CONTENT_SUMMARY_LIST, pApplication,
            pXHTMLPropertyBinding, pInlineOptions);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected Object getUndoGroupId() {
      // A constant id, handed to the base class as the undo group for this flavor's edits.
      return UNDO_GROUP_ID;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected Task<Void, AbstractInlineObjectsLoaderTask.ValueWrapper<ContentSummary>> createBackgroundTask(
         final List<ContentSummary> pImportData,
         final UndoableEdit pPlaceholderEdit) {
      InlineObjectsLoaderTask task =
            new InlineObjectsLoaderTask(mApplication, mXHTMLPropertyBinding,
                  pImportData, pPlaceholderEdit, mInlineOptions);

      // Only the wrapped Task is returned, and the loader object itself is not kept.
      return task.getTask();
   }

   /**
    * {@inheritDoc}
    */
   protected String createPlaceholderId(final ContentSummary pData) {
      // A UUID can begin with a digit, which an XML id may not, so the underscore prefix keeps the
      // id valid; the export flavor strips it again when it reads ids.
      return "_" + pData.getSyntheticID();
   }

   /**
    * Always returns false.
    */
   @Override
   protected boolean determineRanges(final ImportParam pImportParam,
         final ImportResult pImportResult) {
      return false;
   }

   @SuppressWarnings("unchecked")
   @Override
   protected List<ContentSummary> getImportData(
         final ImportResult pImportResult) {
      List<ContentSummary> list =
            (List<ContentSummary>) super.getImportData(pImportResult);

      List<ContentSummary> filtered = null;

      // An empty list is passed through without copying, and null stays null.
      if (list != null && !list.isEmpty()) {
         filtered = new ArrayList<ContentSummary>(list.size());

         for (ContentSummary summary : list) {
            // Summaries with a non-legacy content type are kept in input order, so three summaries
            // with one legacy type give a list of two, and all-legacy input gives an empty list.
            String contentType = summary.getDescriptor().getContentType();

            if (!ContentDescriptorArchetypes.isLegacyContentType(contentType)) {
               filtered.add(summary);
            }
            /*
             * Filter out legacy objects.
             */
         }
      } else {
         filtered = list;
         // might be null...
      }

      return filtered;
   }
}
