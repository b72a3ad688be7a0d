/*
 * Adapts an Abdera Atom entry to ContentReference. The id and self link are captured once, at
 * construction; every other property is read from the entry on each call. Several getters are
 * aliases of one another: created and creation date, published and publish date, updated and
 * last-modified date. Link-based getters return the resolved href as a string, or null when the
 * link is absent.
 */
package com.drasatia.studio.core.itemlist;

import com.drasatia.abdera.dcterms.Created;
import com.drasatia.abdera.dcterms.DCTermsConstants;
import com.drasatia.abdera.metadata.LastEditedBy;
import com.drasatia.abdera.metadata.MetadataConstants;
import com.drasatia.abdera.metadata.StateConverter;
import com.drasatia.domain.ContentReference;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import javax.activation.MimeType;

import org.apache.abdera.i18n.iri.IRI;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Link;
import org.apache.abdera.model.Person;
import org.apache.commons.lang.StringUtils;

/**
 * Implementation of {@link ContentReference} backed by an Atom entry.
 * 
 */
public class AtomEntryContentReference 
		implements ContentReference {

	
	/**
	 * mURI comes from the entry id and is never null; mSelfURI is null when the entry has no self
	 * link.
	 */
	private final Entry mEntry;
	private final String mURI;
	private final String mSelfURI;
	/**
	 * Each instance has its own converter, used by getState to turn the entry into a state value.
	 */
	private final StateConverter mStateConverter = new StateConverter();
	

	
	public AtomEntryContentReference( final Entry pEntry ) {
		// Fails fast with a NullPointerException when the entry or its id is missing.
		mEntry = Objects.requireNonNull( pEntry, "Entry is null" );
		mURI = Objects.requireNonNull( mEntry.getId(), "Id is null" ).toString();
		final IRI href = mEntry.getSelfLinkResolvedHref();
		mSelfURI = href == null ? null : href.toString();
	}

	
	@Override
	public String getByline() {
		// Joins the author names with ", ", so authors A and B give "A, B"; an entry with no
		// authors gives an empty string.
		return StringUtils.join( Collections2.transform( mEntry.getAuthors(), new Function<Person, String>() {

			@Override
			public String apply( final Person pPerson ) {
				return pPerson.getName();
			}
		} ), ", " );
	}

	
	@Override
	public String getContentType() {
		// The content type is the text of the simple extension element named by
		// ItemListHelper.CONTENT_TYPE.
		return mEntry.getSimpleExtension( ItemListHelper.CONTENT_TYPE );
	}

	
	@Override
	public java.util.Date getCreatedDate() {
		return getCreationDate();
	}

	
	@Override
	public java.util.Date getCreationDate() {
		// Reads the Dublin Core created extension; an entry without it has no creation date.
		final Created created = (Created)mEntry.getExtension( DCTermsConstants.CREATED );
		return created == null ? null : created.getDate();
	}

	
	@Override
	public String getDisplayName() {
		return mEntry.getTitle();
	}

	
	@Override
	public java.util.Date getPublishedDate() {
		// The published date is taken from the entry's updated value, not from a separate
		// published element.
		return mEntry.getUpdated();
	}

	
	@Override
	public java.util.Date getPublishDate() {
		return getPublishedDate();
	}

	
	@Override
	public java.util.Date getUpdatedDate() {
		return getLastModifiedDate();
	}

	
	@Override
	public java.util.Date getLastModifiedDate() {
		// The last-modified date is the entry's edited value.
		return mEntry.getEdited();
	}

	
	@Override
	public String getState() {
		return mStateConverter.toValue( mEntry );
	}

	
	@Override
	public String getSummary() {
		return mEntry.getSummary();
	}	

	
	@Override
	public String getThumbnailURI() {
		// Uses the single "thumbnail" relation, while getThumbnailURIs uses the plural
		// "thumbnails" relation.
		final IRI href = mEntry.getLinkResolvedHref( "thumbnail" );
		return href == null ? null : href.toString();
	}

	
	@Override
	public List<String> getThumbnailURIs() {
		final List<Link> links = mEntry.getLinks( "thumbnails" );
		
		// Lists.transform is a lazy view over the links; each element is that link's resolved
		// href, or null when the link or its href is missing.
		return Lists.transform( links, new Function<Link, String>() {

			@Override
			public String apply( final Link pLink ) {
				final IRI href = pLink == null ? null : pLink.getResolvedHref();
				return href == null ? null : href.toString();
			}
		} );
	}

	
	@Override
	public String getOverlay() {
		// Atom entries carry no overlay, so this is always null.
		return null;
	}

	
	@Override
	public String getURI() {
		return mURI;
	}

	
	@Override
	public String getViewURI() {
		return mSelfURI;
	}

	
	@Override
	public String getEditURI() {
		final IRI href = mEntry.getLinkResolvedHref( "edit" );
		return href == null ? null : href.toString();
	}

	
	@Override
	public String getHomeSectionURI() {
		// Resolves the link with the home-section relation; getHomeSectionName reads the title of
		// the same link.
		final IRI href = mEntry.getLinkResolvedHref( "http://www.vizrt.com/types/relation/home-section"  );
		return href == null ? null : href.toString();
	}

	
	@Override
	public String getHomeSectionName() {
		final Link link = mEntry.getLink( "http://www.vizrt.com/types/relation/home-section" );
		return link == null ? null : link.getTitle();
	}

	
	@Override
	public String getLastEditedBy() {
		// The name comes from the last-edited-by metadata extension, or null when the entry has
		// none.
		final LastEditedBy lastEditedBy = (LastEditedBy)
				mEntry.getExtension( MetadataConstants.LAST_EDITED_BY );
		return lastEditedBy == null ? null : lastEditedBy.getName();
	}

	
	@Override
	public boolean isImage() {
		// True only when the edit-media link has a MIME type starting with "image/": "image/jpeg"
		// gives true, "video/mp4" gives false, and a missing link or type gives false.
		final Link link = mEntry.getLink( "edit-media" );
		
		if ( link == null ) {
			return false;
		}
		else {
			final MimeType mimeType = link.getMimeType();
			return mimeType != null && mimeType.toString().startsWith( "image/" );
		}
	}

	
}
