package com.drasatia.studio.core.editors;

import com.drasatia.studio.core.locking.LockManager;
import com.drasatia.swing.UIInitSequence;

import javax.swing.JPanel;

/**
 * A panel of a content editor showing part of its content.
 */
public abstract class EditorPanel extends JPanel implements UIInitSequence {

	private final AbstractContentEditor mContentEditor;

	/**
	 * Fixed at construction; subclasses reach it through getContentEditor.
	 */
	protected EditorPanel(AbstractContentEditor pContentEditor) {
		mContentEditor = pContentEditor;
	}

	public AbstractContentEditor getContentEditor() {
		return mContentEditor;
	}

	/**
	 * Registers the lock controllers of the fields in this panel.
	 */
	protected abstract void registerLocks(LockManager pLockManager);
}
