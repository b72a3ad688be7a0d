package com.drasatia.studio.browser;

import com.drasatia.swing.Disposable;
import com.drasatia.swing.UIInitSequence;

import java.net.URI;
import java.util.List;

/**
 * <code>BrowserComponent</code> repesents a visual component that can be used to render web
 * content such as HTML.
 */
public interface BrowserComponent extends UIInitSequence, Disposable {
	
	/* Property Constants */

	/**
	 * The property for receiving a script executor upon construction.
	 */
	public static final String SCRIPT_EXECUTOR = "scriptExecutor";

	/**
	 * Sets the script executor.
	 * 
	 * @param pScriptExecutor
	 *            the script executor
	 */
	public void setScriptExecutor(ScriptExecutor pScriptExecutor);

	/**
	 * Returns the browser component listeners.
	 * 
	 * @return the browser component listeners
	 */
	public List<BrowserComponentListener> getBrowserComponentListeners();

	/**
	 * Adds a browser component listener.
	 * 
	 * @param pListener
	 *            the listener to be added
	 */
	public void addBrowserComponentListener(BrowserComponentListener pListener);

	/**
	 * Remove a browser component listener.
	 * 
	 * @param pListener
	 *            the listener to be removed
	 * 
	 * @return the value {@code true} if the listener was successfully removed
	 */
	public boolean removeBrowserComponentListener(BrowserComponentListener pListener);

	/**
	 * Returns the resource location.
	 * 
	 * @return the resource location
	 */
	public URI getResourceLocation();

	/**
	 * Returns the status of the browser.
	 * 
	 * @return the status
	 */
	public String getStatus();

	/**
	 * Executes JavaScript and returns its result.
	 * 
	 * @param pJavaScript
	 *            the JavaScript to execute
	 * 
	 * @return the result of the script or an exception if an exception occured
	 */
	public Object executeJavaScriptWithResult(String pJavaScript);

	/**
	 * Executes JavaScript.
	 * 
	 * @param pJavaScript
	 *            the JavaScript to execute
	 */
	public void executeJavaScript(String pJavaScript);

	/**
	 * Navigates to the specified URI.
	 * 
	 * @param pURI
	 *            the URI to navigate
	 */
	public void navigate(URI pURI);

	/**
	 * Navigate back in the history.
	 * 
	 * @return {@code true} if possible to navigate back in the history and {@code false} otherwise
	 */
	public boolean navigateBack();

	/**
	 * Navigate forward in the history.
	 * 
	 * @return {@code true} if possible to navigate forward in the history and {@code false}
	 *         otherwise
	 */
	public boolean navigateForward();

	/**
	 * Returns the title
	 * 
	 * @return the title
	 */
	public String getTitle();

	/**
	 * Returns the content.
	 * 
	 * @return the content
	 */
	public String getContent();

	/**
	 * Sets the content.
	 * 
	 * @param pContent
	 *            the content to set
	 */
	public void setContent(String pContent);

	/**
	 * Stops the current rendering.
	 */
	public void stopLoading();

	/**
	 * Enables the browser component.
	 * 
	 * @param pEnabled
	 */
	public void setEnabled(boolean pEnabled);
}
