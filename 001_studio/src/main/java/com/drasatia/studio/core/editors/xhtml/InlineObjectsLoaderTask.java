package com.drasatia.studio.core.editors.xhtml;

import com.drasatia.domain.Content;
import com.drasatia.domain.ContentSummary;
import com.drasatia.studio.core.binding.XHTMLPropertyBinding;

import java.util.List;

import javax.swing.undo.UndoableEdit;

import org.jdesktop.application.Application;

/**
 * Loads the content behind inline content summaries.
 *
 */
public class InlineObjectsLoaderTask extends AbstractInlineObjectsLoaderTask<ContentSummary> {
   /**
    * @param pApplication the application
    * @param pXHTMLPropertyBinding the binding for this action
    * @param pSummaries the inline content summaries
    * @param pPlaceholderEdit the placeholder edit
    * @param pInlineOptions inline settings for this field
    */
   public InlineObjectsLoaderTask(final Application pApplication,
         final XHTMLPropertyBinding pXHTMLPropertyBinding,
         final List<ContentSummary> pSummaries,
         final UndoableEdit pPlaceholderEdit,
         final InlineOptions pInlineOptions) {
      super(pApplication, "com.drasatia.studio.core.editors.xhtml.InlineObjectsLoaderTask",
            pXHTMLPropertyBinding, pSummaries, pPlaceholderEdit, pInlineOptions);
   }

   @Override
   protected String getId(final ContentSummary pImported) {
      // Must match ContentSummaryImportFlavor.createPlaceholderId.
      return "_" + pImported.getSyntheticID().toString();
   }

   @Override
   protected
      ContentSummary getSummary(final ContentSummary pImported, final Content pContent) {
      // The summary passed in is returned unchanged, and the loaded content is not used.
      return pImported;
      // it's local -- no refreshing needed.
   }

   @Override
   protected Content getContent(final ContentSummary pImported) {
      // The content is fetched by the summary's content link href; nothing is uploaded.
      return mContentService.getContent(pImported.getContentLink().getHref());
   }
}
