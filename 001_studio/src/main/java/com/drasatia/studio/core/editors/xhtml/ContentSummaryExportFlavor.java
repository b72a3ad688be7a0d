/*
 * Turns selected editor ranges into an unmodifiable list of ContentSummary objects for a transfer.
 * transformDocumentRanges reads the id attribute of each node in each selected range and asks
 * getContentSummaryById to match it by UUID against the summaries in the binding's relations list.
 * A range that starts in a text node, or any node with no matching summary, makes the whole export
 * return null instead of a partial list.
 */
package com.drasatia.studio.core.editors.xhtml;

import com.drasatia.domain.ContentSummary;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.binding.ListPropertyBinding;
import com.drasatia.studio.core.binding.XHTMLPropertyBinding;
import com.drasatia.studio.core.dnd.ContentSummaryTransferable;
import com.realobjects.edf.transfer.ExportParam;
import com.realobjects.util.dom.BoundaryContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.Application;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Exports a {@code Transferable} with <code>ContentSummary</code> objects.
 *
 */
public class ContentSummaryExportFlavor extends
      AbstractExportFlavor {
   /**
    * Creates a new instance.
    * 
    * @param pApplication the application associated with this action
    * @param pXHTMLPropertyBinding the binding associated with this action
    */
   public ContentSummaryExportFlavor(final Application pApplication,
         final XHTMLPropertyBinding pXHTMLPropertyBinding) {
      // The flavor id and the content-summary list flavor identify this export, and the import
      // flavor registers the same list flavor.
      super("com.drasatia.studio.core.editors.xhtml.ContentSummaryFlavor",
            ContentSummaryTransferable.CONTENT_SUMMARY_LIST, pApplication,
            pXHTMLPropertyBinding);
   }

   /**
    * {@inheritDoc}
    */
   @SuppressWarnings("unchecked")
   public Object transformDocumentRanges(final ExportParam pExportParam) {
      ListPropertyBinding relationsBinding = mXHTMLPropertyBinding.getRelationsBinding();

      List<ContentSummary> data = new ArrayList<ContentSummary>();

      for (BoundaryContainer t : pExportParam.getRanges()) {
         Node startContainer = t.getStartContainer();

         // A range that starts inside text covers character data rather than whole elements, so no
         // object list can be built.
         if (startContainer instanceof Text) {
            return null;
         }

         NodeList childNodes = startContainer.getChildNodes();

         // The offsets index the start container's children, with the end excluded; start 2 and
         // end 4 export children 2 and 3.
         for (int i = t.getStartOffset(), l = t.getEndOffset(); i < l; i++) {
            Node node = childNodes.item(i);
            NamedNodeMap attributes = node.getAttributes();
            // Only element nodes have an attribute map, so text or comment nodes get no id and end
            // in the null return below.
            Node idAttr = attributes != null ? attributes.getNamedItem("id") : null;

            ContentSummary summary = idAttr != null ? getContentSummaryById(relationsBinding,
                  idAttr.getNodeValue()) : null;

            if (summary == null) {
               return null;
            }

            data.add(summary);
         }
      }

      return Collections.unmodifiableList(data);
   }

   @SuppressWarnings("unchecked")
   private ContentSummary getContentSummaryById(
         final ListPropertyBinding pRelationsBinding, final String pId) {
      ContentSummary summary = null;

      if (pId != null && !StringUtils.isBlank(pId)) {
         // Ids may carry a leading underscore, so an underscore plus a UUID and the bare UUID both
         // match; text that does not parse as a UUID gives null.
         String uuid = pId.startsWith("_") ? pId.substring(1) : pId;
         UUID syntheticId;
         try {
            syntheticId = UUID.fromString(uuid);
         } catch (IllegalArgumentException ex) {
            return null;
         }

         for (Iterator<AbstractPropertyBinding> e =
               pRelationsBinding.getListModel().iterator(); e.hasNext();) {
            AbstractPropertyBinding binding = e.next();
            // Each list entry's domain value is cast to ContentSummary, and the first one whose
            // synthetic id equals the parsed UUID is used.
            ContentSummary tmp = (ContentSummary) binding.getDomainValue();

            if (syntheticId.equals(tmp.getSyntheticID())) {
               // The match is passed to the ContentSummary constructor, and that new instance is
               // returned instead of the list entry itself.
               summary = new ContentSummary(tmp);
               break;
            }
            
         }
      }

      return summary;
   }
}
