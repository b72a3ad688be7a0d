/*
 * Action that closes each editor whose isChanged reports false and leaves edited ones open. It is
 * enabled only when an editor is selected and at least one open editor is unmodified.
 */
package com.drasatia.studio.core.editors.action;

import com.drasatia.studio.editors.ContentEditor;
import com.drasatia.studio.editors.ContentEditorContainer;

import java.awt.event.ActionEvent;
import java.util.List;

@SuppressWarnings("serial")
public class CloseAllUnmodifiedAction extends AbstractCloseEditorAction
{
    public CloseAllUnmodifiedAction(ContentEditorContainer pEditorContainer)
    {
        super("com.drasatia.studio.core.editors.action.CloseAllUnmodifiedAction",
              pEditorContainer);
    }
    
    @Override
    public void actionPerformed(ActionEvent pEvent)
    {
        List<ContentEditor> contentEditors = getContentEditors();
        for (ContentEditor editor : contentEditors)
        {
            // Editors with changes are skipped and stay open.
            if (!editor.isChanged())
            {
                close(editor);
            }
        }
    }
    
    @Override
    protected boolean isEnabled(ContentEditor pSelectedEditor,
                                List<ContentEditor> pContentEditors)
    {
        return pSelectedEditor != null && hasUnmodifiedEditor(pContentEditors);
    }
    
    /**
     * Stops at the first unmodified editor; an empty list, or one where every editor is changed,
     * yields false and disables the action.
     */
    private boolean hasUnmodifiedEditor(List<ContentEditor> pContentEditors)
    {
        for (ContentEditor editor : pContentEditors)
        {
            if (!editor.isChanged())
            {
                return true;
            }
        }
        return false;
    }
}
