/*
 * Adds to the list model a selected item, which need not be one of the elements.
 */
package com.drasatia.swing;

import java.util.Collection;

import javax.swing.ComboBoxModel;

/**
 * An {@link ArrayListListModel} with a selected item, to back a combo box.
 */
public class ArrayListComboBoxModel<E> extends ArrayListListModel<E> implements ComboBoxModel<E> {

    private Object mSelectedItem;

    public ArrayListComboBoxModel() {
    }

    public ArrayListComboBoxModel(Collection<? extends E> pElements) {
        super(pElements);
    }

    public Object getSelectedItem() {
        return mSelectedItem;
    }

    public void setSelectedItem(Object pItem) {
        // Setting an equal item, or null again, fires nothing; a real change fires
        // contents-changed with -1, -1, the indexes Swing's combo models use for a change of
        // selection.
        if (pItem == null ? mSelectedItem == null : pItem.equals(mSelectedItem)) {
            return;
        }
        mSelectedItem = pItem;
        fireContentsChanged(-1, -1);
    }
}
