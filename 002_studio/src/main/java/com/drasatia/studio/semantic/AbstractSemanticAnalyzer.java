package com.drasatia.studio.semantic;

import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.TagRelation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Base semantic analyzer- this class will filter recommended tags
 * and remap them according to the settings provided by the SPI. 
 *
 */
public abstract class AbstractSemanticAnalyzer implements SemanticAnalyzer {

	protected Logger mLogger = Logger.getLogger(this.getClass().getName());
	private Set<String> mSupportedTagSchemes;
	private ContentDescriptor mContentDescriptor;
	private AbstractSemanticAnalyzerSpi mSpi;

	/**
	 * Default constructor.
	 * @param pSpi the factory that created this analyzer.
	 * @param pContentDescriptor the type of content to analyze.
	 */
	protected AbstractSemanticAnalyzer(final AbstractSemanticAnalyzerSpi pSpi, final ContentDescriptor pContentDescriptor) {
		mContentDescriptor = pContentDescriptor;
		mSpi = pSpi;
		// The enabled tag schemes are read once, from the descriptor given here. Later changes to
		// its modules are not seen, and a null descriptor fails at this point.
		mSupportedTagSchemes = mSpi.getTagSchemes(pContentDescriptor);
	}

	protected AbstractSemanticAnalyzerSpi<SemanticConfiguration> getSpi() {
		return mSpi;
	}

	/**
	 * Gets the response by analyzing the given field values.
	 * @param pContent the content to analyze.
	 * @param pFieldValues the field values, keyed by field name.
	 * @return the response.
	 * @throws SemanticException if an error occurs.
	 */
	protected abstract Response doAnalyze(final Content pContent, final Map<String, String> pFieldValues) throws SemanticException;

	/**
	 * Performs semantic analysis on the content to analyze.
	 * @param pContentToAnalyze the content to analyze.
	 * @return the response.
	 * @throws SemanticException if an error occurs.
	 */
	public final SemanticResponse analyze(final Content pContentToAnalyze) throws SemanticException {
		Validate.notNull(pContentToAnalyze, "Content may not be null");
		// Property lookups use the content's own descriptor, while the scheme checks below use the
		// one given at construction.
		final ContentDescriptor contentDescriptor = pContentToAnalyze.getDescriptor();

		// Iterate over all fields declared in the list of fields to analyze
		final Map<String, String> fields = new LinkedHashMap<String, String>();
		// The LinkedHashMap keeps fields in the SPI's declared order. A field with no matching
		// property still appears, with an empty string.
		for(String field : getSpi().getFieldsToAnalyze()) {
			final List<PropertyDescriptor> listOfFields = getSpi().getPropertyDescriptors(contentDescriptor, field);
			fields.put(field, getSpi().getFieldValues(pContentToAnalyze, listOfFields));
		}

		final Response response = doAnalyze(pContentToAnalyze, fields);

		final List<TagRelation> relations = new ArrayList<TagRelation>();
		// Tags rejected by toTagRelation are dropped, so the result may hold fewer relations than
		// suggested tags, possibly none.
		for (SemanticTag semanticTag : response.getSuggestedTags()) {
			final TagRelation tagRelation = toTagRelation(semanticTag);
			if(tagRelation != null) relations.add(tagRelation);
		}

		return new DefaultSemanticResponse(relations, response.getResponseString(), response.getMIMEType());
	}

	private boolean isTagSchemeSupported(final String pScheme) {
		return mSupportedTagSchemes.contains(pScheme);
	}

	private TagRelation toTagRelation(final SemanticTag pSemanticTag) {
		final String structure;
		// A scheme that already starts with "tag:" is used as the tag scheme directly. Any other
		// scheme is looked up in the configured category map.
		if(StringUtils.startsWith(pSemanticTag.getScheme(), "tag:")) {
			structure = pSemanticTag.getScheme();
		} else {
			structure = getSpi().getConfiguration().getCategorySchemeMap().get(pSemanticTag.getScheme());
		}
		if(StringUtils.isBlank(structure))
			mLogger.warning("No mapping for scheme: " + pSemanticTag.getScheme() + " found. Tag '" + pSemanticTag.getTerm() + "' will be ignored");
		else if(isTagSchemeSupported(structure)) {
			// Only relevance strictly below the minimum is dropped, so a tag whose relevance
			// equals the minimum is kept.
			if(pSemanticTag.getRelevance() < getSpi().getConfiguration().getMinRelevance()) {
				mLogger.info("Tag " + pSemanticTag.getTerm() + " has relevance " + pSemanticTag.getRelevance() +
					". Will only include tags with relevance larger than " + getSpi().getConfiguration().getMinRelevance());
			} else {
				return new TagRelation(pSemanticTag.getTerm(), structure, pSemanticTag.getLabel(),
						String.valueOf(pSemanticTag.getRelevance()));  
			}
		} else {
			mLogger.warning("Scheme: " + structure + " not enabled for content type '" + 
					mContentDescriptor.getContentType() + "'. Tag '" + pSemanticTag.getTerm() + "' will be ignored");
		}
		return null;
	}
}
