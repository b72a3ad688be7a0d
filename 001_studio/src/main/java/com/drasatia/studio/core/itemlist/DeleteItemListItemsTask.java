/*
 * Background task that removes list items on the server by deleting the handle URIs of the removed
 * items, one at a time. Only items that carry a handle are collected, at construction. A resource
 * that is already gone (not found) is ignored. Cancellation is checked before each delete, and
 * progress is reported at most about once per elapsed second.
 */
package com.drasatia.studio.core.itemlist;

import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.ContentReference;
import com.drasatia.domain.HandleContentReference;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;

import java.io.FileNotFoundException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Task to delete items from the item list by deleting the backing 'inbox items'. 
 * 
 */
class DeleteItemListItemsTask extends StudioTask<Void,Void> {
	
	
	private final List<URI> mHandlesToRemove = new ArrayList<>();

	
	public DeleteItemListItemsTask( 
			final Collection<ContentReference> pRemovedItems, final String pResourcePrefix ) {
		super( pResourcePrefix, true );
	
		for ( final ContentReference removedItem : pRemovedItems ) {
			// Items without a handle have no server-side entry to delete, so they are skipped.
			if ( removedItem instanceof HandleContentReference ) {
				HandleContentReference handleContentReference = (HandleContentReference)removedItem;
				mHandlesToRemove.add( handleContentReference.getHandleObject().getURI() );
			}
		}
	}
	
	
	@Override
	protected Void doInBackground() throws Exception {
		final Client client = ContentStudio.getInstance().getClient(); 
		long lastDuration = -1L;
		
		for ( int index = 0; index < mHandlesToRemove.size() && !isCancelled(); index++ ) {
			final URI handle = mHandlesToRemove.get( index );
			
			try {
				client.delete( new ResourceHandle( handle ).toUnconditional(), null );
			}
			catch ( FileNotFoundException e ) {
				// Ignore 404 - the item may already have been removed.
			}
			
			final long currentDuration = getExecutionDuration( TimeUnit.SECONDS );
			// lastDuration starts at -1, so the first delete always reports; after that a report
			// is sent only when the elapsed whole seconds grow. For example, ten deletes within
			// half a second report only "1 of 10".
			if ( lastDuration < currentDuration ) {
				message( "progress", index + 1, mHandlesToRemove.size() );
				lastDuration = currentDuration;
			}
		}
		
		return null;
	}	
}
