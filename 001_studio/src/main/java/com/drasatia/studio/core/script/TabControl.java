/*
 * Binds one URI to an editors area and forwards show and remove requests for that URI's pinned
 * tab. Both constructor arguments are checked and fail at once when null.
 */
package com.drasatia.studio.core.script;

import com.drasatia.studio.core.editors.EditorsAreaUI;

import java.net.URI;
import java.util.Objects;

public final class TabControl 
{
	private final URI mUri;
	private final EditorsAreaUI mEditorsAreaUI;

	public TabControl(final URI pUri, final EditorsAreaUI pEditorsAreaUI)
	{
		mUri = Objects.requireNonNull(pUri, "URI is null");
		mEditorsAreaUI = Objects.requireNonNull(pEditorsAreaUI, "EditorsAreaUI is null");
	}

	public URI getUri() 
	{
		return mUri;
	}
	
	public void show()
	{
		mEditorsAreaUI.showPinnedTab(mUri);
	}
	
	public void remove()
	{
		mEditorsAreaUI.removePinnedTab(mUri);
	}
}
