/*
 * Action that closes only the selected editor and is enabled exactly when an editor is selected.
 */
package com.drasatia.studio.core.editors.action;

import com.drasatia.studio.editors.ContentEditor;
import com.drasatia.studio.editors.ContentEditorContainer;

import java.awt.event.ActionEvent;
import java.util.List;

@SuppressWarnings("serial")
public class CloseAction extends AbstractCloseEditorAction
{
    public CloseAction(ContentEditorContainer pEditorContainer)
    {
        super("com.drasatia.studio.core.editors.action.CloseAction", pEditorContainer);
    }
    
    @Override
    public void actionPerformed(ActionEvent pEvent)
    {
        ContentEditor selectedEditor = getSelectedEditor();
        // Does nothing when no editor is selected, so a call made while disabled has no effect.
        if (selectedEditor != null)
        {
            close(selectedEditor);
        }
    }

    /**
     * The editor list is ignored here; the selection alone decides.
     */
    @Override
    protected boolean isEnabled(ContentEditor pSelectedEditor,
                                List<ContentEditor> pContentEditors)
    {
        return pSelectedEditor != null;
    }
}
