package com.drasatia.studio.semantic;

import org.apache.commons.lang.Validate;

/**
 * Bean representing one tag returned as a response to semantic analysis.
 *
 */
public class SemanticTag {

	private double mRelevance;
	private String mScheme;
	private String mTerm;
	private String mLabel;

	/**
	 * Default constructor- throws {@link IllegalArgumentException} if pScheme, pTerm
	 * or pLabel is <code>null</code>. 
	 * @param pScheme the tag scheme to which this tag belongs.
	 * @param pTerm the tag term.
	 * @param pLabel the tag label.
	 * @param pRelevance the relevance.
	 */
	public SemanticTag(final String pScheme, final String pTerm,
			final String pLabel, final double pRelevance) {
		// Scheme, term and label must be non-null. Relevance is not checked and may be any double
		// value.
		Validate.notNull(pScheme, "Scheme may not be null");
		Validate.notNull(pTerm, "Term may not be null");
		Validate.notNull(pLabel, "Label may not be null");
		mScheme = pScheme;
		mTerm = pTerm;
		// The analyzer compares relevance against the configured minimum and drops the tag when it
		// is below it.
		mRelevance = pRelevance;
		mLabel = pLabel;
	}

	/**
	 * Gets the scheme to which this tag belongs.
	 * @return the scheme.
	 */
	public String getScheme() {
		return mScheme;
	}

	/**
	 * Gets the relevance of this tag- this is an implementation specific
	 * value, with no actual meaning other than defining the order of several
	 * tags returned from the same response.
	 * @return the relevance.
	 */
	public double getRelevance() {
		return mRelevance;
	}

	/**
	 * Gets the tag term.
	 * @return the term.
	 */
	public String getTerm() {
		return mTerm;
	}

	/**
	 * Gets the tag label.
	 * @return the label.
	 */
	public String getLabel() {
		return mLabel;
	}
}
