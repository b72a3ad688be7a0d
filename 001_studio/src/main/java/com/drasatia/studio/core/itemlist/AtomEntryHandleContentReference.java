package com.drasatia.studio.core.itemlist;

import com.drasatia.domain.HandleContentReference;

import java.net.URI;
import java.util.Objects;

import org.apache.abdera.model.Entry;

/**
 * Implementation of {@link HandleContentReference} which wraps an item in a list. This is used to
 * reflect an item in a WS Atom feed which should track a handle URI.
 * 
 */
public class AtomEntryHandleContentReference extends AtomEntryContentReference
		implements HandleContentReference {

	
	private final Handle mHandle;

	
	/**
	 * Adds the required handle that tracks this entry's place in the list. The entry requirements
	 * come from the superclass.
	 */
	public AtomEntryHandleContentReference( final Entry pEntry, final Handle pHandle ) {
		super( pEntry );
		mHandle = Objects.requireNonNull( pHandle, "Handle is null" );
	}


	public URI getHandle() {
		return mHandle.getURI();
	}

	
	@Override
	public Handle getHandleObject() {
		return mHandle;
	}

	
}
