package com.drasatia.studio.editors;

/**
 * EditorListener
 */
public interface EditorListener {

	/**
	 * Invoked after a new editor has been opened, but before anything has been shown.
	 * 
	 * @param pEvent
	 *            an <code>EditorEvent</code> object describing the event source and the associated content editor
	 */
	void editorOpened(EditorEvent pEvent);

	/**
	 * True if it is permissable to close the source, i.e. the content editor. The source perspective of the {@link EditorEvent} is the
	 * {@link ContentEditor}
	 * 
	 * @param pEvent
	 * @return
	 */
	boolean canClose(EditorEvent pEvent);

	/**
	 * The source of the {@link EditorEvent EditorEvent} has been closed. This is called after the {@link ContentEditor} has released its
	 * state and any state registered on the event SPI.
	 * 
	 * @param pEvent
	 *            an <code>EditorEvent</code> object describing the event source
	 */
	void editorClosed(EditorEvent pEvent);
    
    /**
     * No-op listener: opening and closing are ignored, and canClose always returns true, so it
     * never vetoes closing an editor. Extend it to override only the callbacks needed.
     */
    public static class Stub implements EditorListener {
        
        @Override
        public void editorOpened(EditorEvent pEvent) {
            
        }
        @Override
        public boolean canClose(EditorEvent pEvent) {
            return true;
        }

        @Override
        public void editorClosed(EditorEvent pEvent) {}
    }
}
