package com.drasatia.studio.browser;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * NavigationBrowserComponent extends the basic AbstractBrowserComponent with a navigation history
 * and methods for navigating forwards and backwards.
 */
public abstract class NavigationBrowserComponent extends AbstractBrowserComponent {

	private final List<URI> mHistory = new ArrayList<URI>();
	/**
	 * -1 means the history is empty; otherwise it indexes the entry currently shown.
	 */
	private int mHistoryIndex = -1;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drasatia.studio.browser.BrowserComponent#navigateBack()
	 */
	public synchronized boolean navigateBack() {
		if (mHistoryIndex <= 0) {
			return false;
		}
		mHistoryIndex--;
		return navigate(mHistoryIndex);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drasatia.studio.browser.BrowserComponent#navigateForward()
	 */
	public synchronized boolean navigateForward() {
		if (mHistoryIndex >= mHistory.size() - 1) {
			return false;
		}
		mHistoryIndex++;
		return navigate(mHistoryIndex);
	}

	/**
	 * Navigate the index without recording it in the history again.
	 * 
	 * @param pIndex
	 * @return the value {@code true} if the index url is successfully navigated
	 */
	private boolean navigate(int pIndex) {
		navigateImpl(mHistory.get(pIndex));
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drasatia.studio.browser.BrowserComponent#navigate(java.net.URI)
	 */
	public synchronized void navigate(URI pURI) {

		// Navigating after going back drops the forward entries. For example, [a, b, c] at index 0
		// becomes [a] before the new URI is added.
		mHistory.subList(mHistoryIndex + 1, mHistory.size()).clear();
		mHistory.add(pURI);

		// At most 10 entries are kept and the oldest is dropped, so the index is recomputed from
		// the size.
		if (mHistory.size() > 10) {
			mHistory.remove(0);
		}

		mHistoryIndex = mHistory.size() - 1;

		navigateImpl(pURI);
	}

	/**
	 * Invoke the actual navigation.
	 * 
	 * @param pURI
	 */
	public abstract void navigateImpl(URI pURI);
}
