package com.drasatia.studio.core.index;

import java.util.Enumeration;

import javax.swing.tree.MutableTreeNode;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * <p>Abstract model node.</p>
 * 
 * @param <T>
 *            the node value type
 */
public abstract class AbstractIndexPageNode<T> implements MutableTreeNode {
	/**
	 * Not part of equals or hashCode; node identity comes from getIdentifier() only.
	 */
	final T mValue;

	/**
	 * <p>
	 * Create a new abstract tree node.
	 * </p>
	 * 
	 * @param pValue
	 *            the node value
	 */
	AbstractIndexPageNode(final T pValue) {
		mValue = pValue;
	}

	/**
	 * <p>
	 * Get the node value
	 * </p>
	 * 
	 * 
	 * @return the underlying value
	 */
	public T getNodeValue() {
		return mValue;
	}

	/**
	 * <p>
	 * Get the display value, e.g. the string displayed for this node in the
	 * tree.
	 * </p>
	 * 
	 * @return the display value
	 */
	public abstract String getDisplayValue();

	/**
	 * 
	 * {@inheritDoc TreeNode#isLeaf()}
	 * 
	 * @return true if this node is a leaf node
	 */
	@Override
	public boolean isLeaf() {
		// Only teaser nodes are leaves, so area and group nodes count as branches even when they
		// have no children.
		return isTeaserNode();
	}

	/**
	 * <p>
	 * If true, this node accepts child nodes.
	 * </p>
	 * 
	 * @return true if this node accepts child nodes
	 */
	public boolean acceptsElements() {
		return false;
	}

	/**
	 * 
	 * @return true if this node represents an area
	 */
	public boolean isAreaNode() {
		return false;
	}

	/**
	 * @return true if this node represents a group
	 */
	public boolean isGroupNode() {
		return false;
	}

	/**
	 * 
	 * @return true if this node represents a teaser
	 */
	public boolean isTeaserNode() {
		return false;
	}

	/**
	 * 
	 * @return true if this node is a fake, passively represending some other
	 *         node.
	 */
	public boolean isFake() {
		return false;
	}

	@Override
	public abstract AbstractIndexPageNode<?> getParent();

	@Override
	public abstract AbstractIndexPageNode<?> getChildAt(int pIndex);

	@Override
	public abstract Enumeration<AbstractIndexPageNode<?>> children();

	/**
	 * <p>
	 * Provide access to the actual parent object.
	 * </p>
	 * 
	 * @return the actual parent of this node
	 */
	public abstract Object getRealParent();

	/**
	 * <p>
	 * Get an identifier for the node value, typically the name of the used
	 * descriptor in case of folder/teaser user objects.
	 * </p>
	 * 
	 * @return a string version of the user object
	 */
	protected abstract String getDescriptorName();

	/**
	 * <p>
	 * Index in parent.
	 * </p>
	 * 
	 * @return the index in the parent node's children, or -1 if there is no
	 *         parent
	 */
	protected final int getIndexInParent() {
		final AbstractIndexPageNode<?> parent = getParent();
		// Every parentless node gets -1, so two parentless nodes of the same class and descriptor
		// name compare equal.
		return parent == null ? -1 : parent.getIndex(this);
	}

	/**
	 * <p>
	 * Get an identifier that uniquely identifies the node's user object's
	 * descriptor.
	 * </p>
	 * 
	 * @return the user object's unique identifier
	 */
	public Identifier getIdentifier() {
		// Identity rests on position. Moving a node to another index changes its identifier, so it
		// stops equalling nodes it matched before. The node value is not considered.
		return new Identifier(getClass(), getDescriptorName(),
				getIndexInParent());
	}

	/**
	 * <p>
	 * Equals.
	 * </p>
	 * 
	 * 
	 * @param pOther
	 * @return true if the invoker equals pOther
	 */
	@Override
	public final boolean equals(final Object pOther) {
		// instanceof is false for null, so null needs no separate check.
		if (!(pOther instanceof AbstractIndexPageNode<?>)) {
			return false;
		}

		if (pOther == this) {
			return true;
		}

		final AbstractIndexPageNode<?> other = (AbstractIndexPageNode<?>) pOther;
		// Each call rebuilds both identifiers, which means a parent lookup and a child index
		// search per node.
		return new EqualsBuilder().append(getIdentifier(),
				other.getIdentifier()).isEquals();
	}

	/**
	 * <p>
	 * Hash code.
	 * </p>
	 * 
	 * 
	 * @return a hash code based on the identifier
	 */
	@Override
	public final int hashCode() {
		// Consistent with equals because equal identifiers hash equally; the index in parent is
		// not part of this hash.
		return new HashCodeBuilder(17, 23).append(getIdentifier())
				.toHashCode();
	}

	/**
	 * 
	 * {@inheritDoc Object#toString()}
	 * 
	 * @return Class and value.
	 */
	@Override
	public String toString() {
		// Needs a non-null node value.
		return String.format("%s[%s]", getClass().getSimpleName(),
				getNodeValue().toString());
	}

	/**
	 * Unique identifier for an index page node.
	 * 
	 * @see AbstractIndexPageNode#getIdentifier()
	 */
	public static final class Identifier {
		private final Class<? extends AbstractIndexPageNode> mType;
		private final String mDescriptorName;
		private final int mIndexInParent;

		/**
		 * Default constructor.
		 * 
		 * @param pType
		 *            the identifier's node type, i.e. class
		 * @param pDescriptorName
		 *            the name of the descriptor representing the node
		 * @param pIndexInParent
		 *            the index in parent of the node
		 */
		public Identifier(
				final Class<? extends AbstractIndexPageNode> pType,
				final String pDescriptorName, final int pIndexInParent) {
			mType = pType;
			mDescriptorName = pDescriptorName;
			mIndexInParent = pIndexInParent;
		}

		/**
		 * 
		 * @return the identifier's node type, i.e. class
		 */
		public Class<? extends AbstractIndexPageNode> getType() {
			return mType;
		}

		/**
		 * 
		 * @return the name of the descriptor representing the node
		 */
		public String getDescriptorName() {
			return mDescriptorName;
		}

		/**
		 * 
		 * @return the index in parent of the node
		 */
		public int getIndexInParent() {
			return mIndexInParent;
		}

		/**
		 * 
		 * {@inheritDoc Object#equals(Object)}
		 * 
		 * @param pOther
		 * @return true if the invoker is considered to be equal to pOther
		 */
		@Override
		public boolean equals(final Object pOther) {
			// Identifier is final, so comparing classes gives the same result as an instanceof
			// check.
			if ((pOther == null) || (pOther.getClass() != getClass())) {
				return false;
			}

			if (pOther == this) {
				return true;
			}

			final Identifier other = (Identifier) pOther;
			return new EqualsBuilder().append(mType, other.mType)
					.append(mDescriptorName, other.mDescriptorName)
					.append(mIndexInParent, other.mIndexInParent).isEquals();
		}

		/**
		 * 
		 * {@inheritDoc Object#hashCode()}
		 * 
		 * @return a hash code based on type and descriptor name
		 */
		@Override
		public int hashCode() {
			// Leaves out the index in parent, so siblings sharing type and descriptor name share a
			// hash yet are unequal. This still agrees with equals.
			return new HashCodeBuilder(23, 37).append(mType)
					.append(mDescriptorName).toHashCode();
		}
	}
}
