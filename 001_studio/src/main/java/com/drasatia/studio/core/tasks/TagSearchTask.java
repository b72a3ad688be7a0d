/*
 * Runs a tag search by reading the service's OpenSearch description and taking its Atom URL
 * template. It fills in the search term and, when the template declares the classification-tags
 * namespace, the tag schemes. Optional placeholders left unfilled are removed. The resulting URI
 * is fetched and its Atom Feed is returned as the task result.
 */
package com.drasatia.studio.core.tasks;

import com.drasatia.client.search.OpenSearchDescription;
import com.drasatia.client.search.OpenSearchUrl;
import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceHandle;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;

import org.apache.abdera.model.Feed;
import org.apache.commons.lang.StringUtils;

public class TagSearchTask extends AbstractContentTask<Feed, Void> {
	
	private static final String TAG_NAMESPACE = "http://xmlns.drasatia.com/2011/classification-tags";

	private String			mSearchTerm;
	private Collection<String> mTagSchemes;
	
	public TagSearchTask(String pSearchTerm, 
			Collection<String> pTagSchemes) {
		super("com.drasatia.studio.core.tasks.TagSearchTask");
		mSearchTerm = pSearchTerm;
		mTagSchemes = pTagSchemes;
	}

	@Override
	protected Feed doInBackground() throws Exception {
		Client client = getClient();
		
		URI tagSearchDescriptionURI = client.getServiceURI("tag-search-description");
		
		// Read the search description XML document
		OpenSearchDescription desc = (OpenSearchDescription) client.read(new ResourceHandle(tagSearchDescriptionURI), Collections.singletonList("application/opensearchdescription+xml")).getData();		
		OpenSearchUrl openSearchUrl = desc.getURI("application/atom+xml");
		
		// Replace domain search terms
		String template = openSearchUrl.getTemplate();
		// URLEncoder uses form encoding, so "red car" becomes "red+car".
		template = template.replace("{searchTerms}", URLEncoder.encode(mSearchTerm, "UTF-8"));
		
		// Check if other namespace search terms should be replaced
		String tagNamespacePrefix = openSearchUrl.getNamespacePrefix(TAG_NAMESPACE);
		// Without a prefix for the tag namespace, the tag placeholders are left alone. The
		// optional form is then removed below.
		if (tagNamespacePrefix != null) {
			String tagSchemes = getTagSchemes();
			// The required and optional placeholder forms both get the same value. For prefix
			// "ct", these are {ct:tag-schemes} and {ct:tag-schemes?}.
			template = template.replace(String.format("{%s:tag-schemes}", tagNamespacePrefix), tagSchemes);
			template = template.replace(String.format("{%s:tag-schemes?}", tagNamespacePrefix), tagSchemes);			
		}
		
		// Remove optional terms with no replacements
		template = template.replaceAll("\\{[^}]*\\?}", "");		
		
        // Read the search results
		Resource resource = client.read(new ResourceHandle(new URI(template)), Collections.singletonList("application/atom+xml"));
		return (Feed) resource.getData();
	}


	private String getTagSchemes() throws Exception {
		// The schemes are joined with ";" and then encoded, so [a, b] becomes "a;b" and then
		// "a%3Bb".
		String tagSchemes = StringUtils.join(mTagSchemes, ";");
		return URLEncoder.encode(tagSchemes, "UTF-8");
	}

}
