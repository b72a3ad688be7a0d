package com.drasatia.studio.core.tasks;

import com.drasatia.studio.core.section.NodeOperation;
import com.drasatia.studio.core.section.SectionNode;
import com.drasatia.studio.core.section.SectionNodeWithOperation;
import com.drasatia.studio.core.section.SectionUtils;

import java.util.List;

/**
 * A task that refreshes a section node. Currently only the node type (branch
 * or leaf) is refreshed; a changed node is published with an update operation.
 */
public class RefreshSectionNodeTask extends
		AbstractContentTask<Void, SectionNodeWithOperation> {

	public enum Scope {
		/**
		 * Only refresh the node type, depending on whether the section has
		 * children.
		 */
		REFRESH_TYPE_ONLY;
	}

	private SectionNode mSectionNode;
	private Scope mScope;

	/**
	 * Creates a new task to refresh the section node.
	 * 
	 * @param pSectionNode
	 *            the node to refresh
	 * @param pScope
	 *            see the description of {@link Scope} for details
	 */
	public RefreshSectionNodeTask(final SectionNode pSectionNode, final Scope pScope) {
		// This resource key differs from the class name, so messages are looked up under that
		// prefix.
		super("com.drasatia.studio.core.section.RefreshSectionTreeNodeTask");
		mSectionNode = pSectionNode;
		mScope = pScope;
	}

	@Override
	protected void process(final List<SectionNodeWithOperation> values) {
		super.process(values);
	}

	@Override
	protected Void doInBackground() throws Exception {
		// There is only one case, so a new Scope value without a case here does nothing.
		switch (mScope) {
		case REFRESH_TYPE_ONLY:
			refreshTypeAndPublish(mSectionNode);
			break;
		}
		return null;
	}

	private void refreshTypeAndPublish(final SectionNode pSectionNode) {
		
		SectionNode.Type refreshedType = SectionUtils.hasChildren(mSectionNode
				.getSection()) ? SectionNode.Type.BRANCH : SectionNode.Type.LEAF;
		
		// An update is published only when the type actually changes, so an unchanged node
		// produces no event.
		boolean needsRefresh = pSectionNode.getType() != refreshedType;
		if (needsRefresh) {
			pSectionNode.setType(refreshedType);
			publish(new SectionNodeWithOperation(pSectionNode, NodeOperation.UPDATE));
		}
	}
}
