package com.drasatia.studio.semantic;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Default implementation of a {@link SemanticConfiguration} that uses a set of System
 * properties for configuration.<br>
 * <br>
 * Property names defined:<br>
 * <dl>
 * <dt><code>[PREFIX]</code><code>category.</code><code>&lt;category to read&gt;</code></dt>
 * <dd>Maps each existing category to a tag scheme.</dd>
 * <dt><code>[PREFIX]</code><code>endpoint</code></dt>
 * <dd>The end point.</dd>
 * <dt><code>[PREFIX]</code><code>min-relevance</code></dt>
 * <dd>The minimum relevance of tags to include.</dd>
 * </dl>
 *
 */
public class SystemPropertySemanticConfiguration implements SemanticConfiguration {

	protected Logger mLogger = Logger.getLogger(this.getClass().getName());

	/**
	 * default property key prefix to be used by implementations.
	 */
	private final String mPrefix;

	private Map<String, String> mCategorySchemeMap;

	/**
	 * Reads the category- to tag- scheme mappings from the system properties.
	 * @param pPrefix the property key prefix.
	 */
	public SystemPropertySemanticConfiguration(final String pPrefix) {
		mPrefix = pPrefix;

		mCategorySchemeMap = new HashMap<String, String>();

		// Mapping e.g. [PREFIX]category.<category>=<tag scheme>
		final Properties properties = System.getProperties();
		// For example, prefix "sem." reads "sem.category.news=tag:x" as category "news" mapped to
		// "tag:x".
		final String categoryPrefix = mPrefix + "category.";
		for(String property : properties.stringPropertyNames()) {
			if(property.startsWith(categoryPrefix)) {
				// replace removes every occurrence of the prefix in the name, not only the leading
				// one.
				mCategorySchemeMap.put(property.replace(categoryPrefix, ""), properties.getProperty(property));
			}
		}
		mLogger.info("Category mapping with prefix '" + categoryPrefix + "' :" + mCategorySchemeMap);
		// The map is read only once, here, so system properties set later are not seen. Endpoint
		// and min-relevance, by contrast, are read on every call.
		mCategorySchemeMap = Collections.unmodifiableMap(mCategorySchemeMap);
	}

	/**
	 * Gets the category- to tag- scheme map.
	 * @return the map.
	 */
	public Map<String, String> getCategorySchemeMap() {
		return mCategorySchemeMap;
	}

	/**
	 * Reads the value '[PREFIX]endpoint'.
	 * @return the end point.
	 */
	public String getEndPoint() {
		return getSystemProperty("endpoint");
	}

	/**
	 * Determines validity based on the number of mappings read from the category map.<br>
	 * <br>
	 * This implementation requires the existence of at least one mapping from category to tag scheme
	 * (sometimes referred to as a scheme URI).
	 * @return <code>true</code> if valid, <code>false</code> if not.
	 */
	public boolean isValid() {
		// Valid only if at least one category property was found at construction.
		return !mCategorySchemeMap.isEmpty();
	}

	/**
	 * Simply reads the property '[PREFIX]min-relevance'. If not existing,
	 * defaults to 0.70.
	 */
	public double getMinRelevance() {
		// A missing or unparseable value falls back to 0.7.
		return NumberUtils.toDouble(getSystemProperty("min-relevance"), 0.7);
	}

	protected String getSystemProperty(final String pPropertyName) {
		return System.getProperty(mPrefix + pPropertyName);
	}
}
