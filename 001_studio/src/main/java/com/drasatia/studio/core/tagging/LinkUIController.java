package com.drasatia.studio.core.tagging;

import com.drasatia.domain.Link;
import com.drasatia.swing.ComponentList;
import com.drasatia.swing.Disposable;

import javax.swing.JComponent;

/**
 * (Re)acts on user actions in a LinkUI.
 * 
 * @see LinkUI
 */
public interface LinkUIController extends Disposable {
	/**
	 * @return true if the user is allowed to add the given link as a new
	 *         element to the set of selected elements.
	 * @param pLink
	 */
	boolean isAddAllowed(Link pLink);

	/**
	 * @return the factory for creating UI components for the list of selected
	 *         links.
	 */
	ComponentList.ComponentFactory getSelectedLinksFactory();

	/**
	 * Search for a given term.
	 * 
	 * @param pQueryString
	 */
	void search(String pQueryString);

	/**
	 * Add the given link to the list of selected elements.
	 * 
	 * @param pLink
	 */
	void add(Link pLink);

	/**
	 * Remove the given link from the list of selected elements.
	 * 
	 * @param pLink
	 */
	void remove(Link pLink);

	/**
	 * Follow the given link.
	 * 
	 * @param pLink
	 */
	void follow(Link pLink);

	/**
	 * @return the root UI component.
	 */
	JComponent getRootComponent();

	/**
	 * @return the label for the search result panel.
	 */
	String getSearchResultsLabel();

	/**
	 * @return the label for the list of selected elements.
	 */
	String getSelectedItemsLabel();
}
