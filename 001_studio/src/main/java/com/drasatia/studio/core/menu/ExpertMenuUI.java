/*
 * Builds an expert menu for the active content editor, with one check box item for each expert
 * property that has a property editor; ticking an item shows or hides that editor and its label.
 * Each change to the container's "activeEditor" property calls update. Update detaches the old
 * items' listeners, clears the menu and rebuilds it from the editor's PropertyEditorSupport. Each
 * ShowHideFieldAction keeps its check state in step with the editor component's visibility. It
 * also keeps that editor shown while its binding is invalid, holds a value or is modified.
 */
package com.drasatia.studio.core.menu;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.editors.AbstractContentEditor;
import com.drasatia.studio.core.editors.PropertyEditorSupport;
import com.drasatia.studio.editors.ContentEditor;
import com.drasatia.studio.editors.ContentEditorContainer;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public final class ExpertMenuUI implements UIInitSequence, Disposable {
	private final ContentEditorContainer mContentEditorContainer;
	private final ResourceMap mResourceMap;

	private JMenu mMenu;
	/**
	 * Support of the current active editor, or null when that editor is not an
	 * AbstractContentEditor; ShowHideFieldAction reads it, so actions are only created while it is
	 * set.
	 */
	private PropertyEditorSupport mPropertyEditorSupport;

	public ExpertMenuUI(final ContentEditorContainer pContentEditorContainer) {
		Validate.notNull(pContentEditorContainer, "ContentEditorContainer may not be null");

		mContentEditorContainer = pContentEditorContainer;
		mResourceMap = Application.getInstance().getContext().getResourceMap();

		// Runs after both fields are assigned, since the init methods read them.
		SwingHelper.initialize(this);
	}

	/*
	 * UIInitSequence
	 */

	public void initModels() {
	}

	public void initCommands() {
	}

	public void initComponents() {
		// The menu must exist before initListeners and initState, because update dereferences
		// mMenu.
		mMenu = new JMenu(mResourceMap.getString("com.drasatia.studio.core.ContentStudio.menus.expert.text"));
	}

	public void initListeners() {
		// Rebuilds the menu on every active editor change, so items never refer to a former
		// editor's bindings.
		mContentEditorContainer.addPropertyChangeListener("activeEditor", new PropertyChangeListener() {
			public @Override void propertyChange(final PropertyChangeEvent pEvent) {
				update();
			}
		});
	}

	public void initLayout() {
	}

	public void initState() {
		// Builds the menu for whichever editor is already active; the listener only covers later
		// changes.
		update();
	}

	/*
	 * Accessors ~ public
	 */

	public @Override JMenu getRootComponent() {
		return mMenu;
	}

	/*
	 * Disposable
	 */

	public @Override void dispose() {
	}

	/*
	 * Private
	 */

	private void update() {
		// the former editor's fields are no longer listened to
		for (final Component item : mMenu.getMenuComponents()) {
			((ShowHideFieldAction) ((JCheckBoxMenuItem) item).getAction()).removeListeners();
		}
		// Items are removed only after their listeners are detached, and the support is cleared so
		// a non-matching editor leaves nothing stale.
		mMenu.removeAll();
		mPropertyEditorSupport = null;

		final ContentEditor contentEditor = mContentEditorContainer.getActiveEditor();

		// A null or other kind of editor fails this test, leaving the menu empty and so disabled
		// below.
		if (contentEditor instanceof AbstractContentEditor) {
			final AbstractContentEditor abstractContentEditor = (AbstractContentEditor) contentEditor;
			mPropertyEditorSupport = abstractContentEditor.getPropertyEditorSupport();
			final ContentDescriptor contentDescriptor = abstractContentEditor.getContentDescriptor();
			final List<PropertyDescriptor> expertProperties = new ArrayList<PropertyDescriptor>();

			// Gather properties that are expert and have property editors
			for (final PropertyDescriptor propertyDescriptor : contentDescriptor) {
				if (mPropertyEditorSupport.isExpertProperty(propertyDescriptor)) {
					final PropertyEditorUI propertyEditorUI = mPropertyEditorSupport.getPropertyEditorUI(propertyDescriptor.getName());

					if (propertyEditorUI != null) {
						expertProperties.add(propertyDescriptor);
					}
				}
			}

			// Then, populate menu
			for (final PropertyDescriptor propertyDescriptor : expertProperties) {
				// Created only after mPropertyEditorSupport is set, because the action's
				// constructor reads it.
				mMenu.add(new JCheckBoxMenuItem(new ShowHideFieldAction(propertyDescriptor)));
			}
		}

		// For example, an editor with no expert properties that have editors gives 0 items and a
		// disabled menu.
		mMenu.setEnabled(mMenu.getItemCount() > 0);
	}

	private class ShowHideFieldAction extends AbstractAction {
		private final AbstractPropertyBinding mBinding;
		private final PropertyEditorUI mPropertyEditorUI;
		private final BindingListener<Object> mBindingListener;
		private final ComponentListener mComponentListener;

		public ShowHideFieldAction(final PropertyDescriptor pPropertyDescriptor) {
			final String propertyName = pPropertyDescriptor.getName();
			final AbstractPropertyBinding binding = mPropertyEditorSupport.getPropertyBinding(propertyName);
			final PropertyEditorUI propertyEditorUI = mPropertyEditorSupport.getPropertyEditorUI(propertyName);
			mBinding = binding;
			mPropertyEditorUI = propertyEditorUI;
			putValue(NAME, pPropertyDescriptor.getLabel());
			// The initial check state mirrors the editor's current visibility.
			putValue(SELECTED_KEY, propertyEditorUI.getRootComponent().isVisible());
			boolean mustBeVisible = mustBeVisible(binding);
			// At first the item is enabled only when the binding is empty.
			setEnabled(binding.isEmpty());

			// Whenever the action's selected state changes the property editor should update its visibility
			addPropertyChangeListener(new PropertyChangeListener() {
				public @Override void propertyChange(final PropertyChangeEvent pEvent) {
					if (SELECTED_KEY.equals(pEvent.getPropertyName())) {
						// SELECTED_KEY changes both from clicks on the check box and from the
						// component listener below. AbstractAction fires no event when the value
						// is unchanged, so showing a component that is already ticked does not
						// loop.
						setPropertyEditorsVisible(binding, Boolean.TRUE.equals(pEvent.getNewValue()));
					}
				}
			});

			// Whenever binding updates property editor should be visible is updated in value, valid or when modified
			mBindingListener = new BindingListener<Object>() {
				public void bindingUpdated(BindingEvent<Object> pEvent) {
					final boolean mustBeVisible = mustBeVisible(binding);
					// The item is disabled while the field must stay visible, so the user cannot
					// hide invalid, filled or modified data.
					setEnabled(!mustBeVisible);

					// This only ever shows the editor automatically; it never hides one.
					if (!propertyEditorUI.getRootComponent().isVisible() && mustBeVisible) {
						setPropertyEditorsVisible(binding, mustBeVisible);
					}
				};
			};
			binding.addBindingListener(mBindingListener);

			// Menu item "selected" should always match actual property editor visibility
			mComponentListener = new ComponentAdapter() {
				public @Override void componentShown(final ComponentEvent e) {
					putValue(SELECTED_KEY, true);
				};
				public @Override void componentHidden(final ComponentEvent e) {
					putValue(SELECTED_KEY, false);
				};
			};
			propertyEditorUI.getRootComponent().addComponentListener(mComponentListener);

			// Applies the initial visibility. For example, a valid, empty, unmodified binding is
			// hidden, and componentHidden then unticks the item.
			setPropertyEditorsVisible(binding, mustBeVisible);
		}

		/**
		 * Toggling the check box item updates SELECTED_KEY, which the property change listener
		 * above handles, so no work is done here.
		 */
		public @Override void actionPerformed(final ActionEvent pEvent) {
		}

		/**
		 * Called by update before the item is discarded, so the old binding and component no
		 * longer call into this action.
		 */
		private void removeListeners() {
			mBinding.removeBindingListener(mBindingListener);
			mPropertyEditorUI.getRootComponent().removeComponentListener(mComponentListener);
		}

		private void setPropertyEditorsVisible(final AbstractPropertyBinding pPropertyBinding, final boolean pVisible) {
			// Scans every editor UI and matches the binding by identity, then sets the same
			// visibility on the editor and its label.
			for (final Map.Entry<PropertyEditorUI, JLabel> entry : mPropertyEditorSupport.getPropertyEditorUIs().entrySet()) {
				final PropertyEditorUI editorUI = entry.getKey();
				final AbstractPropertyBinding binding = editorUI.getBinding();
				final boolean mustBeVisible = mustBeVisible(binding);

				if (binding == pPropertyBinding) {
					editorUI.getRootComponent().setVisible(pVisible || mustBeVisible);
					entry.getValue().setVisible(pVisible || mustBeVisible);
				}
			}
		}

		private boolean mustBeVisible(final AbstractPropertyBinding pBinding) {
			final BindingState state = pBinding.getState();
			// Valid, empty and unmodified gives false; any one of invalid, holding a value, or
			// modified gives true.
			return !state.isValid() || !pBinding.isEmpty() || state.isModification();
		}
	};
}
