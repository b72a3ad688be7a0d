/*
 * Wraps a drag-and-drop Transferable so that callers can ask, by MIME type, whether string data is
 * offered, and then fetch that data.
 */
package com.drasatia.studio.core.script;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import org.apache.commons.lang.Validate;

public class DropControl {
  private  Transferable mTransferable;

  public DropControl(Transferable pTransferable) {
    Validate.notNull(pTransferable, "Transferable should not be null");
    mTransferable = pTransferable;
  }
 
  public boolean supports(String pMimeType) {
    // The flavor's representation class is fixed to String, and the MIME type also serves as its
    // display name, so only String-backed data for that type is matched.
    DataFlavor flavor = new DataFlavor(pMimeType + ";class=java.lang.String", pMimeType);

    return mTransferable.isDataFlavorSupported(flavor);
  }
  
  public Object getData(String pMimeType) {
    try {
      DataFlavor flavor = new DataFlavor(pMimeType + ";class=java.lang.String", pMimeType);
      return mTransferable.getTransferData(flavor);
    } catch (UnsupportedFlavorException e) {
      throw new ScriptException("Data is not available with the mimetype: " + pMimeType, e);
    } catch (IOException e) {
      throw new ScriptException("Can not read data with the mimetype: " + pMimeType, e);
    }
  } 
}
