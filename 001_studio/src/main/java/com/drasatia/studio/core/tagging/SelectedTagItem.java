package com.drasatia.studio.core.tagging;

import com.drasatia.domain.Link;
import com.drasatia.swing.SwingHelper;

/**
 * Shows a selected link that follows the link when clicked. The item's action removes the link
 * from the selection.
 */
public class SelectedTagItem extends ActionLink {
	/**
	 * Create a new SelectedTagItem.
	 * 
	 * @param pController
	 *            the controller for handling user actions on this link.
	 * @param pLink
	 *            the link information to populate this component with.
	 */
	public SelectedTagItem(LinkUIController pController, Link pLink) {
		super(true, new AbstractLinkUIController.FollowLinkAction(pLink, pController));
		// This replaces the action given to super. The follow action is only passed to the
		// constructor.
		setAction(new AbstractLinkUIController.RemoveAction("com.drasatia.studio.core.tagging.removeAction",
				pController, pLink));
		SwingHelper.initialize(this);
	}
}
