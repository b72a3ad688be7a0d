/*
 * Declares a view, initialised like the others, whose list model of Link search results LinkUI
 * clears and inspects.
 */
package com.drasatia.studio.core.tagging;

import com.drasatia.domain.Link;
import com.drasatia.swing.ArrayListListModel;
import com.drasatia.swing.UIInitSequence;

public interface LinkResultUI extends UIInitSequence {
	ArrayListListModel<Link> getResultModel();
}
