package com.drasatia.studio.browser;

/**
 * BrowserComponentListener
 */
public interface BrowserComponentListener {

	/**
	 * Opening a new browser window is requested.
	 * 
	 * @param pEvent
	 *            the associated event
	 */
	public void windowOpening(BrowserComponentEvent pEvent);

	/**
	 * Close the window associated with the browser
	 * 
	 * @param pEvent
	 *            the associated event
	 */
	public void windowClosing(BrowserComponentEvent pEvent);

	/**
	 * Location is about to be changed.
	 * 
	 * @param pEvent
	 *            the associated event
	 */
	public void locationChanging(BrowserComponentEvent pEvent);

	/**
	 * Location has changed.
	 * 
	 * @param pEvent
	 *            the associated event
	 */
	public void locationChanged(BrowserComponentEvent pEvent);

	/**
	 * The progress has changed.
	 * 
	 * @param pEvent
	 *            the associated event
	 */
	public void progressChanged(BrowserComponentEvent pEvent);

	/**
	 * The title has changed.
	 * 
	 * @param pEvent
	 *            the associated event
	 */
	public void titleChanged(BrowserComponentEvent pEvent);

	/**
	 * The status message has changed.
	 * 
	 * @param pEvent
	 *            the associated event
	 */
	public void statusChanged(BrowserComponentEvent pEvent);

	/**
	 * A document has loaded.
	 * 
	 * @param pEvent
	 *            the associated event
	 */
	public void documentChanged(BrowserComponentEvent pEvent);
}
