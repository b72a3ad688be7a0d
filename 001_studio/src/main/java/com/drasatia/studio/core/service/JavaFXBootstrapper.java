package com.drasatia.studio.core.service;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.SwingUtilities;

/**
 * Creates a JavaFX initialization sequence.
 */
public class JavaFXBootstrapper extends AbstractStudioService {

  @Override
  protected void startService() throws Exception {
    // Keeps the JavaFX runtime alive after its last window closes; only stopService ends it.
    Platform.setImplicitExit( false );
    // the first JFXPanel starts JavaFX in a nested event loop: here, not while a window is being built
    SwingUtilities.invokeAndWait(JFXPanel::new);
  }

  @Override
  protected void stopService() throws Exception {
    // Ends the JavaFX runtime for the whole application.
    Platform.exit();
  }

}
