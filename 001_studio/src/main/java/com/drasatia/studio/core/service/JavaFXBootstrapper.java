package com.drasatia.studio.core.service;

import javafx.application.Platform;

/**
 * Creates a JavaFX initialization sequence.
 */
public class JavaFXBootstrapper extends AbstractStudioService {

  @Override
  protected void startService() throws Exception {
    Platform.setImplicitExit( false );
  }

  @Override
  protected void stopService() throws Exception {
    Platform.exit();
  }

}
