package com.drasatia.studio.semantic;

import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.module.Module;
import com.drasatia.studio.semantic.spi.SemanticAnalyzerSpi;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Abstract base class for the service provider interface of the {@link AbstractSemanticAnalyzer}.<br>
 * <br>
 *
 */
public abstract class AbstractSemanticAnalyzerSpi<Configuration extends SemanticConfiguration> implements SemanticAnalyzerSpi {

	private final URI mNameSpace;
	private final Configuration mConfiguration;
	private final List<String> mFieldsToAnalyze;

	/**
	 * Base SPI constructor.
	 * @param pConfiguration the configuration to use.
	 * @param pNameSpace the name space of the field modules.
	 * @param pFieldsToAnalyze the fields that this instance analyzes.
	 */
	public AbstractSemanticAnalyzerSpi(final Configuration pConfiguration, final URI pNameSpace,
			final String ... pFieldsToAnalyze) {
		Validate.notNull(pConfiguration, "Configuration cannot be null");
		Validate.notNull(pNameSpace, "Name space cannot be null");
		// At least one field is required, and a null or empty array throws. Arrays.asList gives a
		// fixed-size list backed by that array.
		Validate.notEmpty(pFieldsToAnalyze);
		mNameSpace = pNameSpace;
		mConfiguration = pConfiguration;
		mFieldsToAnalyze = Arrays.asList(pFieldsToAnalyze);
	}

	List<String> getFieldsToAnalyze() {
		return mFieldsToAnalyze;
	}

	protected Configuration getConfiguration() {
		return mConfiguration;
	}

	protected URI getNameSpace() {
		return mNameSpace;
	}

	/**
	 * Checks whether the given content descriptor declares all fields to analyze
	 * and has at least one mapped and enabled tag scheme.
	 * @param pContentDescriptor the content descriptor.
	 * @return <code>true</code> if supported, <code>false</code> if not.
	 */
	public boolean supports(final ContentDescriptor pContentDescriptor) {
		// Returns false without touching the descriptor when the configuration is invalid.
		if( pContentDescriptor == null || 
				!getConfiguration().isValid()) return false;

		// Every declared field must match at least one property. A single missing field makes the
		// descriptor unsupported.
		for(String requiredField : mFieldsToAnalyze)
			if(getPropertyDescriptor(pContentDescriptor, requiredField) == null)
				return false;

		return !getCategorySchemeMap(pContentDescriptor).isEmpty();
	}

	/**
	 * Gets the tag scheme names that has been enabled on the given content
	 * descriptor.
	 * @param pContentDescriptor the content descriptor.
	 * @return a set of tag scheme names- an empty set if not existing.
	 */
	Set<String> getTagSchemes(final ContentDescriptor pContentDescriptor) {
		final Set<String> tagSchemeNames = new HashSet<String>();
		// Null modules and blank contents are skipped, so the set holds only non-blank scheme
		// names.
		final List<Module> tagSchemes = pContentDescriptor.getModules(Module.UI_MODULE_NAMESPACE, "tag-scheme");
		for(Module tagScheme : tagSchemes) {
			if(tagScheme != null) {
				String tagSchemeName = tagScheme.getContent();
				if(StringUtils.isNotBlank(tagSchemeName))
					tagSchemeNames.add(tagSchemeName);
			}
		}
		return Collections.unmodifiableSet(tagSchemeNames);
	}

	/**
	 * Gets the category- to tag- scheme mappings whose tag schemes are enabled
	 * on the given content descriptor.
	 * @param pContentDescriptor the content descriptor.
	 * @return an unmodifiable map.
	 */
	private Map<String, String> getCategorySchemeMap(final ContentDescriptor pContentDescriptor) {
		// Find the tag schemes declared and enabled for the given descriptor
		final Set<String> tagSchemes = getTagSchemes(pContentDescriptor);
		return getCategorySchemeMap(tagSchemes);
	}

	/**
	 * Gets the configured category- to tag- scheme mappings restricted to the given tag schemes.
	 * @param pTagSchemes the tag schemes to keep.
	 * @return an unmodifiable map.
	 */
	private Map<String, String> getCategorySchemeMap(final Set<String> pTagSchemes) {
		// No enabled schemes means no mappings, and the configuration map is not copied.
		if(pTagSchemes.isEmpty()) return Collections.emptyMap();
		// Copied so that the removal below leaves the configuration's own map untouched.
		final Map<String, String> categorySchemeMap = new HashMap<String, String>(getConfiguration().getCategorySchemeMap());
		final List<String> tagSchemes = new ArrayList<String>(categorySchemeMap.values());
		// Keeps only the entries whose tag scheme is enabled. For example, with config {a=t1,
		// b=t2, c=t1} and enabled {t1}, the value list [t1, t2, t1] minus t1 is [t2]. So b is
		// removed, leaving {a=t1, c=t1}.
		tagSchemes.removeAll(pTagSchemes);
		categorySchemeMap.values().removeAll(tagSchemes);		
		return Collections.unmodifiableMap(categorySchemeMap);
	}

	private PropertyDescriptor getPropertyDescriptor(final ContentDescriptor pContentDescriptor, final String pPropertyName) {
		for(PropertyDescriptor propertyDescriptor : pContentDescriptor) {
			// Uses the same match as getPropertyDescriptors, but stops at the first hit.
			final Module module = propertyDescriptor.getModule(getNameSpace(), "field", "name", pPropertyName);
			if(module != null) return propertyDescriptor;
		}
		return null;
	}

	List<PropertyDescriptor> getPropertyDescriptors(final ContentDescriptor pContentDescriptor, final String pPropertyName) {
		final List<PropertyDescriptor> propertyDescriptors = new ArrayList<PropertyDescriptor>();
		for(PropertyDescriptor propertyDescriptor : pContentDescriptor) {
			final Module module = propertyDescriptor.getModule(getNameSpace(), "field", "name", pPropertyName);
			if(module != null) propertyDescriptors.add(propertyDescriptor);
		}
		return propertyDescriptors;
	}

	/**
	 * Values are joined with no separator, in property order, and nulls are skipped. For example,
	 * "Intro" and "Body" give "IntroBody", and no properties give an empty string.
	 */
	String getFieldValues(final Content pContent, final List<PropertyDescriptor> pFields) {
		StringBuilder stringBuilder = new StringBuilder();
		for(PropertyDescriptor bodyField : pFields) {
			Object value = pContent.getProperty(bodyField);
			if(value != null) stringBuilder.append(value);
		}
		return stringBuilder.toString();
	}
}
