/*
 * Gives an empty body for each of the eight BrowserComponentListener callbacks, so a listener only
 * has to override the events it handles. Each method ignores its event and returns without doing
 * anything.
 */
package com.drasatia.studio.browser;

/**
 * Declared abstract although it has no abstract methods, so it can only be used through a
 * subclass, typically an anonymous one.
 */
public abstract class BrowserComponentAdapter implements BrowserComponentListener {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drasatia.studio.browser.BrowserComponentListener#windowOpening(com.drasatia.studio.browser.BrowserComponentEvent)
	 */
	public void windowOpening(BrowserComponentEvent pEvent) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drasatia.studio.browser.BrowserComponentListener#windowClosing(com.drasatia.studio.browser.BrowserComponentEvent)
	 */
	public void windowClosing(BrowserComponentEvent pEvent) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drasatia.studio.browser.BrowserComponentListener#locationChanging(com.drasatia.studio.browser.BrowserComponentEvent)
	 */
	public void locationChanging(BrowserComponentEvent pEvent) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drasatia.studio.browser.BrowserComponentListener#locationChanged(com.drasatia.studio.browser.BrowserComponentEvent)
	 */
	public void locationChanged(BrowserComponentEvent pEvent) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drasatia.studio.browser.BrowserComponentListener#progressChanged(com.drasatia.studio.browser.BrowserComponentEvent)
	 */
	public void progressChanged(BrowserComponentEvent pEvent) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drasatia.studio.browser.BrowserComponentListener#titleChanged(com.drasatia.studio.browser.BrowserComponentEvent)
	 */
	public void titleChanged(BrowserComponentEvent pEvent) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drasatia.studio.browser.BrowserComponentListener#statusChanged(com.drasatia.studio.browser.BrowserComponentEvent)
	 */
	public void statusChanged(BrowserComponentEvent pEvent) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drasatia.studio.browser.BrowserComponentListener#documentChanged(com.drasatia.studio.browser.BrowserComponentEvent)
	 */
	public void documentChanged(BrowserComponentEvent pEvent) {

	}
}
