package com.drasatia.studio.semantic;

import com.drasatia.domain.MIMEType;
import com.drasatia.domain.TagRelation;

import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * Default response from semantic analysis.
 *
 */
public final class DefaultSemanticResponse implements SemanticResponse {

	private final List<TagRelation> mTags;
	private final String mText;
	private final MIMEType mMIMEType;

	/**
	 * Default constructor.
	 * @param pTags the suggested tags.
	 * @param pText the response text.
	 * @param pMIMEType the format of the response text.
	 */
	public DefaultSemanticResponse(final List<TagRelation> pTags, final String pText, 
			final MIMEType pMIMEType) {
		// All three parts are required, and a null argument throws IllegalArgumentException.
		Validate.notNull(pTags, "Tags may not be null");
		Validate.notNull(pText, "Text may not be null");
		Validate.notNull(pMIMEType, "MIMEType may not be null");
		// The list is kept as given, not copied, so getTags returns the caller's list itself.
		mTags = pTags;
		mText = pText;
		mMIMEType = pMIMEType;
	}

	/*
	 * (non-Javadoc)
	 * @see com.drasatia.studio.semantic.SemanticResponse#getTags()
	 */
	public List<TagRelation> getTags() {
		return mTags;
	}

	/*
	 * (non-Javadoc)
	 * @see com.drasatia.studio.semantic.SemanticResponse#getText()
	 */
	public String getText() {
		return mText;
	}

	/*
	 * (non-Javadoc)
	 * @see com.drasatia.studio.semantic.SemanticResponse#getMimeType()
	 */
	public MIMEType getMimeType() {
		return mMIMEType;
	}
}
