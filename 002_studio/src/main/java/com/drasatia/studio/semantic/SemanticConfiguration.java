package com.drasatia.studio.semantic;

import java.util.Map;

/**
 * Configuration bean used by a semantic analyzer SPI implementation.
 *
 */
public interface SemanticConfiguration {

	String getEndPoint();

	boolean isValid();

	Map<String, String> getCategorySchemeMap();

	/**
	 * The analyzer drops tags whose relevance is below this value.
	 */
	double getMinRelevance();
}
