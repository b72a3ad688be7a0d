package com.drasatia.studio.core.service;

import java.util.Locale;

/**
 * Sets the default locale to no_NO when the default locale's country is Norway.
 */
public class NorwegianLocaleResolver extends AbstractStudioService {

  @Override
  protected void startService() throws Exception {
    // Country codes are usually upper case ("NO"), hence the case-insensitive compare; the
    // language is then forced to "no".
    if( "no".equalsIgnoreCase( Locale.getDefault().getCountry() ) ) {
      Locale.setDefault( new Locale( "no", "NO" ) );
    }
  }

  @Override
  protected void stopService() throws Exception {
  }

}
