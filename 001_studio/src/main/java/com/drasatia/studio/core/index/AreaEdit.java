package com.drasatia.studio.core.index;

import com.drasatia.domain.index.Area;

/**
 * <p>
 * Area options edit command.
 * </p>
 * <p>
 * Part of command pattern.
 * </p>
 * 
 * @see AreaEditor
 * 
 * 
 */
final class AreaEdit extends AbstractNodeEdit<Area> {
	/**
	 * <p>
	 * Create a new area edit command.
	 * </p>
	 * 
	 * @param pOld
	 * @param pNew
	 * @param pOriginal
	 * @param pModel
	 */
	public AreaEdit(final Area pOld, final Area pNew, final Area pOriginal,
			final IndexPageTreeModel pModel) {
		super(pOld, pNew, pOriginal, pModel);
	}

	/**
	 * {@inheritDoc AbstractNodeEdit#sync(Object)}
	 * 
	 */
	@Override
	protected void sync(final Area pValue) {
		// Updates the original area in place. putAll merges, so option keys absent from pValue
		// stay as they are.
		mOriginal.getOptions().putAll(pValue.getOptions());
	}
}
