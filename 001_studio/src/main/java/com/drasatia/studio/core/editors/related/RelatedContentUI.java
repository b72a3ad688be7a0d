/*
 * Builds a split pane that edits the related-content properties. On the left is a scrolling
 * field-editor panel for the given descriptors, grouped and filtered by isHidden. On the right is
 * an ElementPropertiesUI for that panel. The transfer handler of the first descriptor's editor is
 * mirrored into the split pane's "transferHandler" client property, once in initState and again
 * whenever that editor's handler changes. initListeners, initLayout and initState all rely on
 * fields set in initComponents, so initComponents must run first. dispose releases everything
 * registered with the recorder.
 */
package com.drasatia.studio.core.editors.related;

import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.PropertyGroup;
import com.drasatia.studio.core.editors.AbstractContentEditor;
import com.drasatia.studio.core.editors.ElementPropertiesUI;
import com.drasatia.studio.core.editors.FieldEditorFactory;
import com.drasatia.studio.core.editors.FieldEditorsEditorPanel;
import com.drasatia.studio.core.editors.SideBarSplitPane;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public final class RelatedContentUI implements UIInitSequence, Disposable {

	private final List<PropertyDescriptor> mDescriptors;
	private final ResourceRecorder mResourceRecorder;
	private final AbstractContentEditor mContentEditor;

	private FieldEditorsEditorPanel mEditorPanel;
	private PropertyEditorUI mFirstEditor;
	private ElementPropertiesUI mElementPropertiesUI;
	private JSplitPane mSplitPane;

	public RelatedContentUI(final List<PropertyDescriptor> pDescriptors,
			final AbstractContentEditor pContentEditor,
			final ResourceRecorder pResourceRecorder) {

		// Each argument is required, and a null throws NullPointerException with the given
		// message.
		mDescriptors = Objects.requireNonNull(pDescriptors,
				"PropertyDescriptors is null");
		mContentEditor = Objects.requireNonNull(pContentEditor,
				"ContentEditor is null");
		mResourceRecorder = Objects.requireNonNull(pResourceRecorder,
				"ResourceRecorder is null");

		SwingHelper.initialize(this);
	}

	@Override
	public void initModels() {
	}

	@Override
	public void initCommands() {
	}

	@Override
	public void initComponents() {

		// Descriptors for which the configuration's isHidden returns true get no field editor.
		mEditorPanel = new FieldEditorsEditorPanel(new PropertyGroup(
				"COM.DRASATIA.RELATED", mDescriptors), mContentEditor,
				new FieldEditorFactory.DefaultFieldEditorConfiguration() {

					@Override
					public boolean exclude(final PropertyDescriptor pPropertyDescriptor) {

						return isHidden(pPropertyDescriptor);
					}
				});

		// Looked up by the first descriptor's name after the panel is built. An empty descriptor
		// list throws IndexOutOfBoundsException here, and a null result is tolerated by the later
		// null checks.
		mFirstEditor = mContentEditor.getPropertyEditorSupport()
				.getPropertyEditorUI(mDescriptors.get(0).getName());

		mElementPropertiesUI = new ElementPropertiesUI(mEditorPanel);
		// Registered with the recorder that dispose() empties through disposeAll.
		mResourceRecorder.add(mElementPropertiesUI);

		mSplitPane = new SideBarSplitPane();
	}

	@Override
	public void initListeners() {

		if (mFirstEditor != null) {
			// JComponent fires "transferHandler" from setTransferHandler, so each replacement of
			// the editor's handler is mirrored again.
			mFirstEditor.getRootComponent().addPropertyChangeListener(
					"transferHandler",
					new PropertyChangeListener() {

						@Override
						public void propertyChange(final PropertyChangeEvent pEvent) {

							RelatedContentUI.this.syncTransferHandler();
						}
					});
		}
	}

	@Override
	public void initLayout() {

		final JScrollPane relatedScrollPane = SwingHelper.scroll(mEditorPanel);
		relatedScrollPane.getViewport().setBackground(AbstractContentEditor.ACTIVE_TAB_BACKGROUND);
		relatedScrollPane.setName("RelatedScrollPane");
		// A height of 0 lets the pane shrink vertically, while the width floor stops the divider
		// from squeezing the left side below the panel's own minimum width.
		relatedScrollPane.setMinimumSize(new Dimension(mEditorPanel.getMinimumSize().width, 0));

		mSplitPane.setLeftComponent(relatedScrollPane);

		mElementPropertiesUI.getRootComponent().setBackground(AbstractContentEditor.ACTIVE_TAB_BACKGROUND);

		final JScrollPane elementPropertyScrollPane = SwingHelper.scroll(mElementPropertiesUI.getRootComponent());
		elementPropertyScrollPane.getViewport().setBackground(AbstractContentEditor.ACTIVE_TAB_BACKGROUND);
		elementPropertyScrollPane.setName("ElementPropertyScrollPane");
		// The right side cannot be squeezed below the properties view's minimum size.
		elementPropertyScrollPane.setMinimumSize(mElementPropertiesUI.getRootComponent().getMinimumSize());

		mSplitPane.setRightComponent(elementPropertyScrollPane);
	}

	@Override
	public void initState() {

		// Needed because the listener only reacts to later changes, not to the handler already
		// installed.
		syncTransferHandler();
	}

	@Override
	public JComponent getRootComponent() {

		return mSplitPane;
	}

	@Override
	public void dispose() {

		mResourceRecorder.disposeAll();
	}

	/**
	 * The handler is stored as a client property, not installed as the split pane's own handler.
	 * With no first editor, the property is left untouched.
	 */
	private void syncTransferHandler() {

		if (mFirstEditor == null) {
			return;
		}

		mSplitPane.putClientProperty("transferHandler",
				mFirstEditor.getRootComponent().getTransferHandler());
	}
}
