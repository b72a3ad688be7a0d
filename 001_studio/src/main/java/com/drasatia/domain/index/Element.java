package com.drasatia.domain.index;

/**
 * Something placed in an area of an index page: a group, a teaser or a list teaser. It knows the
 * area it sits in.
 */
public abstract class Element {

    /**
     * Null while the element sits in no area; only Area sets it.
     */
    private Area mParent;

    public Area getParent() {
        return mParent;
    }

    /**
     * Package-private so the parent follows the area lists: Area sets it when the element is added
     * and clears it when it is removed.
     */
    void setParent(Area pParent) {
        mParent = pParent;
    }

    public abstract ElementDescriptor getDescriptor();

    /**
     * @return a deep copy of the element, not placed in any area.
     */
    abstract Element copy();
}
