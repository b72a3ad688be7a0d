package com.drasatia.studio.core.index;

import com.drasatia.domain.Property;
import com.drasatia.domain.index.Element;
import com.drasatia.domain.index.Group;
import com.drasatia.domain.index.Teaser;

/**
 * <p>
 * Undoable edit of an element of an index page and of the options its area
 * gives it.
 * </p>
 * 
 * @see ElementEditor
 * 
 * @param <T>
 *            the type of element
 */
final class PropertyElementEdit<T extends Element> extends AbstractNodeEdit<Property<T>> {

	public PropertyElementEdit(final Property<T> pOld, final Property<T> pNew,
			final Property<T> pOriginal, final IndexPageTreeModel pModel) {
		super(pOld, pNew, pOriginal, pModel);
	}

	/**
	 * {@inheritDoc AbstractNodeEdit#sync(Object)}
	 * 
	 */
	@Override
	protected void sync(final Property<T> pValue) {
		// Copies into the original rather than replacing it, so the tree node keeps the same
		// object. Options are only added or overwritten, never removed.
		mOriginal.getOptions().putAll(pValue.getOptions());

		final Element original = mOriginal.getValue();
		// The new value is cast to the same kind of element as the original, so both must hold the
		// same element type.
		if (original instanceof Teaser) {
			((Teaser) original).getSummary().sync(((Teaser) pValue.getValue()).getSummary());
		} else if (original instanceof Group) {
			((Group) original).getOptions().putAll(((Group) pValue.getValue()).getOptions());
		}

		// Tells the tree the original changed, so the views showing its node update.
		mModel.valueForPathChanged(mModel.getPathToRootAsTreePath(mOriginal), mOriginal);
	}
}
