package com.drasatia.studio.semantic;

import com.drasatia.domain.MIMEType;
import com.drasatia.domain.TagRelation;

import java.util.List;

/**
 * Response of a semantic analysis.
 * <br>
 *
 */
public interface SemanticResponse {

	/**
	 * As built by analyze, these are already filtered by scheme mapping and minimum relevance.
	 */
	List<TagRelation> getTags();
	
	String getText();

	MIMEType getMimeType();
}
