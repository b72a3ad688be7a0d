/*
 * Undoable edit that swaps an image binding's value between two files: undo and redo each read the
 * binding's current Link and set the Link that ImagePropertyBinding.changeExtensionAndMimeType
 * builds from it and the old or new file. Both files must be given for either step to be allowed.
 */
package com.drasatia.studio.core.edit;

import com.drasatia.domain.Link;
import com.drasatia.studio.core.binding.ImagePropertyBinding;

import java.io.File;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.apache.commons.lang.Validate;

/**
 * An undoable edit for change binary data of an image - e.g. header image.
 */
public class ImageBinaryDataReplaceEdit extends AbstractUndoableEdit {

    private File mOldImageFile = null;
    private File mNewImageFile = null;

    private final ImagePropertyBinding mImageBinding;

    //redo / undo operations are ignored if any of the values (old / new image file) are not defined.
    private final boolean canUndoOrRedo;

    public ImageBinaryDataReplaceEdit(ImagePropertyBinding imageBinding, File oldImage, File newImage) {
        Validate.notNull(imageBinding);
        this.mOldImageFile = oldImage;
        this.mNewImageFile = newImage;
        this.mImageBinding = imageBinding;
        // Computed once, so a null file on either side disables both undo and redo for the whole
        // life of the edit.
        canUndoOrRedo = mOldImageFile != null && mNewImageFile != null;
    }

    @Override
    public boolean canRedo() {
        return canUndoOrRedo;
    }

    @Override
    public boolean canUndo() {
        return canUndoOrRedo;
    }

    @Override
    public void redo() throws CannotRedoException {
        // super.redo checks the overridden canRedo, so it throws CannotRedoException when a file
        // is missing, before the binding is touched.
        super.redo();
        Link original = mImageBinding.getValue();
        mImageBinding.setValue(ImagePropertyBinding.changeExtensionAndMimeType(original, mNewImageFile));
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        Link original = mImageBinding.getValue();
        mImageBinding.setValue(ImagePropertyBinding.changeExtensionAndMimeType(original, mOldImageFile));
    }
}
