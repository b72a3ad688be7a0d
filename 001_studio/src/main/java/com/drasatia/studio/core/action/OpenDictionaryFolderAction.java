/*
 * Opens the configured dictionary folder in the platform's file browser through java.awt.Desktop,
 * does nothing when the folder is null or absent, and logs a severe message if opening fails.
 */
package com.drasatia.studio.core.action;

import com.drasatia.studio.core.ContentStudio;
import com.drasatia.swing.ConfiguredAction;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

public class OpenDictionaryFolderAction extends ConfiguredAction {

  private final File mDictionaryFolder;

  public OpenDictionaryFolderAction(File pDictionaryFolder) {
    super("com.drasatia.studio.core.ContentStudio.display.dictionary.folder");
    mDictionaryFolder = pDictionaryFolder;
  }

  public void actionPerformed(ActionEvent pEvent) {
    // The null and existence checks come first, so an absent folder leaves the action silent
    // instead of reaching the Desktop call.
    if (mDictionaryFolder != null && mDictionaryFolder.exists()) {
      try {
        Desktop.getDesktop().open(mDictionaryFolder);
      }
      catch (IOException e) {
        ContentStudio.getInstance().getLogger()
          .log(Level.SEVERE, "Could not open dictionary folder "+mDictionaryFolder);
      }

    }
  }
}
