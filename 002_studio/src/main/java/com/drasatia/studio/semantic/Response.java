package com.drasatia.studio.semantic;

import com.drasatia.domain.MIMEType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * Wraps the response returned from a semantic server. 
 *
 */
public class Response {

	private String mResponseString;
	private MIMEType mMIMEType;
	private List<SemanticTag> mSuggestedTags;

	/**
	 * Default constructor.
	 * @param pResponseString the response string- in it's expected format
	 * as documented by the semantic server.
	 * @param pMIMEType the format of the response string.
	 */
	public Response(final String pResponseString, final MIMEType pMIMEType) {
		Validate.notNull(pResponseString, "Response string may not be null");
		Validate.notNull(pMIMEType, "Mimetype may not be null");
		mResponseString = pResponseString;
		mMIMEType = pMIMEType;
		// Starts with no tags, so a response that never gets an addTag call yields no suggested
		// tags.
		mSuggestedTags = new ArrayList<SemanticTag>();
	}

	public void addTag(final SemanticTag pSemanticTag) {
		// Null tags are rejected here, so analyze never sees a null entry.
		Validate.notNull(pSemanticTag, "The tag may not be null");
		mSuggestedTags.add(pSemanticTag);
	}

	/**
	 * Gets the list of suggested tags- the list returned is 
	 * immutable.
	 * @return the list of suggested tags.
	 */
	List<SemanticTag> getSuggestedTags() {
		// This is a read-only view, so tags added later still appear through it.
		return Collections.unmodifiableList(mSuggestedTags);
	}

	/**
	 * Gets the response data (AKA result text).
	 * @return the data.
	 */
	public String getResponseString() {
		return mResponseString;
	}
	
	/**
	 * Gets the format of the response data.
	 * @return the format.
	 */
	public MIMEType getMIMEType() {
		return mMIMEType;
	}
}
