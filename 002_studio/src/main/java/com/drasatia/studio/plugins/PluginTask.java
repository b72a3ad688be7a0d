package com.drasatia.studio.plugins;

/**
 * Base class for tasks that plug-ins run in the background.
 *
 */
public abstract class PluginTask<T> {

	/**
	 * Gets the title that will be used while the task is running.
	 * @return the title.
	 */
	public abstract String getTitle();

	/**
	 * Does the work of this task in the background.
	 * @return <code>T</code>.
	 * @throws Exception if an error occurs
	 */
	public abstract T doInBackground() throws Exception;

	/**
	 * Invoked after the {@link PluginTask#doInBackground()}-method invocation
	 * has completed successfully.
	 * @param pObject the result of {@link PluginTask#doInBackground()}.
	 */
	public abstract void succeeded(T pObject);

	/**
	 * Invoked if this task was cancelled.
	 */
	public void cancelled() {
		// NOOP
	}

	/**
	 * Invoked if {@link PluginTask#doInBackground()} throws an exception.
	 * @param pThrowable the thrown exception.
	 */
	public void failed(final Throwable pThrowable) {
		// NOOP
	}
}
