package com.drasatia.studio.core.index;

import com.drasatia.domain.Property;
import com.drasatia.domain.index.Area;
import com.drasatia.domain.index.Group;
import com.drasatia.domain.index.Teaser;

import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationContext;

/** 
 * Special node at the end of areas that can receive drop. This 
 * is needed as normally deeper teasers cannot be dropped onto the 
 * area nodes itself.
 */
class DropZone extends ElementNode<Teaser> {

	/** Needed to set into the {@link AbstractIndexPageNode}, but never used */
	private final static Property<Teaser> FAKE_TEASER = new Property<Teaser>();

	/** Parent of the drop zone node */
	private final AbstractIndexPageNode<?> mParent;

	/**
	 * Every drop zone shares the same placeholder property. The parent is kept here because the
	 * placeholder has no area of its own.
	 */
	DropZone(final AbstractIndexPageNode<?> pParent) {
		super(FAKE_TEASER);

		mParent = pParent;
	}

	@Override
	public AbstractIndexPageNode<?> getParent() {
		return mParent;
	}

	@Override
	public Area getRealParent() {
		final Object o = mParent.getNodeValue();
		// Under a group, drops go to the group's first area, so the group needs at least one area.
		if(o instanceof Group) {
			final Group g = (Group) o;
			return g.getAreas().get(0);
		}
		return (Area) o;
	}


	@Override
	public String getDisplayValue() {
		final ApplicationContext ctx = Application.getInstance().getContext();
		return ctx.getResourceMap().getString("com.drasatia.studio.core.index.DropZone.text");
	}

	@Override
	public boolean isFake() {
		return true;
	}

	@Override
	public boolean isLeaf() {		
		return true;
	}

	@Override
	public void setUserObject(Object pObject) {
		// Only re-setting the shared placeholder is accepted. Any other value throws.
		if(pObject != FAKE_TEASER) {
			throw new UnsupportedOperationException("can't change the value of a drop zone");
		}		
	}

	@Override
	public boolean acceptsElements() {
		return true;
	}

}
