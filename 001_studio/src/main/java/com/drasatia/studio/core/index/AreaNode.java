/*
 * Adapts an Area to a Swing tree node. Its children are the area's elements, followed by one
 * trailing DropZone node. The child count is the element count plus one. Any index below the size
 * wraps an element property through NodeFactory, and the index equal to the size gives the drop
 * zone. Insert and remove edit the area's element list directly, while moving the area to another
 * parent through the tree API is refused.
 */
package com.drasatia.studio.core.index;

import com.drasatia.domain.Property;
import com.drasatia.domain.index.Area;
import com.drasatia.domain.index.Element;
import com.drasatia.domain.index.Group;

import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

class AreaNode extends AbstractIndexPageNode<Area> {

	AreaNode(final Area pArea) {

		super(pArea);
	}

	@Override
	public String getDisplayValue() {
		return getNodeValue().getDescriptor().getLabel();
	}

	@Override
	public boolean acceptsElements() {
		return true;
	}

	@Override
	public boolean isAreaNode() {
		return true;
	}

	@Override
	public AbstractIndexPageNode<?> getChildAt(int childIndex) {

		// The index equal to the element count names the trailing drop zone. For example, with 3
		// elements, index 3 returns a new DropZone and indexes 0 to 2 return element nodes.
		if(childIndex == getNodeValue().size()) {
			return new DropZone(this);
		}
		else {
			final Property<Element> element = getNodeValue().getElements().get(childIndex);
			return NodeFactory.createElementNode(element);
		}
	}

	@Override
	public int getChildCount() {

		// The extra one is the drop zone, so an empty area still reports one child.
		return getNodeValue().size() + 1;
	}

	@Override
	public AbstractIndexPageNode<?> getParent() {
		// A new group node is built from the area's parent group on every call.
		return NodeFactory.createGroupNode(getNodeValue().getParent());
	}

	@Override
	public Group getRealParent() {
		return getNodeValue().getParent();
	}

	@Override
	public int getIndex(TreeNode pNode) {

		// A drop zone always reports the last position, matching what getChildAt returns for that
		// index.
		if(pNode instanceof DropZone) {
			return getNodeValue().size();
		}
		if(pNode instanceof AbstractIndexPageNode<?>) {
			final AbstractIndexPageNode<?> node = (AbstractIndexPageNode<?>) pNode;
			// Only teaser and group nodes are treated as holding an element property; any other
			// node falls through to -1.
			if(node.isTeaserNode() || node.isGroupNode()) {
				final Property<Element> element = (Property<Element>) node.getNodeValue();
				return getNodeValue().indexOf(element);
			}
		}
		return -1;
	}

	@Override
	public boolean getAllowsChildren() {
		return true;
	}

	@Override
	public Enumeration<AbstractIndexPageNode<?>> children() {

		return new Enumeration<AbstractIndexPageNode<?>>() {

			private boolean mHasNext = true;

			private final Iterator<Property<Element>> mItems = getNodeValue().iterator();

			@Override
			public boolean hasMoreElements() {
				// Once the element iterator is exhausted, one more item remains until the drop
				// zone has been handed out.
				if(!mItems.hasNext() && mHasNext) {
					return true;
				}
				return mItems.hasNext();
			}

			@Override
			public AbstractIndexPageNode<?> nextElement() {
				// The drop zone is returned exactly once, after the last element, and clearing
				// mHasNext ends the enumeration.
				if(!mItems.hasNext() && mHasNext) {
					mHasNext = false;
					return new DropZone(AreaNode.this);
				}
				return NodeFactory.createElementNode(mItems.next());
			}

		};
	}

	@Override
	public void insert(MutableTreeNode pChild, int pIndex) {
		getNodeValue().add(pIndex, (Property<Element>) ((AbstractIndexPageNode<?>) pChild).getNodeValue());
	}

	@Override
	public void remove(int pIndex) {
		// The element is looked up by position and then removed by value.
		getNodeValue().remove(getNodeValue().get(pIndex));
	}

	@Override
	public void remove(MutableTreeNode pNode) {
		getNodeValue().remove((Property<Element>) ((AbstractIndexPageNode<?>) pNode).getNodeValue());
	}

	@Override
	public String getDescriptorName() {
		return mValue == null ? null : mValue.getDescriptor().getName();	
	}



	@Override
	public void removeFromParent() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setParent(MutableTreeNode newParent) {
		throw new UnsupportedOperationException();

	}

	@Override
	public void setUserObject(Object pObject) {
		// Only an equal value is accepted, so a tree edit cannot swap the area for another object.
		if(!getNodeValue().equals(pObject)) {
			throw new IllegalArgumentException(String.format("Trying to replace value %s with %s", getNodeValue(), pObject));
		}
	}

}
