package com.drasatia.studio.plugins.spi;

import com.drasatia.studio.StudioContext;
import com.drasatia.studio.plugins.StudioPlugin;

import org.apache.commons.lang.Validate;

/**
 * The base class for the Service Provider Interface intended for plug- in creators.<br>
 * A provider carries the name, version and vendor of the plug-in and creates the
 * {@link StudioPlugin}- instances.<br>
 * <br>
 *
 */
public abstract class StudioPluginSpi {

	// The name of this plug-in
	private final String mPluginName;
	// The version of this plug-in- defaults to "unspecified"
	private final String mPluginVersion;
	// The vendor of this plug-in- defaults to "unspecified"
	private final String mPluginVendor;
	
	/**
	 * Protected service provider constructor.
	 * @param pPluginName the plug-in name- may not be <code>null</code>.
	 * @param pPluginVersion the plug-in version, or <code>null</code>.
	 * @param pPluginVendor the plug-in vendor, or <code>null</code>.
	 */
	protected StudioPluginSpi(final String pPluginName, final String pPluginVersion, final String pPluginVendor) {
		// Only the name is mandatory. A null name throws IllegalArgumentException with this
		// message.
		Validate.notNull(pPluginName, "plug-in name may not be null");
		mPluginName = pPluginName;
		// A null version or vendor becomes "unspecified", so the getters never return null and
		// callers need no null check.
		mPluginVersion = pPluginVersion != null ? pPluginVersion : "unspecified";
		mPluginVendor = pPluginVendor != null ? pPluginVendor : "unspecified";
	}
	
	/**
	 * Gets the plug-in name.
	 * @return the name.
	 */
	public final String getPluginName() {
		return mPluginName;
	}
	
	/**
	 * Gets the plug-in version.
	 * @return the version.
	 */
	public final String getPluginVersion() {
		return mPluginVersion;
	}

	/**
	 * Gets the vendor of this plug-in- both provider and actual plug-in.
	 * @return the vendor.
	 */
	public final String getPluginVendor() {
		return mPluginVendor;
	}	
	
	/**
	 * Creates a plug-in instance.
	 * @param pID the plug-in id.
	 * @param pContext the Studio context.
	 * @return the plug-in created by this plug-in provider.
	 */
	public abstract StudioPlugin createStudioPlugin(final String pID, final StudioContext pContext);
}
