/*
 * Handles drag-and-drop and paste of content references into an item list, with the target list
 * supplied by subclasses through getItemList. canImportNow accepts only the content-reference-list
 * flavor. importDataNow works out an insert index from the drop location or the current selection
 * and passes it to importDataAt. importDataAt refuses mixed reorders and legacy content, drops
 * pinned items and copies references that come from elsewhere. It then starts an
 * InsertItemListItemsTask for the server and inserts the same items into the list model straight
 * away through ItemListInserter.
 */
package com.drasatia.studio.core.itemlist;

import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentReference;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.Metadata;
import com.drasatia.studio.core.dnd.ContentSummaryTransferable;
import com.drasatia.studio.core.dnd.DefaultContentReference;
import com.drasatia.studio.core.search.ContentListTransferHandler;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;

import org.apache.commons.lang.StringEscapeUtils;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public abstract class AbstractItemListTransferHandler
		extends ContentListTransferHandler {

	
	/**
	 * Both values are fetched once, at construction, from application singletons, so the
	 * application and ContentStudio must be initialised before any handler is created; mMetadata
	 * supplies the type labels in the legacy-content message.
	 */
	protected final ResourceMap	mResourceMap;
	protected final Metadata mMetadata;

	
	
	
	/**
	 * pAllowInternalDrop is passed to the superclass and controls whether drops into the component
	 * that started the drag are allowed.
	 */
	public AbstractItemListTransferHandler( final boolean pAllowInternalDrop ) {
		super( pAllowInternalDrop );
		mResourceMap = Application.getInstance().getContext()
				.getResourceMap();
		mMetadata = ContentStudio.getInstance().getMetadata();
	}
	
	
	/**
	 * For a paste this is called twice, once to read the selection for the index and once for the
	 * import itself; for a drop it is called once.
	 */
	protected abstract ItemList getItemList( final TransferSupport pSupport );
	
	
	@Override
	public int getSourceActions( final JComponent pComponent ) {
		// Lets items be either copied or moved out of the list.
		return TransferHandler.COPY_OR_MOVE;
	}

	
	@Override
	public boolean canImportNow( final TransferSupport pTransferSupport ) {
		boolean result = false;
		
		// Only the flavor is checked; the drop index and the kinds of items are checked later, in
		// importDataAt.
		if ( pTransferSupport.isDataFlavorSupported( ContentSummaryTransferable.CONTENT_REFERENCE_LIST ) ) {
			result = true;
		}
		
		return result;
	}

	
	@Override
	public boolean importDataNow( final TransferSupport pSupport ) {		
		boolean result = false;
		
		try {
			final int index;
			
			if ( pSupport.isDrop() ) {
				// The cast assumes the drop target is a JList.
				final JList.DropLocation location = (JList.DropLocation) pSupport.getDropLocation();
				index = location.getIndex();
			}
			else {
				final int selectedIndex = getItemList( pSupport ).getResultList().getSelectedIndex();
				// A paste goes in at the selected row, or at the top when nothing is selected (-1
				// becomes 0).
				index = selectedIndex < 0 ? 0 : selectedIndex;
			}
			
			result = importDataAt( pSupport, getItemList( pSupport ), index );
		}
		catch ( Throwable t ) {
			t.printStackTrace();
		}
		
		return result;
	}
	

	@SuppressWarnings("unchecked")
	protected boolean importDataAt( final TransferSupport pSupport, final ItemList pItemList, final int pIndex ) 
			throws UnsupportedFlavorException, IOException {
		final Transferable transferable = pSupport.getTransferable();
		Collection<ContentReference> itemsToImport = (List<ContentReference>)
				transferable.getTransferData( ContentSummaryTransferable.CONTENT_REFERENCE_LIST );
		
		// True when the drop lands back in the list that started the drag, that is, a reorder
		// within the list.
		final boolean sameAsSource = isSource( (JComponent)
				pSupport.getComponent() );

		// It's not allowed to have children that are a mix of editor list and web list items.
		if ( sameAsSource ) {
			if ( pItemList.supportsPinning() && 
					ItemListHelper.getSelectionType( itemsToImport ) == ItemListHelper.SelectionType.MIXED ) {
				pItemList.showMessageDialog( "com.drasatia.studio.core.itemlist.ItemList.mixed" );
				return false;
			}
		}
		else {
			// Items from another source must all be non-legacy; a single legacy item blocks the
			// whole import, and the dialog lists every offending item.
			final List<ContentReference> legacyContentReferences
				= getLegacyContentReferences( itemsToImport );
			if ( !legacyContentReferences.isEmpty() ) {
				final String message = getLegacyContentsMessage( legacyContentReferences );
				pItemList.showMessageDialog(
						"com.drasatia.studio.core.itemlist.ItemList.legacy",
						message );
				
				return false;
			}
			
			if ( pItemList.supportsPinning() ) {
				// Remove items that cannot be moved.
				itemsToImport = Collections2.filter( itemsToImport, new Predicate<ContentReference>() {
	
					@Override
					public boolean apply( ContentReference pContentReference ) {
						return !pItemList.isPinned( pContentReference );
					}
				} );
			}
			// Copy the references.
			itemsToImport = Collections2.transform( itemsToImport, new Function<ContentReference, ContentReference>() {
	
				@Override
				public ContentReference apply( ContentReference pContentReference ) {
					return new DefaultContentReference( pContentReference );
				}
			} );
		}
		// Nothing to do...
		if ( itemsToImport.isEmpty() ) {
			return false;
		}
		
		final ListSelectionModel selectionModel = pItemList.getResultList().getSelectionModel();
		// While the selection is adjusting, listeners that skip adjusting events (such as
		// DeleteItemListItemsAction) ignore the clear and the inserts and react once, when the
		// finally block ends adjusting.
		selectionModel.setValueIsAdjusting( true );
		selectionModel.clearSelection();
		
		try {
			// This must run before the inserter changes the model, because the task's constructor
			// reads the handle of the existing item at pIndex - 1 from the model.
			executeTask( pItemList, pIndex, itemsToImport );
			
			// Everything is either present or being scheduled for insertion. It's safe to optimistically show 
			// the items until the completion of the task.
			final ItemListInserter<ContentReference> inserter = new ItemListInserter<ContentReference>(
					pItemList.getModel(), 
					pIndex, 
					itemsToImport, 
					pItemList.supportsPinning(),
					new ContentReferenceCallback() );
			// The inserter places the items at pIndex in the model, using the callback to respect
			// pinned items and to match items by URI.
			inserter.process();
		}
		finally {
			// Always reset, so selection listeners resume even when the task or the insert throws.
			selectionModel.setValueIsAdjusting( false );
		}
		
		return true;
	}
	

	private void executeTask( final ItemList pItemList, final int pIndex, final Collection<ContentReference> pItems ) {
		int insertionIndex = pIndex;

		// The items get consecutive indexes starting at pIndex; for example pIndex 3 with three
		// items gives keys 3, 4 and 5, which the task sends as one block after the item at index
		// 2.
		SortedMap<Integer, ContentReference> added = new TreeMap<>();
		for ( ContentReference item : pItems ) {
			added.put( insertionIndex++, item );
		}
		
		InsertItemListItemsTask insertTask = new InsertItemListItemsTask(
				pItemList, 
				added,
				pItemList.getResourcePrefix() + ".InsertItemsTask" );
		
		insertTask.execute();
	}
	
	
	/**
	 * Returns the items whose content type ContentDescriptorArchetypes marks as legacy, in
	 * iteration order; the list is empty when none are legacy.
	 */
	private List<ContentReference> getLegacyContentReferences( final Collection<ContentReference> pItemsToImport ) {
		final List<ContentReference> legacy = new ArrayList<ContentReference>();
		
		for ( final ContentReference reference : pItemsToImport ) {
			if ( ContentDescriptorArchetypes.isLegacyContentType( reference.getContentType() ) ) {
				legacy.add( reference );
			}
		}
		
		return legacy;
	}
	
	
	/**
	 * Builds one HTML list entry per item: the escaped display name followed by the descriptor
	 * label in brackets, so "Old story" of a type labelled "Article" becomes <li>Old story
	 * (Article)</li>. The capacity of 100 characters per item is only an initial size.
	 */
	private String getLegacyContentsMessage( final List<ContentReference> pLegacyContentReferences ) {
		final StringBuilder builder = new StringBuilder( pLegacyContentReferences.size() * 100 );
		
		for ( final ContentReference reference : pLegacyContentReferences ) {
			builder.append( "<li>" ).
			append( StringEscapeUtils.escapeHtml( reference.getDisplayName() ) )
			.append( " (" )
			.append( mMetadata.getContentDescriptor( reference.getContentType() ).getLabel() )
			.append( ")</li>" );
		}
		
		return builder.toString();
	}
	
	
	/**
	 * Callback for inserting {@link ContentReference}s into a model.
	 * 
	 */
	private static class ContentReferenceCallback 
			implements ItemListInserter.Callback<ContentReference> {

		
		/**
		 * The pin state is read from the item itself through ItemListHelper, not from a list.
		 */
		@Override
		public boolean isPinned( final ContentReference pItem ) {
			return ItemListHelper.isPinned( pItem );
		}

		
		@Override
		public boolean equals( final ContentReference pItem1, final ContentReference pItem2 ) {
			// Two items match when their URIs are equal, so a copy and its original count as the
			// same item.
			return pItem1.getURI().equals(  pItem2.getURI() );
		}
	}
}
