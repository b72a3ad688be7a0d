/*
 * Base for OpenID providers whose getters return the three @Inject fields unchanged, leaving only
 * authenticate to subclasses.
 */
package com.drasatia.studio.core.auth;

import com.drasatia.nursery.Inject;

public abstract class AbstractOpenIDProvider implements OpenIDProvider
{
	@Inject
	private String mName;
	
	@Inject
	private String mProxyAuthURI;
	
	@Inject
	private String mProxyTokenURI;
	
	@Override
	public String getName()
	{
		return mName;
	}

	@Override
	public String getAuthURI() 
	{
		return mProxyAuthURI;
	}

	@Override
	public String getTokenURI() 
	{
		return mProxyTokenURI;
	}
}
