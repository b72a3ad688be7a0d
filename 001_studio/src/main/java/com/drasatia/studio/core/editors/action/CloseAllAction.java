/*
 * Action that closes every editor the container reports and is enabled whenever that list is not
 * empty, regardless of selection.
 */
package com.drasatia.studio.core.editors.action;

import com.drasatia.studio.editors.ContentEditor;
import com.drasatia.studio.editors.ContentEditorContainer;

import java.awt.event.ActionEvent;
import java.util.List;

@SuppressWarnings("serial")
public class CloseAllAction extends AbstractCloseEditorAction
{
    public CloseAllAction(ContentEditorContainer pEditorContainer)
    {
        super("com.drasatia.studio.core.editors.action.CloseAllAction",
              pEditorContainer);
    }
    
    @Override
    public void actionPerformed(ActionEvent pEvent)
    {
        // Each editor in the container's list is passed to close in list order; the selection
        // plays no part.
        for (ContentEditor editor : getContentEditors())
        {
            close(editor);
        }
    }

    @Override
    protected boolean isEnabled(ContentEditor pSelectedEditor,
                                List<ContentEditor> pContentEditors)
    {
        return !pContentEditors.isEmpty();
    }
}
