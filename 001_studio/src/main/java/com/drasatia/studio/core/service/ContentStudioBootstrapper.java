/*
 * Resolves the injected Web service URI against the Web Start URI when it is relative, then
 * registers it and launches the studio with it as the only argument.
 */
package com.drasatia.studio.core.service;

import com.drasatia.nursery.Inject;
import com.drasatia.studio.core.ContentStudio;

import java.net.URI;

/**
 * Registers the web service URI and launches Content Studio.
 */
public class ContentStudioBootstrapper extends AbstractStudioService {
  @Inject private AuthenticationService mAuthenticationService;
  @Inject private URI mWebStartURI;
  @Inject private URI mWebServiceURI;

  @Override
  protected void startService() throws Exception {
    validateNotNull( mAuthenticationService, "AuthenticationService" );
    validateNotNull( mWebServiceURI, "WebServiceURI" );

    URI webServiceURI = mWebServiceURI;
    if( !webServiceURI.isAbsolute() && mWebStartURI != null ) {
      validateNotNull( mWebStartURI, "WebStartURI" );
      webServiceURI = mWebStartURI.resolve( webServiceURI );
    }
    // Registered before launch so isAuthenticated can match requests to this host and port.
    mAuthenticationService.addService( "webservice", webServiceURI );
    mLogger.info( "Starting Content Studio using Web service URI:" + webServiceURI );

    ContentStudio.launch( ContentStudio.class, new String[] { webServiceURI.toString() } );
  }

  @Override
  protected void stopService() throws Exception {
  }

}
