/*
 * Base Swing panel for browser components that keeps their BrowserComponentListener registrations
 * and gives subclasses one protected fire method per listener callback. A subclass calls the
 * matching fire method when its engine opens or closes a window, changes location, progress, title
 * or status, or loads a document. Each fire method notifies the listeners on the calling thread,
 * in the order they were added. setScriptExecutor throws unless a subclass overrides it.
 */
package com.drasatia.studio.browser;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JPanel;

import org.apache.commons.lang.Validate;

public abstract class AbstractBrowserComponent extends JPanel implements BrowserComponent {

	/**
	 * Named after the runtime subclass, so log entries show the concrete browser class rather than
	 * this base class.
	 */
	protected final Logger mLogger = Logger.getLogger(getClass().getName());

	protected final List<BrowserComponentListener> mListeners = new LinkedList<BrowserComponentListener>();

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drasatia.studio.browser.BrowserComponent#setScriptExecutor(com.drasatia.studio.browser.ScriptExecutor)
	 */
	public void setScriptExecutor(ScriptExecutor pScriptExecutor) {
		// Subclasses that take a script executor must override this method; the message names the
		// concrete class that did not.
		throw new UnsupportedOperationException("Not supported yet by: " + getClass().getName());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drasatia.studio.browser.BrowserComponent#getBrowserComponentListeners()
	 */
	public List<BrowserComponentListener> getBrowserComponentListeners() {
		// A read-only view over the live list, so later adds and removes show through it, but
		// callers cannot change the registrations.
		return Collections.unmodifiableList(mListeners);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.drasatia.studio.browser.BrowserComponent#addBrowserComponentListener(com.drasatia.studio
	 * .browser.BrowserComponentListener)
	 */
	public void addBrowserComponentListener(BrowserComponentListener pListener) {
		Validate.notNull(pListener, "Listener can not be null.");
		// The check uses equals, so adding the same listener twice is ignored and each listener
		// gets one call per event.
		if (!mListeners.contains(pListener)) {
			mListeners.add(pListener);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.drasatia.studio.browser.BrowserComponent#removeBrowserComponentListener(com.drasatia.studio
	 * .browser.BrowserComponentListener)
	 */
	public boolean removeBrowserComponentListener(BrowserComponentListener pListener) {
		Validate.notNull(pListener, "Listener can not be null.");
		// Returns false when the listener was never registered; a null listener is rejected by
		// Validate before the list is touched.
		return mListeners.remove(pListener);
	}

	/**
	 * A listener must not add or remove listeners from inside a callback, because changing the
	 * LinkedList during this loop makes its iterator throw ConcurrentModificationException. An
	 * exception from one listener stops delivery to the listeners after it.
	 */
	protected final void fireWindowOpening(BrowserComponentEvent pEvent) {
		for (BrowserComponentListener listener : mListeners) {
			listener.windowOpening(pEvent);
		}
	}

	protected final void fireWindowClosing(BrowserComponentEvent pEvent) {
		for (BrowserComponentListener listener : mListeners) {
			listener.windowClosing(pEvent);
		}
	}

	protected final void fireLocationChanging(BrowserComponentEvent pEvent) {
		for (BrowserComponentListener listener : mListeners) {
			listener.locationChanging(pEvent);
		}
	}

	protected final void fireLocationChanged(BrowserComponentEvent pEvent) {
		for (BrowserComponentListener listener : mListeners) {
			listener.locationChanged(pEvent);
		}
	}

	protected final void fireProgressChanged(BrowserComponentEvent pEvent) {
		for (BrowserComponentListener listener : mListeners) {
			listener.progressChanged(pEvent);
		}
	}

	protected final void fireTitleChanged(BrowserComponentEvent pEvent) {
		for (BrowserComponentListener listener : mListeners) {
			listener.titleChanged(pEvent);
		}
	}

	protected final void fireStatusChanged(BrowserComponentEvent pEvent) {
		for (BrowserComponentListener listener : mListeners) {
			listener.statusChanged(pEvent);
		}
	}

	protected final void fireDocumentChanged(BrowserComponentEvent pEvent) {
		for (BrowserComponentListener listener : mListeners) {
			listener.documentChanged(pEvent);
		}
	}
}
