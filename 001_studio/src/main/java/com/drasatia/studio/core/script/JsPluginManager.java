/*
 * Finds plugin directories under a root given by the com.drasatia.script.root system property,
 * reads each directory's package.json for the main file, name and version, and hands the resulting
 * JavaScriptPlugin to the ScriptEngine. executeScriptFromRoot starts a task on the studio's
 * secondary task service: doInBackground scans and parses the directories, and publishes each new
 * plugin so that process can evaluate it. A repeated name and version is skipped.
 * executeJavaScriptPlugin evaluates a single plugin outside that task.
 */
package com.drasatia.studio.core.script;

import com.drasatia.common.util.JSONMap;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.swing.SwingHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class JsPluginManager {
  private final Logger mLogger = Logger.getLogger(getClass().getName());

  /**
   * Read once at class load; the field is package-visible and not final, so code in this package
   * can point the scan elsewhere.
   */
  static String SCRIPT_ROOT_DIRECTORY = System.getProperty("com.drasatia.script.root", "");

  private static final String PACKAGE_FILE_NAME = "package.json";

  private static final String VERSION_KEY = "version";

  private static final String NAME_KEY = "name";

  private static final String MAIN = "main";

  private ScriptEngine mScriptEngine;

  public JsPluginManager(ScriptEngine pScriptEngine) {
    mScriptEngine = pScriptEngine;
  }

  /**
   * parsePackageFile never throws for unreadable or malformed JSON, so checking main, name and
   * version is left to the JavaScriptPlugin constructor.
   */
  public JavaScriptPlugin loadJavaScriptPlugin(File pScriptDirectory) {

    File packageFile = new File(pScriptDirectory, PACKAGE_FILE_NAME);
    JSONMap parsedData = parsePackageFile(packageFile);
    String scriptFileName = parsedData.getAsString(MAIN);
    String pluginName = parsedData.getAsString(NAME_KEY);
    String version = parsedData.getAsString(VERSION_KEY);
    return new JavaScriptPlugin(pScriptDirectory.getAbsolutePath(), scriptFileName, pluginName, version);
  }

  /**
   * Evaluation is handed to SwingHelper.runOnEDT, and script errors are logged rather than
   * propagated, so the caller never sees them.
   */
  public void executeJavaScriptPlugin(final JavaScriptPlugin pJavaScriptPlugin) {

    SwingHelper.runOnEDT(new Runnable() {

      @Override
      public void run() {
        try {
          mScriptEngine.eval(pJavaScriptPlugin, pJavaScriptPlugin.getScript(), pJavaScriptPlugin.getFileName());
        } catch (ScriptException e) {
          mLogger.log(Level.WARNING, "Error while executing java script plugin.", e);
        }
      }

    });

  }

  public void executeScriptFromRoot() {
    new JsPluginLoadingTask().execute(ContentStudio.getInstance().getSecondaryTaskService());
  }

  /**
   * Logs and returns an empty map when the file cannot be read or parsed.
   */
  private JSONMap parsePackageFile(File mPackageFile) {
    JSONMap jsonMap = new JSONMap();

    try {
      String packageInformation = FileUtils.readFileToString(mPackageFile);
      jsonMap = new JSONMap(packageInformation);
    } catch (IOException e) {
      mLogger.log(Level.WARNING, "Failed to parse " + mPackageFile.getAbsolutePath());
    } catch (IllegalArgumentException e) {
      mLogger.log(Level.WARNING, "Wrong Json format", e);
    }
    return jsonMap;
  }

  /**
   * Returns only visible subdirectories that contain a package.json; a missing or unreadable root
   * gives an empty list. Arrays.asList gives a fixed-size list, and its order follows
   * File.listFiles, which is unspecified.
   */
  List<File> getAllScriptDirectory() {
    File rootDirectory = new File(SCRIPT_ROOT_DIRECTORY);
    List<File> scriptFiles = new ArrayList<>();

    if (rootDirectory.exists()) {

      File[] listFiles = rootDirectory.listFiles(new FileFilter() {
        @Override
        public boolean accept(File pFile) {
          if (pFile.isDirectory() && !pFile.isHidden()) {
            File file = new File(pFile, PACKAGE_FILE_NAME);
            return file.exists();
          } else {
            return false;
          }
        }
      });
      // listFiles returns null when the root is not a readable directory
      if (listFiles != null) {
        scriptFiles = Arrays.asList(listFiles);
      }
    }
    return scriptFiles;

  }

  /**
   * Clears every scope on the engine, not the scope of one plugin.
   */
  public void removePlugin() {
    mScriptEngine.clearAllScope();
  }

  private class JsPluginLoadingTask extends StudioTask<Void, JavaScriptPlugin> {

    protected JsPluginLoadingTask() {
      super("com.drasatia.studio.core.script.JsPluginManager.JsPluginLoadingTask", false);
    }

    @Override
    protected Void doInBackground() throws Exception {
      // The set uses JavaScriptPlugin's name-and-version equality, so when two directories declare
      // the same pair, the first in listing order wins and the other is logged and skipped.
      Set<JavaScriptPlugin> loadedPlugins = new HashSet<>();
      List<File> scriptDirectories = getAllScriptDirectory();

      for (File scriptDirectory : scriptDirectories) {
        // Each directory is guarded on its own, so one broken plugin does not stop the rest of the
        // scan.
        try {
          JavaScriptPlugin javaScriptPlugin = loadJavaScriptPlugin(scriptDirectory);

          if (loadedPlugins.contains(javaScriptPlugin) == false) {
            loadedPlugins.add(javaScriptPlugin);
            publish(javaScriptPlugin);
          } else {
            mLogger.log(Level.INFO, "Ignoring plugin. Plugin is already loaded: " + javaScriptPlugin);
          }
        } catch (IllegalArgumentException e) {
          mLogger.log(Level.WARNING, "Error while initializing java script plugin.", e);
        } catch (Exception e) {
          mLogger.log(Level.WARNING, "Error in java script plugin.", e);
        }
      }
      return null;
    }

    @Override
    protected void process(List<JavaScriptPlugin> pPlugins) {
      for (JavaScriptPlugin javaScriptPlugin : pPlugins) {
        try {
          mScriptEngine.eval(javaScriptPlugin, javaScriptPlugin.getScript(), javaScriptPlugin.getFileName());
        } catch (ScriptException e) {
          mLogger.log(Level.WARNING, "Error while executing java script plugin.", e);
        }
      }
    }
  }
}
