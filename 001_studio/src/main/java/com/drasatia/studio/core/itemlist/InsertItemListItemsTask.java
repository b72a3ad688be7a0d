/*
 * Sends new list items to the server in blocks. Each block is posted as a text/uri-list to the
 * handle of the item it follows, or to the list URI when it starts at the top. Each XHTML response
 * is parsed into handles and published. process then replaces the matching model entries, by URI,
 * with copies that carry those handles. On success the list's refresh action runs, and a not-found
 * failure shows the outdated-list dialog.
 */
package com.drasatia.studio.core.itemlist;

import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceAdapter;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.common.util.URIListUtil;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentReference;
import com.drasatia.domain.HandleContentReference;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.search.ResultList;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.Action;

import nu.xom.Document;

/**
 * Task which persists an updated list. The new items are split into blocks of consecutive indexes;
 * each block is put into the {@link #mBlocks} map under the handle of the item it follows. 
 * 
 */
class InsertItemListItemsTask extends StudioTask<Void, Map<URI, HandleContentReference>> {

	
	private final ItemList mItemList;
	/**
	 * A HashMap, so blocks are sent in no set order; within a block a LinkedHashMap keeps the
	 * items in insertion order.
	 */
	private final Map<URI, Map<URI, ContentReference>> mBlocks = new HashMap<>();
	
	
	public InsertItemListItemsTask( final ItemList pItemList, 
			final Map<Integer, ContentReference> pNewInboxItems, final String pResourcePrefix ) {
		super( pResourcePrefix, true );
		mItemList = pItemList;
		
		// Example: keys 3, 4 and 7 make one block after the item at index 2 holding items 3 and 4,
		// and another block after index 6 holding item 7.
		int previousIndex = -1;
		Map<URI, ContentReference> currentBlock = null;
		
		// Create blocks of new inbox items, where each block starts after an existing item. 
		for ( final Entry<Integer, ContentReference> newInboxItem : pNewInboxItems.entrySet() ) {
			if ( currentBlock == null || newInboxItem.getKey() != previousIndex + 1 ) {
				// Create a new block.
				currentBlock = new LinkedHashMap<URI, ContentReference>();
				// getHandle runs here, against the model before the new items are inserted; a
				// block starting at index 0 is keyed by the list URI itself.
				mBlocks.put( getHandle( newInboxItem.getKey() - 1 ), currentBlock );
			}
			
			final ContentReference contentReference = newInboxItem.getValue();
			// Items are keyed by URI, so duplicate URIs within a block collapse into one entry.
			currentBlock.put( URI.create( contentReference.getURI() ), contentReference );
			previousIndex = newInboxItem.getKey();
		}
	}
	
	
	private URI getHandle( final int pIndex ) {
		// Any position other than -1 requires the model item there to be a HandleContentReference.
		return pIndex == -1
				? (URI)mItemList.getContent().getProperty( ContentDescriptorArchetypes.LIST_URI )
				: ((HandleContentReference)mItemList.getModel().get( pIndex )).getHandleObject().getURI();
	}


	@Override
	protected Void doInBackground() throws IOException {
		final Client client = getClient();
		
		for ( final Entry<URI, Map<URI, ContentReference>> block : mBlocks.entrySet() ) {
			if ( isCancelled() ) {
				break;
			}
			
			URI target = block.getKey();
			Map<URI, ContentReference> contentReferences = block.getValue();
			final ResourceHandle handle = new ResourceHandle( target );
			// The block's URIs are posted as a uri-list, and the response is requested as XHTML so
			// it can be parsed for handles.
			final Resource resource = client.process(
					new ResourceAdapter( handle.toUnconditional(), URIListUtil.fromURIList( contentReferences.keySet() ) ), 
					"text/uri-list",
					// Always use XHTML even for lists.
					Arrays.asList( "application/xhtml+xml" ),
					null );
			try {
				// Each block is published as soon as it is processed; an IOException while parsing
				// a block is printed, that block is skipped and the remaining blocks still run.
				publish( getContentReferences( target, contentReferences, resource ) );
			}
			catch ( IOException e )
			{
				System.out.println( "Exception caught: " + e );
			}
		}
		
		return null;
	}

	
	private Map<URI,HandleContentReference> getContentReferences( URI pTarget, Map<URI, ContentReference> pContentReferences, Resource pResource ) throws IOException {
		final Map<URI, HandleContentReference.Handle> handles = new LinkedHashMap<URI, HandleContentReference.Handle>( pContentReferences.size() );
		// Handles are filled from the server's response; only items whose URI appears there get a
		// handle, and the others are left out of the published map.
		ItemListHelper.populateHandles( handles, pTarget, (Document)pResource.getData() );
		
		final Map<URI, HandleContentReference> contentReferences = new HashMap<URI, HandleContentReference>();
		
		for ( final Entry<URI, ContentReference> entry : pContentReferences.entrySet() ) {
			URI uri = entry.getKey();
			HandleContentReference.Handle handle = handles.get( uri );
			if ( handle != null ) {
				final ContentReference contentReference = entry.getValue();
				final DefaultHandleContentReference handleContentReference = new DefaultHandleContentReference( contentReference, handle );
				contentReferences.put( uri, handleContentReference );
			}
		}
		
		return contentReferences;
	}

	
	@Override
	protected void process( final List<Map<URI,HandleContentReference>> pChunks ) {
		super.process( pChunks );
		
		final ResultList resultList = mItemList.getResultList();
		resultList.saveSelection();

		try {
			for ( int i = 0; i < mItemList.getModel().size(); i++ ) {
				ContentReference item = (ContentReference)mItemList.getModel().get( i );
				URI itemURI = URI.create( item.getURI() );
				for ( Map<URI, HandleContentReference> handles : pChunks ) {
					for ( Entry<URI, HandleContentReference> entry : handles.entrySet() ) {
						if ( entry.getKey().equals( itemURI ) ) {
							mItemList.getModel().remove( i );
							mItemList.getModel().add( i, entry.getValue() );
						}
					}
				}
			}
		}
		finally {
			resultList.restoreSelection();
		}
	}
	

	@Override
	protected void succeeded( final Void pResult ) {
		super.succeeded( pResult );
		
		// The refresh action is looked up by key; when it is absent, nothing is refreshed.
		final Action refreshAction = mItemList.getResultList().getActionMap().
				get( "com.drasatia.studio.core.itemlist.ItemList.refresh" );
		if ( refreshAction != null ) {
			refreshAction.actionPerformed( null );
		}
	}


	private Client getClient() {
		return ContentStudio.getInstance().getClient();
	}

	
	@Override
	protected void failed( final Throwable pCause ) {
		super.failed( pCause );
		
		// Only a FileNotFoundException, such as a missing target handle, shows the outdated-list
		// dialog; other failures get only the base handling.
		if ( pCause instanceof FileNotFoundException ) {
			mItemList.showMessageDialog( "com.drasatia.studio.core.itemlist.ItemList.outdated" );
		}
	}
}
