package com.drasatia.domain;

import java.util.Date;
import java.util.List;

/**
 * What lists, search results, the clipboard and drag and drop show of a content item. URIs are
 * given as strings.
 */
public interface ContentReference {

    /**
     * Every URI in this interface is returned as a String, not as a java.net.URI.
     */
    String getURI();

    String getViewURI();

    String getEditURI();

    String getDisplayName();

    String getContentType();

    String getState();

    String getByline();

    String getSummary();

    String getThumbnailURI();

    List<String> getThumbnailURIs();

    String getOverlay();

    String getHomeSectionURI();

    String getHomeSectionName();

    String getLastEditedBy();

    Date getCreatedDate();

    Date getCreationDate();

    Date getPublishedDate();

    Date getPublishDate();

    Date getUpdatedDate();

    Date getLastModifiedDate();

    boolean isImage();
}
