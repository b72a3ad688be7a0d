package com.drasatia.studio.editors;

import java.util.EventObject;

/**
 * EditorEvent
 */
public class EditorEvent extends EventObject {

	private final ContentEditor mEditor;

	/**
	 * Constructs a new instance.
	 * 
	 * @param pEditor
	 *            the associated editor; cannot be <code>null</code>
	 * @pre pEditor != null
	 */
	public EditorEvent(ContentEditor pEditor) {
		// The event source is the editor's container, not the editor. A null editor throws
		// NullPointerException here, and EventObject rejects a null container.
		super(pEditor.getContainer());
		mEditor = pEditor;
	}

	/**
	 * Returns the associated editor.
	 * 
	 * @return the editor
	 * @post return != null
	 */
	public final ContentEditor getEditor() {
		return mEditor;
	}

	/**
	 * Returns the {@link ContentEditorContainer} associated with the editor.
	 * 
	 * @return the container
	 */
	public final ContentEditorContainer getSource() {
		return (ContentEditorContainer) super.getSource();
	}
}
