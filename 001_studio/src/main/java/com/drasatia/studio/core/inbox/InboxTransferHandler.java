/*
 * Drag-and-drop handler for a JList whose elements are inbox ItemLists. Export packages copies of
 * every content reference in the selected inbox, or the first when none is selected, into a
 * ContentSummaryTransferable; import targets the inbox under the drop location and inserts at
 * position 0. The export-done step only prints an exception trace.
 */
package com.drasatia.studio.core.inbox;

import com.drasatia.domain.ContentReference;
import com.drasatia.studio.core.dnd.ContentSummaryTransferable;
import com.drasatia.studio.core.dnd.DefaultContentReference;
import com.drasatia.studio.core.itemlist.AbstractItemListTransferHandler;
import com.drasatia.studio.core.itemlist.ItemList;
import com.drasatia.swing.ArrayListTableModel;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;

public class InboxTransferHandler extends AbstractItemListTransferHandler {

  public InboxTransferHandler(boolean pAllowInternalDrop) {
    super(pAllowInternalDrop);
  }

  /**
   * An empty inbox yields a null transferable; otherwise each reference is wrapped in a new
   * DefaultContentReference.
   */
  @Override protected Transferable createTransferableNow(JComponent pList) {
    Transferable transferable = null;

    ArrayListTableModel<ContentReference> model = getItemList((JList)pList).getModel();
    if (model.size() > 0) {
      List<ContentReference> result = new ArrayList<ContentReference>(model.size());
      for (Object value : model) {
        ContentReference contentReference = (ContentReference) value;
        result.add(new DefaultContentReference(contentReference));
      }
      transferable = new ContentSummaryTransferable(result.toArray(
          new ContentReference[result.size()]));
    }

    return transferable;
  }

  /**
   * Inserts at position 0 of the target inbox; any Throwable is printed and reported as false, so
   * a failure rejects the import.
   */
  @Override public boolean importDataNow(TransferHandler.TransferSupport pSupport) {
    try {
      JList inboxes = (JList) pSupport.getComponent();
      int index = indexOfItemList(pSupport, inboxes);
      ItemList targetInbox = (ItemList) inboxes.getModel().getElementAt(index);
      return importDataAt(pSupport, targetInbox, 0);
    }
    catch (Throwable e) {
      e.printStackTrace();
      return false;
    }
  }

  @Override protected void exportDoneNow(JComponent pSource, Transferable pData, int pAction) {
    new UnsupportedOperationException("dragging of inboxes not implemented").printStackTrace();
  }

  /**
   * A null support is rejected here; the private JList overload below covers lookups without one.
   */
  @Override protected ItemList getItemList(TransferHandler.TransferSupport pSupport) {
    if (pSupport == null) {
      throw new UnsupportedOperationException("only calls with TransferSupport supported");
    }
    JList inboxes = (JList) pSupport.getComponent();
    int index = indexOfItemList(pSupport, inboxes);
    return (ItemList) inboxes.getModel().getElementAt(index);
  }

  private int indexOfItemList(TransferHandler.TransferSupport pSupport, JList inboxes) {
    int index;
    // A drop uses the drop location's index; otherwise the selected index is used, with -1 (no
    // selection) mapped to 0.
    if (pSupport != null && pSupport.isDrop()) {
      index = ((JList.DropLocation) pSupport.getDropLocation()).getIndex();
    }
    else {
      int selectedIndex = inboxes.getSelectedIndex();
      index = selectedIndex < 0 ? 0 : selectedIndex;
    }
    return index;
  }

  /**
   * Passes null support, so the inbox always comes from the selection, or index 0.
   */
  private ItemList getItemList(JList pInboxes) {
    return (ItemList) pInboxes.getModel().getElementAt(indexOfItemList(null, pInboxes));
  }

}
