/*
 * Event emitter that is also a named menu action with an accelerator.
 */
package com.drasatia.studio.core.script;

import java.awt.event.ActionListener;

public interface EmitterAction extends EventEmitter {
  public ActionListener getSwingAction();
  
  public String getName();
  
  public String getAccelerator();
}
