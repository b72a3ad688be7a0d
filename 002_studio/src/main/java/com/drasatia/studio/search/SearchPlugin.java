package com.drasatia.studio.search;

import com.drasatia.domain.OpenSearchSyndEntryReference;
import com.drasatia.model.search.Query;
import com.drasatia.studio.SearchMenuAction;
import com.sun.syndication.feed.synd.SyndEntry;

import java.net.URI;
import java.util.List;

/**
 * Typed per kind of content reference. getContentReferenceFromEntry builds a T from a feed entry,
 * and supports, getContextMenuActions and getClickAction then take lists of that same T.
 * createURIFromTemplate receives the start index and the maximum result count for one request.
 */
public interface SearchPlugin<T extends OpenSearchSyndEntryReference> {
    /**
     * Returns true if the given {@link OpenSearchSyndEntryReference}s are supported by this
     * plugin.
     * @param pContentReferences the content references
     * @return boolean
     */
    public boolean supports(List<T> pContentReferences);
    /**
     * Builds and returns the context menu actions for the given {@link OpenSearchSyndEntryReference}s.
     * @param pContentReferences the content references
     * @return List<SearchMenuAction>
     */
    public List<SearchMenuAction> getContextMenuActions(List<T> pContentReferences);
    /**
     * Builds and returns the click action for the given {@link OpenSearchSyndEntryReference}s.
     * @param pContentReferences the content references
     * @return SearchMenuAction
     */
    public SearchMenuAction getClickAction(List<T> pContentReferences);
    /**
     * Creates a {@link OpenSearchSyndEntryReference} extended instance from a given {@link SyndEntry}.
     * @param pEntry the entry
     * @return T
     */
    public T getContentReferenceFromEntry(SyndEntry pEntry);
    /**
     * Builds a Uri from a given Url template, a Query object, a start index and a limit of results per page.
     * @param pTemplate the URL template
     * @param pQuery the query
     * @param pStartIndex the start index
     * @param pMaxResult the maximum number of results
     * @return URI
     */
    public URI createURIFromTemplate(String pTemplate, Query pQuery, int pStartIndex, int pMaxResult);
    
    /**
     * Returns the maximum search limit for this plugins.
     * @return int
     */
    public int getMaxSearchLimit();
    
    /**
     * Returns the maximum number of content items per page for this plugin.
     * @return int
     */
    public int getNumberOfContentInPage();
 
}
