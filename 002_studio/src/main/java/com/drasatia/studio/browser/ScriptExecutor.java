package com.drasatia.studio.browser;

/**
 * ScriptExecutor
 */
public interface ScriptExecutor {

	/**
	 * Executes script.
	 * 
	 * @param pScript
	 *            the script to execute
	 */
	public void executeScript(String pScript);

	/**
	 * Executes script and returns the result.
	 * 
	 * @param pScript
	 *            the script to execute
	 * @return the result of the script
	 */
	public Object executeScriptWithResult(String pScript);
}
