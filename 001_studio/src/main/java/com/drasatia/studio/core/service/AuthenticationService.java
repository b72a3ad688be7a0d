package com.drasatia.studio.core.service;

import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * A service that validates URIs in the context of authentication.
 */
public final class AuthenticationService extends AbstractStudioService {
  /**
   * Keyed by service name; adding an existing name replaces its URI.
   */
  private final Map<String, URI> mServices;
  
  public AuthenticationService() {
    mServices = new HashMap<String, URI>();
  }

  /**
   * @return a read-only view of the authentication service URIs.
   */
  public Map<String, URI> getServices() {
    return Collections.unmodifiableMap( mServices );
  }
  
  /**
   * Adds a service with a particular name and URI.
   */
  public void addService( String pName, URI pURI ) {
    Validate.notEmpty( pName, "Name cannot be empty" );
    // Relative URIs are rejected because isAuthenticated needs a host and port; a null URI fails
    // with a NullPointerException.
    Validate.isTrue( pURI.isAbsolute(), "Service URI is not absolute: ", pURI );
    mServices.put( pName, pURI );
  }
  
  /**
   * Does nothing.
   */
  @Override
  protected void startService() throws Exception {
  }

  /**
   * Does nothing.
   */
  @Override
  protected void stopService() throws Exception {
  }

  /**
   * Checks if the requesting URL matches the host and port of a registered service URI.
   */
  public boolean isAuthenticated( URL pRequestingURL ) {
    for( URI serviceURI : mServices.values() ) {
      if( ((serviceURI.getPort() == pRequestingURL.getPort()) ||
          (serviceURI.getPort() == pRequestingURL.getDefaultPort() && serviceURI.getScheme().equalsIgnoreCase( pRequestingURL.getProtocol())) ) &&
          serviceURI.getHost().equals( pRequestingURL.getHost()) ) {
        return true;
      }
    }
    // Also the result when no service is registered.
    return false;
  }
}
