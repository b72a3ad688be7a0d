package com.drasatia.studio.plugins;

import com.drasatia.studio.StudioContext;
import com.drasatia.studio.plugins.spi.StudioPluginSpi;

import org.apache.commons.lang.Validate;

/**
 * Abstract base class that should be extended by all Studio Plug-in creators. 
 *
 */
public abstract class StudioPlugin {

	protected final StudioPluginSpi mProvider;
	private final StudioContext mContext;
	private final DeclaredActions mDeclaredActions;	

	/**
	 * Protected constructor to be called by sub- classes.
	 * @param pProvider the service provider that created this plug-in.
	 * @param pContext a constant and immutable reference to {@link StudioContext}.
	 */
	protected StudioPlugin(final StudioPluginSpi pProvider, final StudioContext pContext) {
		// Both are required. A null provider or context fails here with IllegalArgumentException
		// rather than later inside the plug-in.
		Validate.notNull(pProvider);
		Validate.notNull(pContext);
		mProvider = pProvider;
		mContext = pContext;
		// Each plug-in owns one declaration object for its lifetime. initialize() fills it, and
		// every call returns the same instance.
		mDeclaredActions = new DeclaredActions();
	}

	/**
	 * Gets a reference to the service provider instance that created this plug-in.<br>
	 * <br>
	 * @return a reference to the creator.
	 */
	public StudioPluginSpi getProvider() {
		return mProvider;
	}

	/**
	 * Allows this plug-in to do it's initialization.<br>
	 * If it is necessary to add actions or statusbar handlers from this plug-in, this must
	 * be done in this method.
	 */
	public abstract void initialize();

	/**
	 * Provides access to the {@link StudioContext} to subclasses.
	 * @return the context.
	 */
	protected final StudioContext getContext() {
		return mContext;
	}

	/**
	 * Gets the declaration object for this plug-in.
	 * @return the actions and placement- provided- by this plug-in.
	 */
	public final DeclaredActions getDeclaredActions() {
		return mDeclaredActions;
	}
}
