/*
 * Contract for a named login provider with auth and token paths, plus authenticate returning a
 * User.
 */
package com.drasatia.studio.core.auth;

import com.drasatia.studio.core.User;

import java.net.URI;

public interface OpenIDProvider 
{
	public String getName();
	
	public String getAuthURI();
	
	public String getTokenURI();
	
	public User authenticate(URI pBaseURI) throws Exception;
}
