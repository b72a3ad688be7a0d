/*
 * Turns the content type menu into a duplicate-as menu driven by the active editor. The editor's
 * content descriptor becomes the source that the predicate compares targets against, and the
 * editor's duplicateAsContent action becomes the delegating action. Changing the source rebuilds
 * the menu, and the menu is enabled only when it has entries and the delegating action exists and
 * is enabled.
 */
package com.drasatia.studio.core.menu;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.editors.ContentEditor;
import com.drasatia.studio.editors.ContentEditorContainer;
import com.google.common.base.Predicate;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ActionMap;
import javax.swing.JMenu;

public final class DuplicateAsMenu extends ContentTypeMenu {
	private static final String SOURCE = "source";
	private static final String DELEGATING_ACTION = "delegatingAction";

	private ContentDescriptor mSource;
	private javax.swing.Action mDelegatingAction;

	public DuplicateAsMenu(final JMenu pMenu, final ContentStudio pContentStudio, final Action pAction) {
		// The superclass constructor already calls refresh, and through the override also
		// setComponentState, while the source and the delegating action are still null.
		super(pMenu, pContentStudio.getMetadata(), pContentStudio.getRecentlyUsedDuplicateTypes(), pAction);

		initEditorListeners(pContentStudio.getContentEditorContainer());

		// Rebuilds the menu whenever the source changes, since the predicate reads mSource.
		addPropertyChangeListener(SOURCE, mRefreshListener);

		initDelegatingActionListeners();

		// Disallow legacy types, and media types if the currently edited content type is not a media type.
		setPredicate(new Predicate<ContentDescriptor>() {
			public @Override boolean apply(final ContentDescriptor pTarget) {
				// Every target is excluded when there is no source, and so is any target when the
				// source or the target is legacy. For example, a source without a binary property
				// and a target with one gives invalid true, so that target is hidden.
				final boolean invalid = mSource == null || ContentDescriptorArchetypes.LEGACY.apply(mSource) || ContentDescriptorArchetypes.LEGACY.apply(pTarget) || mSource.getBinaryProperty() == null && pTarget.getBinaryProperty() != null;
				return !invalid;
			}
		});
	}

	private void initEditorListeners(final ContentEditorContainer pContentEditorContainer) {
		pContentEditorContainer.addPropertyChangeListener("activeEditor", new PropertyChangeListener() {
			public @Override void propertyChange(final PropertyChangeEvent pEvent) {
				final ContentEditor activeEditor = pContentEditorContainer.getActiveEditor();

				if (activeEditor == null) {
					setSource(null);
					setDelegatingAction(null);
				} else {
					setSource(activeEditor.getContent().getDescriptor());

					final ActionMap actionMap = activeEditor.getEditorComponent().getActionMap();
					// The action is looked up by name in the editor component's action map and may
					// be null, which disables the menu.
					setDelegatingAction(actionMap.get("duplicateAsContent"));
				}
			}
		});
	}

	private void initDelegatingActionListeners() {
		final PropertyChangeListener delegatingActionListener = new PropertyChangeListener() {
			public @Override void propertyChange(final PropertyChangeEvent pEvent) {
				// Only the enabled flag of the delegating action affects the menu state.
				if ("enabled".equals(pEvent.getPropertyName())) {
					setComponentState();
				}
			}
		};

		// Moves the enabled listener from the old delegating action to the new one, so that only
		// the current action is watched.
		addPropertyChangeListener(DELEGATING_ACTION, new PropertyChangeListener() {
			public @Override void propertyChange(final PropertyChangeEvent pEvent) {
				final javax.swing.Action previous = (javax.swing.Action) pEvent.getOldValue();
				if (previous != null) {
					previous.removePropertyChangeListener(delegatingActionListener);
				}

				final javax.swing.Action current = (javax.swing.Action) pEvent.getNewValue();
				if (current != null) {
					current.addPropertyChangeListener(delegatingActionListener);
				}

				setComponentState();
			}
		});
	}

	private void setSource(final ContentDescriptor pSource) {
		ContentDescriptor oldSource = mSource;
		mSource = pSource;
		firePropertyChange(SOURCE, oldSource, mSource);
	}

	public void setDelegatingAction(final javax.swing.Action pDelegatingAction) {
		javax.swing.Action oldDelegatingAction = mDelegatingAction;
		mDelegatingAction = pDelegatingAction;
		firePropertyChange(DELEGATING_ACTION, oldDelegatingAction, mDelegatingAction);
	}

	@Override
	protected void refresh() {
		super.refresh();

		// Re-evaluates the enabled state, since the item count may have changed.
		setComponentState();
	}

	private void setComponentState() {
		// state is true when the menu must be disabled: there are no entries, no delegating
		// action, or a disabled one.
		boolean state = mMenu.getItemCount() == 0 || mDelegatingAction == null || !mDelegatingAction.isEnabled();
		mMenu.setEnabled(!state);
	}
}
