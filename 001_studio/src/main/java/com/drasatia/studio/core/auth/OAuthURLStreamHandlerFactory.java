/*
 * Gives http and https URLs a wrapper around the handlers that URL resolves for them when this
 * factory is built, so that connections to the current client's endpoint carry an Authorization
 * header. Those handlers are fetched by reflection in the constructor. Other protocols, or a
 * failed lookup, fall through to the superclass factory. The wrapper opens each connection through
 * the wrapped handler's protected openConnection, then adds a Bearer or Basic header taken from
 * the client's default challenge.
 */
package com.drasatia.studio.core.auth;

import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.OAuthWebClient;
import com.drasatia.common.protocol.DrasatiaURLStreamHandlerFactory;
import com.drasatia.studio.core.ContentStudio;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.httpcache4j.UsernamePasswordChallenge;

public class OAuthURLStreamHandlerFactory extends DrasatiaURLStreamHandlerFactory
{
	/**
	 * Reflective handle on URL's non-public static handler lookup, so it is invoked with a null
	 * receiver.
	 */
	private Method getURLStreamHandler;
	private URLStreamHandler defaultHttpHandler;
	private URLStreamHandler defaultHttpsHandler;

	public OAuthURLStreamHandlerFactory()
	{
		try {
			getURLStreamHandler = URL.class.getDeclaredMethod("getURLStreamHandler", String.class);
			getURLStreamHandler.setAccessible(true);
			
			// If either lookup throws, the stack trace is printed and that field stays null.
			defaultHttpHandler = (URLStreamHandler) getURLStreamHandler.invoke(null, "http");
			defaultHttpsHandler = (URLStreamHandler) getURLStreamHandler.invoke(null, "https");
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public final URLStreamHandler createURLStreamHandler(String pProtocol)
	{
		// without the JDK's handler (its lookup failed) the JDK serves the protocol itself
		if(pProtocol.equals("http") && defaultHttpHandler != null) {
			return new OAuthStreamHandler(defaultHttpHandler);
		}
		else if(pProtocol.equals("https") && defaultHttpsHandler != null) {
			return new OAuthStreamHandler(defaultHttpsHandler);
		}
		else {
			return super.createURLStreamHandler(pProtocol);
		}
	}
	
	private class OAuthStreamHandler extends URLStreamHandler
	{
		private final URLStreamHandler wrappedHandler;
		/**
		 * Stays null if the lookup fails; each later openConnection call then fails and returns
		 * null.
		 */
		private Method openConnection;
		
		public OAuthStreamHandler(URLStreamHandler pHandler)
		{
			wrappedHandler = pHandler;
			
			try {
				openConnection = URLStreamHandler.class.getDeclaredMethod("openConnection", URL.class);
				openConnection.setAccessible(true);
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
		@Override
		protected URLConnection openConnection(URL pUrl) throws IOException
		{
			try 
			{
				Client lClient = ContentStudio.getInstance().getClient();
				// The connection is opened before any auth check, so URLs for other hosts get it
				// unchanged.
				URLConnection lConn = (URLConnection) openConnection.invoke(wrappedHandler, pUrl);				
				
				if(lClient != null && lClient.getDefaultChallenge() != null) {
					URI lEndpoint = URI.create(lClient.getEndpoint());
					
					if(pUrl.getHost().equals(lEndpoint.getHost()) && pUrl.getPort() == lEndpoint.getPort()) {					
						String lAuthStr = null;
						
						if(lClient instanceof OAuthWebClient) {
							lAuthStr = String.format("Bearer %s", lClient.getDefaultChallenge().getIdentifier());										
						}
						else {
							UsernamePasswordChallenge lChallenge = (UsernamePasswordChallenge) lClient.getDefaultChallenge();
							// For identifier "a" and password "b" the token is "a:b", sent as
							// "Basic YTpi".
							String lToken = String.format("%s:%s", lChallenge.getIdentifier(), new String(lChallenge.getPassword()));
							lAuthStr = String.format("Basic %s", new String(Base64.encodeBase64(lToken.getBytes("UTF-8"))));
						}
						
						lConn.setRequestProperty("Authorization", lAuthStr);
					}
				}
				
				return lConn;
			}
			catch(Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}
	}
}
