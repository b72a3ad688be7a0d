package com.drasatia.studio.dnd;

import javax.swing.TransferHandler;

/**
 * StudioDropHandler
 */
public interface StudioDropHandler {

	/**
	 * @return the drop handler name
	 */
	public String getName();

	/**
	 * @see javax.swing.TransferHandler#canImport(javax.swing.TransferHandler.TransferSupport)
	 * 
	 * @param pTransferSupport
	 *            the transfer support passed to importData
	 * 
	 * @return {@code true} if this component can accept the data being transfered; {@code false}
	 *         otherwise
	 */
	public boolean canImport(TransferHandler.TransferSupport pTransferSupport);

	/**
	 * @see javax.swing.TransferHandler#importData(javax.swing.TransferHandler.TransferSupport)
	 * 
	 * @param pTransferSupport
	 *            the transfer support passed by the implementer of canImport
	 * 
	 * @return {@code true} if this component can accept the data being transfered; {@code false}
	 *         otherwise
	 */
	public boolean importData(TransferHandler.TransferSupport pTransferSupport);
}
