package com.drasatia.studio.core.search;

import com.drasatia.domain.ContentReference;
import com.drasatia.domain.HandleContentReference;
import com.drasatia.studio.core.dnd.ContentSummaryTransferable;
import com.drasatia.studio.core.dnd.DefaultContentReference;
import com.drasatia.studio.core.dnd.InternalDropAwareTransferHandler;
import com.drasatia.studio.core.itemlist.DefaultHandleContentReference;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;

/**
 * A transfer handler used to drag and drop content items to and from a
 * JList. Takes care of drag from the content list. Is set as an external
 * transfer handler in this way.
 * 
 */
public class ContentListTransferHandler extends InternalDropAwareTransferHandler {

	/**
	 * Create a ContentListTransferHandler, which only takes care of drags
	 * from the results lists.
	 */
	public ContentListTransferHandler() {
		// Reordering is off, so this handler serves only drags out of the result list.
		this(false);
	}

	protected ContentListTransferHandler(boolean pSupportReordering) {
		super(pSupportReordering);
	}

	/**
	 * Creates a transferable for single or multiple selected rows.
	 * 
	 * @param pComponent
	 *            the source component.
	 * @return a transferable of the selected rows or <code>null</code>
	 *         if there was none.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected Transferable createTransferableNow(JComponent pComponent) {
		JList sourceList = (JList) pComponent;
		List<ContentReference> exportedValues = sourceList
				.getSelectedValuesList();
		// Returning null when nothing is selected means no drag starts.
		if (exportedValues.isEmpty()) {
			return null;
		}
		List<ContentReference> transferables = new ArrayList<ContentReference>(
				exportedValues.size());
		for (ContentReference value : exportedValues) {
			ContentReference contentReference;
			// HACK to handle handles
			if (value instanceof HandleContentReference) {
				HandleContentReference.Handle handle = ((HandleContentReference) value)
						.getHandleObject();
				contentReference = new DefaultHandleContentReference(
						value, handle);
			} else {
				contentReference = new DefaultContentReference(value);
			}
			transferables.add(contentReference);
		}
		// The array keeps the order of getSelectedValuesList, which is ascending list index.
		return new ContentSummaryTransferable(
				transferables.toArray(new ContentReference[transferables
						.size()]));
	}

	@Override
	public int getSourceActions(JComponent pComponent) {
		// Only COPY is offered, so a drop never removes items from the source list.
		return COPY;
	}

}
