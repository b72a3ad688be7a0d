package com.drasatia.studio.box.spi;

import com.drasatia.studio.plugins.spi.StudioPluginSpi;

import javax.swing.Icon;

/**
 * BoxPluginSpi is a StudioPlugin. When developing an SPI, you create a plugin that implement this
 * and register it in the services definitions.
 *
 */
public abstract class BoxPluginSpi extends StudioPluginSpi {

	/**
	 * The icon is stored as given with no null check, so getPluginIcon may return null.
	 */
	private final Icon mPluginIcon;
		
 
	/**
	 * Instantiates the BoxPluginSpi
	 *
	 * @param pPluginName the plugin name
	 * @param pPluginVersion the plugin version
	 * @param pPluginVendor the plugin vendor
	 * @param pPluginIcon the plugin icon
	 */
	protected BoxPluginSpi(String pPluginName, String pPluginVersion, String pPluginVendor, Icon pPluginIcon) {
		super(pPluginName, pPluginVersion, pPluginVendor);
		mPluginIcon = pPluginIcon;
	} 

	/**
	 * @return the Box plugin icon
	 */
	public Icon getPluginIcon() {
		return mPluginIcon;
	}
}
