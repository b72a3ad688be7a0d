package com.drasatia.studio.browser;

/**
 * <code>BrowserComponentEvent</code> represents events send by a <code>BrowserComponent</code>
 * 
 * <br/>
 * 
 * The event type is determined by the name of the event listener.
 * 
 * @see BrowserComponentListener
 */
public class BrowserComponentEvent {

	/**
	 * The event has no type field; the listener method it is passed to tells which change it
	 * describes.
	 */
	private final BrowserComponent mBrowserComponent;
	/**
	 * All three values are stored as given with no checks. Any may be null, which the getters
	 * report as unknown.
	 */
	private final Object mOldValue;
	private final Object mNewValue;

	/**
	 * Instantiates a BrowserComponentEvent.
	 * 
	 * @param pBrowserComponent
	 *            the event source
	 * @param pOldValue
	 *            the old value
	 * @param pNewValue
	 *            the new value
	 */
	public BrowserComponentEvent(BrowserComponent pBrowserComponent, Object pOldValue, Object pNewValue) {
		mBrowserComponent = pBrowserComponent;
		mOldValue = pOldValue;
		mNewValue = pNewValue;
	}

	/**
	 * Returns the {@code BrowserComponent} source; or {@code null} if unknown.
	 * 
	 * @return the {@code BrowserComponent} source; or {@code null} if unknown
	 */
	public BrowserComponent getBrowser() {
		return mBrowserComponent;
	}

	/**
	 * Returns the old value of the property associated with this event; or {@code null} if
	 * unknown. The value will be {@code null} if the property value is unknown.
	 * 
	 * @return the old value; {@code null} if unknown
	 */
	public Object getOldValue() {
		return mOldValue;
	}

	/**
	 * Returns the new value of the property associated with this event; or {@code null} if
	 * unknown. The value will be {@code null} if the property value is unknown.
	 * 
	 * @return the new value; {@code null} if unknown
	 */
	public Object getNewValue() {
		return mNewValue;
	}
}
