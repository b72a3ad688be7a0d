/*
 * Action that closes every editor except the selected one and is enabled only when an editor is
 * selected and at least two editors are open.
 */
package com.drasatia.studio.core.editors.action;

import com.drasatia.studio.editors.ContentEditor;
import com.drasatia.studio.editors.ContentEditorContainer;

import java.awt.event.ActionEvent;
import java.util.List;

@SuppressWarnings("serial")
public class CloseAllOthersAction extends AbstractCloseEditorAction
{
    public CloseAllOthersAction(ContentEditorContainer pEditorContainer)
    {
        super("com.drasatia.studio.core.editors.action.CloseAllOthersAction",
              pEditorContainer);
    }
    
    @Override
    public void actionPerformed(ActionEvent pEvent)
    {
        ContentEditor selectedEditor = getSelectedEditor();
        List<ContentEditor> contentEditors = getContentEditors();
        for (ContentEditor editor: contentEditors)
        {
            // Identity comparison: with three editors open and one selected, two are closed. If no
            // editor is selected, no editor equals null and all of them are closed.
            if (editor != selectedEditor)
            {
                close(editor);
            }
        }
    }
    
    @Override
    protected boolean isEnabled(ContentEditor pSelectedEditor,
                                List<ContentEditor> pContentEditors)
    {
        // With a single editor there is nothing else to close, hence the size must be greater than
        // one.
        return pSelectedEditor != null && pContentEditors.size() > 1;
    }
}
