package com.drasatia.studio.search;

import com.drasatia.domain.OpenSearchSyndEntryReference;
import com.drasatia.studio.SearchMenuAction;

import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 * SPI definition of a Search context menu. It declares all the methods that are needed to assist the
 * component (SearchResultItem in this case) to display the correct context menu for all the possible
 * different search results. As example: if one select a AN content type and also a List then the 
 * Component is the SearchResultItem and the SearchContextMenuSpi is knowning which context menu to display based
 * on a given List of contents.
 */
public abstract class SearchContextMenuSpi {

	/**
	 * Based on a list a contents the SearchContextMenuSpi is returning a list of context menu which will
	 * be attached to the component
	 * @param pCurrentSelectedContent the list of content for which a list of context menu must be return
	 * @return a list of context menu
	 */	
	public abstract List getContextMenuActions(List<OpenSearchSyndEntryReference> pCurrentSelectedContent);
	
	/**
	 * Based on a list a contents the SearchContextMenuSpi is returning a map of icons which will
	 * be used to display all the icons available on a given type of content
	 * @param pContentReference the content reference from which we want to get the type icons
	 * @return a internationalized Map of icons
	 */	
	public abstract Map<String, Icon> getTypeIcons(OpenSearchSyndEntryReference pContentReference);
	
	/**
	 * Based on a list a contents the SearchContextMenuSpi is returning a action which will be
	 * attached to the component
	 * @param pCurrentSelectedContent the list of content for which a event listener must be return
	 * @return a action
	 */	
	public abstract SearchMenuAction getClickAction(List<OpenSearchSyndEntryReference> pCurrentSelectedContent);

	/**
	 * All the search plugin should be aware of all the existing states
	 */
	public abstract Map<String, State> getStates();
	
	/**
	 * To internationalize a search plugin one should display all the keys defined or used on
	 * a given plug-in. To display the right value one need to provide access on the bundle in
	 * which they are stored. This method will returned the class name where to find the properties
	 * of the described plug-in.
	 */
	public abstract Class getResourceBundleClass();
	
	/**
	 * Check if a plugin supports a list of contents
	 * @param pContentReferences a list of content which a given plugin is able to handle
	 */
	public abstract boolean supports(List<OpenSearchSyndEntryReference> pContentReferences);
}
