/*
 * Copies an existing content reference through DefaultContentReference and attaches a server-side
 * Handle, whose URI other item-list tasks use as a delete target or as the point to insert after.
 */
package com.drasatia.studio.core.itemlist;

import com.drasatia.domain.ContentReference;
import com.drasatia.domain.HandleContentReference;
import com.drasatia.studio.core.dnd.DefaultContentReference;

import java.net.URI;
import java.util.Objects;

/**
 * Implementation of {@link HandleContentReference}.	
 * 
 */
public class DefaultHandleContentReference extends DefaultContentReference
		implements HandleContentReference {

	
	private final Handle mHandle;

	

	public DefaultHandleContentReference(
			final ContentReference pContentReference, final Handle pHandle ) {
		super( pContentReference );
		// The handle is required; a null handle fails at once with a NullPointerException.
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
