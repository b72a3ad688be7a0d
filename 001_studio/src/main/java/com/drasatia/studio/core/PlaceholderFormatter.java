package com.drasatia.studio.core;

import com.realobjects.xml.core.view.css.BoxView;
import com.realobjects.xml.core.view.css.formatter.ReplacedElementObjectFormatter;
import com.realobjects.xml.replacedElements.ReplacedElement;

/**
 * Formatter class creating default placeholder replaced elements.
 * 
 */
public class PlaceholderFormatter extends ReplacedElementObjectFormatter {

	/**
	 * Class constructor.
	 * 
	 * @param pView
	 *            the originating view.
	 */
	public PlaceholderFormatter(BoxView pView) {
		super(pView);
	}

	/**
	 * Custom factory for the replaced elements.
	 * 
	 * @see com.realobjects.xml.core.view.css.formatter.ReplacedElementObjectFormatter#createReplacedElement()
	 */
	protected ReplacedElement createReplacedElement() {
		// Every replaced element this formatter creates is a PlaceholderReplacedElement, so
		// embedded content is shown as a framed placeholder with an icon.
		return new PlaceholderReplacedElement();
	}
}
