package com.drasatia.swing;

/**
 * A user interface part holding listeners or resources that must be released when it is discarded.
 */
public interface Disposable {

    /**
     * Releases what the part holds; call it when the part is discarded.
     */
    void dispose();
}
