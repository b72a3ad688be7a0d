package com.drasatia.studio.core.index;

import com.drasatia.domain.Property;
import com.drasatia.domain.index.Area;
import com.drasatia.domain.index.Element;

import java.util.Collections;
import java.util.Enumeration;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import org.apache.commons.lang.Validate;

/**
 * Base class for nodes which represent group and teaser
 * elements as they appear as children of areas in the tree.
 *
 * @param <T> value being managed by concrete subclass
 */
abstract class ElementNode <T extends Element> extends AbstractIndexPageNode<Property<T>>{

    /**
     * One shared empty enumeration serves all element nodes, since it never yields anything.
     */
    private static final Enumeration<AbstractIndexPageNode<?>> NO_CHILDREN =
        Collections.enumeration(Collections.<AbstractIndexPageNode<?>>emptyList());


    ElementNode(final Property<T> pElement) {
        super(pElement);
        // Java requires the super call first, so the null check runs only after the superclass
        // constructor has received the value.
        Validate.notNull(pElement, "pElement may not be null");
    }

    /**
     * Returns the parent of the node. Note that this is the parent as decided
     * by the tree, not that decided by the underlying element tree.
     *
     * Subclasses may want to use {@link #getRealParent()} which returns
     * the stored parent type.
     *
     * @see  #getRealParent()
     */
    public AbstractIndexPageNode<?> getParent() {
        // An element that is not in an area has no tree parent.
        final Area parent = getNodeValue().getValue().getParent();
        if(parent == null) {
        	return null;
        }
        // A new area node is built on every call.
        return NodeFactory.createAreaNode(parent);
    }

    /**
     * Returns the real parent of the stored type instead of the general
     * {@link #getParent()}.
     * @see #getParent()
     */
    @Override
    public Area getRealParent() {
        return getNodeValue().getValue().getParent();
    }

    @Override
    public AbstractIndexPageNode<?> getChildAt(final int pChildIndex) {
        return null;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public int getIndex(final TreeNode pNode) {
        return -1;
    }

    @Override
    public boolean getAllowsChildren() {
        return false;
    }

    @Override
    public Enumeration<AbstractIndexPageNode<?>> children() {
        return NO_CHILDREN;
    }

    @Override
    public void insert(final MutableTreeNode pChild, final int pIndex) {
        // Element nodes never allow children, so the three mutators always throw unless a subclass
        // returns true from getAllowsChildren.
        if(! getAllowsChildren()) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public void remove(final int pIndex) {
        if(! getAllowsChildren()) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public void remove(final MutableTreeNode pNode) {
        if(! getAllowsChildren()) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public void setUserObject(final Object pObject) {
        // The wrapped property is fixed. An equal value is accepted and does nothing, and any
        // other value throws.
        if(! getNodeValue().equals(pObject)) {
            throw new IllegalArgumentException(String.format("Trying to replace value %s with %s", getNodeValue(), pObject));
        }
    }

    @Override
    public void removeFromParent() {
        final Element element = getNodeValue().getValue();
        // Detaches by removing the property from the element's own area, so the element must have
        // a parent area.
        element.getParent().remove(getNodeValue());
    }

    @Override
	public void setParent(final MutableTreeNode pNewParent) {
        throw new UnsupportedOperationException();
    }

	public String getDescriptorName() {
		// Returns null when the node holds no property or the property holds no element.
		if(mValue == null) {
			return null;
		}
		final Element value = mValue.getValue();
		return value == null ? null : value.getDescriptor().getName();
	}

}
