/*
 * Contract for a box: a serializable, observable unit with an id, a display UI, a configuration
 * UI, a key/value configuration, an auto-refresh flag and its provider.
 */
package com.drasatia.studio.box;

import com.drasatia.common.util.Observable;
import com.drasatia.studio.box.spi.BoxPluginSpi;

import java.io.Serializable;
import java.util.Map;

public interface BoxPlugin extends Serializable, Observable {

	String PROPERTY_CONFIGURATION = "configuration";

	String getId();

	BoxPluginUI<? extends BoxPlugin> getUI();

	BoxPluginConfigurationUI<? extends BoxPlugin> getConfigurationUI();

	void setConfiguration(Map<String, Serializable> pConfiguration);

	boolean isAutoRefreshSupported();

	BoxPluginConfiguration getConfiguration();

	BoxPluginSpi getProvider();
}
