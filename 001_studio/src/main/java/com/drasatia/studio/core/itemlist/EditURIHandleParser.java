/*
 * Reads an XHTML list document and maps the edit URI of each li element that has an edit anchor to
 * a Handle holding the handle URI, a priority and a pinned flag. Relative hrefs are resolved
 * against the list URI. A positive value attribute on the li marks the item as pinned at that
 * priority. Unpinned items take a running index that carries on from the last pinned value.
 */
package com.drasatia.studio.core.itemlist;

import com.drasatia.common.util.xom.XOMUtilities;
import com.drasatia.domain.HandleContentReference;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Node;
import nu.xom.Nodes;
import nu.xom.XPathContext;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.math.NumberUtils;

public class EditURIHandleParser {


	private static final XPathContext	XHTML = new XPathContext( "x", "http://www.w3.org/1999/xhtml" );
	
	
	private final URI mListURI;
	private final Document mDocument;
	

	public EditURIHandleParser( final URI pListURI, final Document pDocument ) {
		Validate.notNull( pListURI, "List URI may not be null" );
		Validate.notNull( pDocument, "Document may not be null" );
		
		mListURI = pListURI;
		mDocument = pDocument;
	}

	
	public void extractToMap( final Map<URI, HandleContentReference.Handle> pExtractTo ) {
		Validate.notNull( pExtractTo, "Map may not be null" );
		
		final Nodes nodes = mDocument.query( "//x:li[x:a[@rel='edit']]", XHTML );
		
		// Example: li values missing, 3 and missing give priorities 1, 3 and 4, with only the
		// second item pinned, because a pinned value resets the running index.
		long index = 1L;
		
		for ( final Node node : XOMUtilities.iterable( nodes ) ) {
			long priority = getPriority( node );
			final boolean pinned = priority > 0L;
			
			if ( pinned ) {
				index = priority;
			}
			else {
				priority = index;
			}
			
			final URI editURI = mListURI.resolve( extractURI( node, "edit" ) );
			final URI handle  = mListURI.resolve( extractURI( node, "handle" ) );
			pExtractTo.put( editURI, new HandleContentReference.Handle( handle, priority, pinned ) );

			index++;
		}
	}	
	

	private long getPriority( final Node pNode ) {
		long result = -1L;
		
		if ( pNode instanceof Element ) {
			final String value = ( (Element)pNode ).getAttributeValue( "value" );
			// A missing or non-numeric value yields -1, and so does "0" count as unpinned; only
			// values above zero mark an item as pinned.
			result = NumberUtils.toLong( value, -1L );
		}
		
		return result;
	}


	public void extractEditURIs( final List<URI> pEditURIs ) {
		Validate.notNull( pEditURIs, "Handles may not be null" );
		
		final Map<URI, HandleContentReference.Handle> uriMap = new LinkedHashMap<>();
		// The LinkedHashMap keeps document order; duplicate edit URIs collapse into one entry,
		// keeping the position of the first and the handle of the last.
		extractToMap( uriMap );
		
		pEditURIs.addAll( uriMap.keySet() );
	}


	private String extractURI( Node node, String pRelation ) {
		try {
			// Returns the href of the first anchor with the given relation, or null when there is
			// no such anchor.
			return node.query( "x:a[@rel='" + pRelation  + "']/@href", XHTML ).get( 0 ).getValue();
		}
		catch ( Exception ignore ) {}

		return null;
	}

	
}
