package com.drasatia.studio.editors;

/**
 * Listener for events emitted by ContentEditor.
 * 
 */
public interface ContentEditorListener {

	/**
	 * The {@link ContentEditor} has saved the document.
	 */
	void contentSaved();

}
