package com.drasatia.studio.core.tasks;

import com.drasatia.domain.Link;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.binding.ImagePropertyBinding;
import com.drasatia.studio.core.edit.ImageBinaryDataReplaceEdit;

import java.io.File;
import java.util.AbstractMap;
import java.util.Map;

import javax.swing.undo.UndoManager;

/**
 * This task has the following responsibilities:
 * <ol>
 * <li>Create image binary data edit</li>
 * <li>Perform the replace of image binary data</li>
 * <li>Create the image link with changed extension and mime type</li>
 * <li>Set the new link on the binding and add the edit to the provided undo
 * manager</li>
 * </ol>
 */
public class ReplaceImageBinaryDataTask
        extends
            StudioTask<Map.Entry<ImageBinaryDataReplaceEdit, Link>, Void> {

    private ImagePropertyBinding mBinding = null;
    private File mImageFile = null;
    private UndoManager mUndoManager = null;

    /**
     * Creates a new task.
     * 
     * @param pBinding the binding to perform the data replacement upon.
     * @param pImageFile the image file to replace with.
     */
    public ReplaceImageBinaryDataTask(final ImagePropertyBinding pBinding,
            final File pImageFile,
            final UndoManager pUndoManager) {
        super("com.drasatia.studio.core.tasks.ReplaceImageBinaryDataTask", true);
        mBinding = pBinding;
        mImageFile = pImageFile;
        mUndoManager = pUndoManager;
    }

    /**
     * Performs the binary data replace.
     */
    @Override
    protected Map.Entry<ImageBinaryDataReplaceEdit, Link> doInBackground()
            throws Exception {

        // create image binary replace edit, and perform replace
        ImageBinaryDataReplaceEdit imageEdit = new ImageBinaryDataReplaceEdit(
                mBinding, mBinding.writeImageFile(), mImageFile);

        // create link edit
        Link newLink = ImagePropertyBinding.changeExtensionAndMimeType(
                mBinding.getValue(), mImageFile);

        // Constructing the edit already replaces the binary data. If deriving the link then
        // throws, the data stays replaced while neither the link nor an undo edit is applied.
        return new AbstractMap.SimpleEntry<ImageBinaryDataReplaceEdit, Link>(
                imageEdit,
                newLink);
    }

    /**
     * Adds the result to the undo manager.
     */
    @Override
    protected void succeeded(Map.Entry<ImageBinaryDataReplaceEdit, Link> pResult) {
        // The new link is set on the binding before the edit is registered. If setValue throws, no
        // undo edit is added for the data already replaced.
        super.succeeded(pResult);

        // changes the content property (image model)
        mBinding.setValue(pResult.getValue());

        // add the image replacement data edit to the undo manager last.
        mUndoManager.addEdit(pResult.getKey());
    }

    /**
     * Shows an error if the replacement failed.
     */
    @Override
    protected void failed(final Throwable pCause) {
        super.failed(pCause);
        // The file fills the first argument array and the exception message the second.
        ContentStudio.showError(ReplaceImageBinaryDataTask.class.getName()
                + ".replaceError",
                new Object[]{mImageFile},
                new Object[]{pCause.getMessage()});
    }
}
