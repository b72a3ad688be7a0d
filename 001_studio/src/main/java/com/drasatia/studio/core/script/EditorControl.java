/*
 * Mutable holder for an editor's URI and display name, passed to scripts with editor events.
 */
package com.drasatia.studio.core.script;

public class EditorControl {
  private String mUri;

  private String mDisplayName;

  public String getUri() {
    return mUri;
  }

  public void setUri(String pUri) {
    mUri = pUri;
  }

  public String getDisplayName() {
    return mDisplayName;
  }

  public void setDisplayName(String pDisplayName) {
    mDisplayName = pDisplayName;
  }
}
