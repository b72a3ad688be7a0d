package com.drasatia.studio.core.index;

import com.drasatia.domain.index.Group;
import com.drasatia.studio.core.binding.MapPropertyBinding;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.binding.CompositeBinding;

/**
 * Editor of the node selected in the tree of an index page: an area, a group, a teaser or a list
 * teaser.
 */
public interface NodeEditor extends UIInitSequence, Disposable {

	/**
	 * Typed to Object because one interface serves areas, groups, teasers and list teasers alike.
	 */
	CompositeBinding<Object> getRootBinding();

	/**
	 * @return the binding of the options of the node, or null if it has none
	 */
	MapPropertyBinding getOptionsBinding();

	/**
	 * Writes pending user input into the node.
	 */
	void syncBinding();

	/**
	 * Writes the edited node into its counterpart under another root group of the page.
	 */
	void writeTo(Group pRootGroup, boolean pIgnoreInvalid);
}
