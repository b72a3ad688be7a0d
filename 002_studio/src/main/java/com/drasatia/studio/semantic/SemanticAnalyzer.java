package com.drasatia.studio.semantic;

import com.drasatia.domain.Content;

/**
 * Interface for performing Semantic analysis on a given <code>Content</code>.
 *
 */
public interface SemanticAnalyzer {

	/**
	 * Performs semantic analysis on the content to analyze.
	 * @param pContentToAnalyze the content to analyze.
	 * @return the response.
	 * @throws SemanticException if an error occurs.
	 */
	public SemanticResponse analyze(final Content pContentToAnalyze);
}
