/*
 * Holds one script plugin: its source text, read eagerly from a file in the plugin directory, that
 * file's absolute path, and the name and version that identify it. Identity rests only on name and
 * version, so two plugins with equal name and version compare equal even when they come from
 * different directories.
 */
package com.drasatia.studio.core.script;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class JavaScriptPlugin {
  private final Logger mLogger = Logger.getLogger(getClass().getName());

  private final String mScript;

  private final String mFileName;

  private final String mPluginName;

  private final String mVersion;

  private  String mPluginPath;

  public JavaScriptPlugin(String pPluginDirectory, String pFileName, String pPluginName, String pVersion) {
    Validate.notEmpty(pPluginDirectory, "plugin directory should not be null or empty");
    Validate.notEmpty(pFileName, "File name should not be null or empty");
    Validate.notEmpty(pPluginName, "Plugin name should not be null or empty");
    Validate.notEmpty(pVersion, "Version should not be null or empty");

    File jsScript = new File(pPluginDirectory, pFileName);
    // A missing file fails construction, but a read failure is only logged; the script then stays
    // empty and construction still succeeds.
    Validate.isTrue(jsScript.exists(), "No java script file found as: " + jsScript.getAbsolutePath());

    String script = "";
    try {
      // readFileToString without a charset argument decodes with the platform default charset.
      script = FileUtils.readFileToString(jsScript);
    } catch (IOException e) {
      mLogger.log(Level.WARNING, "Error while loading java script file: " + jsScript.getAbsolutePath());
    }

    mFileName = jsScript.getAbsolutePath();
    mScript = script;
    mPluginName = pPluginName;
    mVersion = pVersion;
    mPluginPath = pPluginDirectory;
  }

  public String getScript() {
    return mScript;
  }

  public String getFileName() {
    return mFileName;
  }

  public String getPluginName() {
    return mPluginName;
  }

  public String getVersion() {
    return mVersion;
  }

  public String getPluginPath() {
    return mPluginPath;
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this).append("pluginName", mPluginName).append("version", mVersion).toString();
  }

  @Override
  public int hashCode() {
    // hashCode and equals use the same two fields, which the duplicate check in JsPluginManager's
    // loading task relies on.
    return new HashCodeBuilder(11, 31).append(mPluginName).append(mVersion).toHashCode();
  }

  @Override
  public boolean equals(Object pOther) {
    // The instanceof test comes first, so it also rejects null.
    if (!(pOther instanceof JavaScriptPlugin)) {
      return false;
    }
    if (this == pOther) {
      return true;
    }
    JavaScriptPlugin other = (JavaScriptPlugin) pOther;
    return new EqualsBuilder().append(mPluginName, other.mPluginName).append(mVersion, other.mVersion).isEquals();
  }
}
