package com.drasatia.swing;

import javax.swing.DefaultListSelectionModel;

/**
 * A selection model in which nothing can be selected.
 */
public class NoSelectionModel extends DefaultListSelectionModel {

    /**
     * Both calls are ignored, so clicks and selection calls select nothing.
     */
    @Override
    public void setSelectionInterval(int pIndex0, int pIndex1) {
    }

    @Override
    public void addSelectionInterval(int pIndex0, int pIndex1) {
    }
}
