package com.drasatia.studio.core.index;

import com.drasatia.domain.Link;
import com.drasatia.domain.Property;
import com.drasatia.domain.index.Area;
import com.drasatia.domain.index.Element;
import com.drasatia.domain.index.Group;
import com.drasatia.domain.index.ListTeaser;
import com.drasatia.domain.index.Teaser;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * Creates the tree nodes of an index page for its groups, areas, teasers and list teasers.
 * Nodes are light wrappers: two nodes of the same element are equal.
 */
final class NodeFactory {

	private NodeFactory() {
	}

	@SuppressWarnings("unchecked")
	static AbstractIndexPageNode<?> createElementNode(final Property<? extends Element> pProperty) {
		final Element element = pProperty.getValue();
		// Only the element's type chooses the node. Anything that is no Group or ListTeaser
		// becomes a TeaserNode.
		if (element instanceof Group) {
			return new GroupNode((Property<Group>) pProperty);
		}
		if (element instanceof ListTeaser) {
			return new ListTeaserNode((Property<ListTeaser>) pProperty);
		}
		return new TeaserNode((Property<Teaser>) pProperty);
	}

	/**
	 * @return the node of a group; for a group placed in an area the node holds the property
	 *         the group sits in
	 */
	static AbstractIndexPageNode<?> createGroupNode(final Group pGroup) {
		if (pGroup.getParent() != null) {
			for (final Property<Element> property : pGroup.getParent()) {
				// This compares by identity, so the property found holds this very group instance,
				// not an equal one.
				if (property.getValue() == pGroup) {
					return createElementNode(property);
				}
			}
		}
		// A group without a parent, or one not found in its parent, gets a new property wrapping
		// it.
		return new GroupNode(new Property<Group>(pGroup));
	}

	static AbstractIndexPageNode<?> createAreaNode(final Area pArea) {
		return new AreaNode(pArea);
	}

	/**
	 * A group: its children are its areas.
	 */
	private static final class GroupNode extends ElementNode<Group> {

		GroupNode(final Property<Group> pProperty) {
			super(pProperty);
		}

		@Override
		public String getDisplayValue() {
			final Group group = getNodeValue().getValue();
			// A derived label comes from the group's descriptor instead of the group itself.
			return group.isLabelDerived() ? group.getDescriptor().getLabel() : group.getLabel();
		}

		@Override
		public boolean isGroupNode() {
			return true;
		}

		@Override
		public AbstractIndexPageNode<?> getChildAt(final int pChildIndex) {
			// Each call makes a new node. This works because nodes of the same element are equal.
			return createAreaNode(getNodeValue().getValue().getAreas().get(pChildIndex));
		}

		@Override
		public int getChildCount() {
			return getNodeValue().getValue().getAreas().size();
		}

		@Override
		public int getIndex(final TreeNode pNode) {
			if (pNode instanceof AbstractIndexPageNode<?> && ((AbstractIndexPageNode<?>) pNode).isAreaNode()) {
				// Nodes that are no area nodes give -1, as TreeNode.getIndex does for nodes that
				// are no children.
				return getNodeValue().getValue().getAreas().indexOf(((AbstractIndexPageNode<?>) pNode).getNodeValue());
			}
			return -1;
		}

		@Override
		public boolean getAllowsChildren() {
			return true;
		}

		@Override
		public Enumeration<AbstractIndexPageNode<?>> children() {
			final Vector<AbstractIndexPageNode<?>> children = new Vector<AbstractIndexPageNode<?>>();
			for (final Area area : getNodeValue().getValue().getAreas()) {
				children.add(createAreaNode(area));
			}
			return children.elements();
		}
	}

	/**
	 * A teaser of a content item, shown by the title of its item.
	 */
	private static final class TeaserNode extends ElementNode<Teaser> {

		TeaserNode(final Property<Teaser> pProperty) {
			super(pProperty);
		}

		@Override
		public String getDisplayValue() {
			final Link link = getNodeValue().getValue().getSummary().getContentLink();
			// A teaser without a content link shows an empty string, not null.
			return link == null ? "" : link.getTitle();
		}

		@Override
		public boolean isTeaserNode() {
			return true;
		}
	}
}
