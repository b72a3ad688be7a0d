package com.drasatia.studio.core.search.field;

/**
 * show, reset and done use the view and model directly, so setModel and setView must come first.
 */
public interface FieldSearchManager {
    /**
     * Set model
     *
     * @param pModel
     */
    void setModel(FieldSearchModel pModel);

    /**
     * Set UI
     *
     * @param pView
     */
    void setView(FieldSearchUI pView);

    /**
     * Search
     */
    void search();

    /**
     * Replace
     */
    void replace();

    /**
     * Next occurrence
     */
    void next();

    /**
     * Previous occurrence
     */
    void previous();

    /**
     * Done
     */
    void done();

    /**
     * Reset
     */
    void reset();

    /**
     * Show
     */
    void show(FieldSearchModel.Mode pMode);

    /**
     * Dispose
     */
    void dispose();
}
