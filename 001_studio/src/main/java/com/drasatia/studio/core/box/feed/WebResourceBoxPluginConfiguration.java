/*
 * Builds a configuration whose key list holds the four feed keys followed by the keys passed in,
 * and checks values before they are accepted. A null or Map value is always valid, and so is a
 * String for any key but "feedURL"; every other type is rejected.
 */
package com.drasatia.studio.core.box.feed;

import com.drasatia.studio.box.BoxPluginConfiguration;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Configuration for web resource box plugins.
 */
public class WebResourceBoxPluginConfiguration extends BoxPluginConfiguration {
	public WebResourceBoxPluginConfiguration(List<String> pKeys) {
		super(join(Arrays.asList("feedURL", "feedTitle", "feedUsername",
			"feedPassword"), pKeys));
	}

	private static List<String> join(List<String> pList1, List<String> pList2) {
		List<String> list = new ArrayList<String>();

		list.addAll(pList1);
		list.addAll(pList2);

		return list;
	}

	public boolean validate(String pKey, Serializable pValue) {
		// Only nulls, maps and strings are valid; the URL value is not
		// normalized here.
		return pValue == null
				|| pValue instanceof Map
				|| (pValue instanceof String && (!"feedURL".equals(pKey) || isURL((String) pValue)));
	}

	/**
	 * An empty string counts as valid; otherwise the string, after maybePrependProtocol, must
	 * parse as a java.net.URL.
	 */
	private boolean isURL(String pURL) {
		if (pURL.isEmpty()) {
			return true;
		}

		try {
			new URL(FeedBoxPlugin.maybePrependProtocol(pURL));
			return true;
		} catch (MalformedURLException e) {
			return false;
		}
	}
}
