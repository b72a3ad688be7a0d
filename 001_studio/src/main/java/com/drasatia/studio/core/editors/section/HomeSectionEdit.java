package com.drasatia.studio.core.editors.section;

import com.drasatia.domain.Link;
import com.drasatia.studio.binding.AbstractPropertyBinding;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * An undoable edit for the home-section field.
 * 
 */
public class HomeSectionEdit extends AbstractUndoableEdit
{
    private final Link mSectionBefore;
    private final Link mSectionAfter;
    private final AbstractPropertyBinding mHomeSectionBinding;

    /**
     * Creates a new HomeSectionEdit.
     * 
     * @param pHomeSectionBinding a binding.
     * @param pOldHomeSection a home-section value before the edit.
     * @param pHomeSection a home-section value after the edit.
     */
    public HomeSectionEdit(AbstractPropertyBinding pHomeSectionBinding,
            Link pOldHomeSection, Link pHomeSection)
    {
        mHomeSectionBinding = pHomeSectionBinding;
        mSectionAfter = pHomeSection;
        mSectionBefore = pOldHomeSection;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void undo() throws CannotUndoException
    {
        // super.undo throws CannotUndoException when the edit cannot be undone, so the binding is
        // only changed on a valid undo.
        super.undo();
        
        mHomeSectionBinding.setValue(mSectionBefore);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void redo() throws CannotRedoException
    {
        // super.redo throws CannotRedoException unless the edit was undone first.
        super.redo();
        
        mHomeSectionBinding.setValue(mSectionAfter);
    }
}
