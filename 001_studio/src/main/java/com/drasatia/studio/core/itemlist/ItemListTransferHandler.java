package com.drasatia.studio.core.itemlist;

import com.drasatia.domain.ContentReference;
import com.drasatia.studio.core.dnd.ContentSummaryTransferable;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * A TransferHandler to help DnD among ItemList's.
 * 
 */
public class ItemListTransferHandler extends AbstractItemListTransferHandler {

	private final ItemList mItemList;
	

	/**
	 * 
	 * @param pItemList
	 *            the ItemList this TransferHandler is created for.
	 * @param pAllowInternalDrop
	 *            whether drops within the same list are allowed.
	 */
	public ItemListTransferHandler(final ItemList pItemList, final boolean pAllowInternalDrop) {
		super (pAllowInternalDrop);
		mItemList = pItemList;
	}

	
	
	@Override
	protected ItemList getItemList(final TransferHandler.TransferSupport pSupport) {
		return mItemList;
	}
	
	/**
	 * Removes moved items from this item list when they were dropped elsewhere.
	 */
	@Override
	protected void exportDoneNow(JComponent pSource, Transferable pData, int pAction) {

        // Acts only on moves where isTarget(pSource) is false; copies and moves within this list
        // leave the model alone.
        if ((pAction == TransferHandler.MOVE) && (!isTarget(pSource))) {

            final Collection<String> exportedInboxItemsUris = new ArrayList<String>();
            try {
                // Unchecked cast: the flavor's data is taken to be a list of ContentReference.
                final List<ContentReference> contentReferences = 
                        (List<ContentReference>) pData.getTransferData(ContentSummaryTransferable.CONTENT_REFERENCE_LIST);
                for (ContentReference reference : contentReferences) {
                    // deleteItems compares these values with each model entry's edit URI, so an
                    // entry is removed only when the two are equal.
                    exportedInboxItemsUris.add(reference.getURI());
                }
            } catch (UnsupportedFlavorException | IOException e) {
                // A flavor or I/O failure is rethrown unchecked before anything is deleted.
                throw new RuntimeException(e);
            }

            mItemList.deleteItems(exportedInboxItemsUris);
        }
		
	}
	
	
}
