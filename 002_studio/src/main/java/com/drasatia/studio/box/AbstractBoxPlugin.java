package com.drasatia.studio.box;

import com.drasatia.studio.StudioContext;
import com.drasatia.studio.box.spi.BoxPluginSpi;
import com.drasatia.studio.plugins.StudioPlugin;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.Task;

/**
 * The AbstractBoxPlugin has a few methods implemented.
 *
 */
public abstract class AbstractBoxPlugin extends StudioPlugin implements BoxPlugin {

	/**
	 * Events fired through this support report this plugin as their source.
	 */
	private final PropertyChangeSupport mBeanSupport = new PropertyChangeSupport(
			this);

	protected final BoxPluginConfiguration mConfiguration;

	private final String mId;

	protected final boolean mRefreshSupported;

	/**
	 * Constructor.
	 * 
	 * @param pProvider
	 *            the provider.
	 * @param pContext
	 *            the Studio context.
	 * @param pConfiguration
	 *            the configuration.
	 * @param pRefreshSupported
	 *            whether the box supports auto-refresh.
	 * @param pId
	 *            any string used to uniquely identify this box.
	 */
	protected AbstractBoxPlugin(BoxPluginSpi pProvider, StudioContext pContext,
			BoxPluginConfiguration pConfiguration, boolean pRefreshSupported,
			String pId) {
		super(pProvider, pContext);

		// Both throw IllegalArgumentException on null, so a box always has a configuration and an
		// id.
		Validate.notNull(pConfiguration);
		Validate.notNull(pId);

		this.mConfiguration = pConfiguration;
		this.mId = pId;
		this.mRefreshSupported = pRefreshSupported;

	}

	/**
	 * Constructor. Convenience constructor that sets the auto-refresh to false.
	 * 
	 * @param pProvider
	 *            the provider.
	 * @param pContext
	 *            the Studio context.
	 * @param pConfiguration
	 *            the configuration.
	 * @param pId
	 *            any string used to uniquely identify this box.
	 * 
	 * @see AbstractBoxPlugin#AbstractBoxPlugin(BoxPluginSpi, StudioContext, BoxPluginConfiguration, boolean, String)
	 * 
	 */
	protected AbstractBoxPlugin(BoxPluginSpi pProvider, StudioContext pContext,
			BoxPluginConfiguration pConfiguration, String pId) {
		this(pProvider, pContext, pConfiguration, false, pId);
	}

	/**
	 * Empty hook; subclasses override it when they need setup after construction.
	 */
	public void initialize() {
	}

	public String getId() {
		return mId;
	}

	/**
	 * Final, so a subclass can only choose refresh support through the constructor flag.
	 */
	public final boolean isAutoRefreshSupported() {
		return mRefreshSupported;
	}

	public BoxPluginSpi getProvider() {
		return (BoxPluginSpi) mProvider;
	}

	public void setConfiguration(Map<String, Serializable> pConfiguration) {

		// Snapshot taken before clearing, because clear and putAll change the same configuration
		// object in place. The copy is both the rollback source and the old value of the event.
		Map<String, Serializable> oldValues = new HashMap<String, Serializable>(
				mConfiguration);
		mConfiguration.clear();
		// If putAll rejects a value, the previous entries are put back and the exception is
		// rethrown. The box is never left with an empty or partial configuration. Configuration
		// listeners still see the intermediate cleared and restored states.
		try {
			mConfiguration.putAll(pConfiguration);
		} catch (RuntimeException e) {
			mConfiguration.clear();
			mConfiguration.putAll(oldValues);
			throw e;
		}
		// The new value is the live configuration. PropertyChangeSupport skips the event when old
		// and new are equal, and a HashMap compares equal to any Map with the same entries.
		// Replacing the contents with identical entries therefore fires nothing.
		firePropertyChange(BoxPlugin.PROPERTY_CONFIGURATION, oldValues,
				mConfiguration);

	}

	public BoxPluginConfiguration getConfiguration() {
		return mConfiguration;
	}

	/**
	 * Runs the task on the application's default task service, not on the calling thread.
	 */
	protected final void executeTask(Task<?, ?> pTask) {
		Application.getInstance().getContext().getTaskService().execute(pTask);
	}

	/**
	 * Adds a PropertyChangeListener to the listener list. The listener is
	 * registered for all properties.
	 * 
	 * @param listener
	 *            the PropertyChangeListener to be added
	 * @see #addPropertyChangeListener(String, PropertyChangeListener)
	 * @see #removePropertyChangeListener
	 * @see java.beans.PropertyChangeSupport
	 */
	public final void addPropertyChangeListener(
			PropertyChangeListener listener) {
		mBeanSupport.addPropertyChangeListener(listener);
	}

	/**
	 * Removes a PropertyChangeListener from the listener list. This removes a
	 * PropertyChangeListener that was registered for all properties.
	 * 
	 * @param listener
	 *            The PropertyChangeListener to be removed
	 * @see #addPropertyChangeListener(PropertyChangeListener)
	 * @see #removePropertyChangeListener(String, PropertyChangeListener)
	 * @see java.beans.PropertyChangeSupport
	 */
	public final void removePropertyChangeListener(
			PropertyChangeListener listener) {
		mBeanSupport.removePropertyChangeListener(listener);
	}

	public final PropertyChangeListener[] getPropertyChangeListeners() {
		return mBeanSupport.getPropertyChangeListeners();
	}

	public final void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		mBeanSupport.addPropertyChangeListener(propertyName, listener);
	}

	public final void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		mBeanSupport.removePropertyChangeListener(propertyName, listener);
	}

	public final PropertyChangeListener[] getPropertyChangeListeners(
			String propertyName) {
		return mBeanSupport.getPropertyChangeListeners(propertyName);
	}

	protected final void firePropertyChange(String propertyName,
			Object oldValue, Object newValue) {
		mBeanSupport.firePropertyChange(propertyName, oldValue, newValue);
	}
}
