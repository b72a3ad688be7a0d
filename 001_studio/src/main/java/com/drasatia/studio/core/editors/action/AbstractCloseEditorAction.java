/*
 * Base for actions that close editors held by a ContentEditorContainer. It keeps track of the
 * currently selected editor. A property change listener recomputes the enabled state from the
 * subclass's isEnabled rule whenever this action fires a change, such as the selected-editor
 * update. Subclasses choose which editors to close and pass them to close, which delegates to the
 * container.
 */
package com.drasatia.studio.core.editors.action;

import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.editors.ContentEditor;
import com.drasatia.studio.editors.ContentEditorContainer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * Abstract action for closing editors.
 */
@SuppressWarnings("serial")
public abstract class AbstractCloseEditorAction extends StudioAction
{
    /**
     * Property name that setSelectedEditor fires; its change triggers the enabled-state
     * recomputation below.
     */
    private static final String SELECTED_EDITOR = "selectedEditor";
    private final ContentEditorContainer mEditorContainer;
    private ContentEditor mSelectedEditor;

    protected AbstractCloseEditorAction(String pBaseName, ContentEditorContainer pEditorContainer)
    {
        super(pBaseName);
        Validate.notNull(pEditorContainer, "ContentEditorContainer may not be null");
        mEditorContainer = pEditorContainer;
        
        // Recomputing in a listener keeps the enabled state in step with the selection: setting a
        // new editor fires a change, which reevaluates isEnabled against the container's current
        // editor list.
        addPropertyChangeListener(new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent pEvent)
            {
                setEnabled(isEnabled(getSelectedEditor(), getContentEditors())); 
            }
        });
    }
    
    /**
     * Rule for the enabled state, given the current selection, which may be null, and the
     * container's editor list.
     */
    protected abstract boolean isEnabled(ContentEditor pSelectedEditor,
                                         List<ContentEditor> pContentEditors);

    public ContentEditor getSelectedEditor()
    {
        return mSelectedEditor;
    }
    
    public void setSelectedEditor(ContentEditor pSelectedEditor)
    {
        // The previous editor is kept so the fired event carries both the old and the new
        // selection.
        ContentEditor mSelectedEditor = this.mSelectedEditor;
        
        this.mSelectedEditor = pSelectedEditor;

        firePropertyChange(SELECTED_EDITOR, mSelectedEditor, pSelectedEditor);
    }

    public List<ContentEditor> getContentEditors()
    {
        return mEditorContainer.getContentEditors();
    }
    
    protected void close(ContentEditor pContentEditor)
    {
        mEditorContainer.close(pContentEditor);
    }
}
