/*
 * Builds the header bar of a content editor: a content-type icon and label, an optional
 * home-section selector, and the content's display ID. The home-section part exists only when the
 * editor's descriptor has the home-section property; it gets a child of this bar's resource
 * recorder and is itself registered with this bar's recorder. The ID text is refreshed on each
 * change of the content's display-ID property, and the type text and icon are set once in
 * initState.
 */
package com.drasatia.studio.core.editors.metadata;

import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.studio.core.editors.AbstractContentEditor;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public final class MetadataBarUI implements UIInitSequence, Disposable {
	private final AbstractContentEditor mContentEditor;
	private final ResourceRecorder mResourceRecorder;
	private final ResourceMap mResourceMap;
	private JPanel mRootPanel;
	private JLabel mContentTypeIcon;
	private JTextComponent mContentTypeText;
	private HomeSectionBarUI mHomeSectionBarUI;
	private JLabel mIDLabel;
	private JTextComponent mIDText;

	public MetadataBarUI(AbstractContentEditor pContentEditor,
			ResourceRecorder pResourceRecorder) {
		mResourceMap = Application.getInstance().getContext().getResourceMap();
		Validate.notNull(pContentEditor, "ContentEditor may not be null"); //$NON-NLS-1$
		Validate.notNull(pResourceRecorder, "ResourceRecorder may not be null"); //$NON-NLS-1$
		mContentEditor = pContentEditor;
		mResourceRecorder = pResourceRecorder;
		SwingHelper.initialize(this);
	}

	public void initModels() {

	}

	public void initCommands() {

	}

	/**
	 * Components must exist before initListeners and initLayout, which use them without null
	 * checks except for the optional home-section bar.
	 */
	public void initComponents() {
		ComponentFactory componentFactory = ComponentFactory.getInstance();
		mRootPanel = new JPanel();
		mContentTypeIcon = new JLabel();
		mContentTypeText = componentFactory.createSelectableLabel("", false); //$NON-NLS-1$ 
		ContentDescriptor contentDescriptor = mContentEditor
				.getContentDescriptor();
		if (contentDescriptor
				.hasProperty(ContentDescriptorArchetypes.HOME_SECTION)) {
			// Created only for content types that declare a home section; otherwise
			// mHomeSectionBarUI stays null and its layout cell is left empty.
			mHomeSectionBarUI = new HomeSectionBarUI(mContentEditor,
					mResourceRecorder.createChild());
			mResourceRecorder.add(mHomeSectionBarUI);
		}
		mIDLabel = new JLabel(mResourceMap
				.getString("com.drasatia.studio.core.editors.metadata.MetadataBarUI.idLabel.text")); //$NON-NLS-1$
		mIDText = componentFactory.createSelectableLabel("", false); //$NON-NLS-1$
	}

	public void initListeners() {
		Content content = mContentEditor.getContent();
		content.addPropertyChangeListener(
				ContentDescriptorArchetypes.DISPLAY_ID.getName(),
				new PropertyChangeListener() {
					@Override
					public void propertyChange(
							PropertyChangeEvent pPropertyChangeEvent) {
						setId();
					}
				});
	}

	/**
	 * Eleven columns alternating 2dlu gaps with preferred-size cells, so the five components go in
	 * columns 2, 4, 6, 8 and 10 of the single centred row.
	 */
	public void initLayout() {
		// Add at least space for 5 labels.
		mRootPanel.setLayout(new FormLayout(
				"2dlu, p, 2dlu, p, 2dlu, p, 2dlu, p, 2dlu, p, 2dlu", //$NON-NLS-1$
				"2dlu, c:p:g, 2dlu")); //$NON-NLS-1$
		CellConstraints cellConstraints = new CellConstraints();
		mRootPanel.add(mContentTypeIcon, cellConstraints.xy(2, 2));
		mRootPanel.add(mContentTypeText, cellConstraints.xy(4, 2));
		if (mHomeSectionBarUI != null) {
			mRootPanel.add(mHomeSectionBarUI.getRootComponent(),
					cellConstraints.xy(6, 2));
		}
		mRootPanel.add(mIDLabel, cellConstraints.xy(8, 2));
		mRootPanel.add(mIDText, cellConstraints.xy(10, 2));
	}

	public void initState() {
		setContentType();
		setId();
	}

	@Override
	public JComponent getRootComponent() {
		return mRootPanel;
	}

	@Override
	public void dispose() {
		// The home-section bar was added to this recorder, so it is included in this call.
		mResourceRecorder.disposeAll();
	}

	private void setContentType() {
		ContentDescriptor contentDescriptor = mContentEditor
				.getContentDescriptor();
		// The icon key ends with the descriptor's content type, for example content type "article"
		// gives key "com.drasatia.studio.icons.small.content-type-article"; when the resource map
		// has no such icon the generic one is used.
		Icon contentTypeIcon = mResourceMap
				.getIcon("com.drasatia.studio.icons.small.content-type-" + contentDescriptor.getContentType()); //$NON-NLS-1$
		if (contentTypeIcon == null) {
			contentTypeIcon = mResourceMap
					.getIcon("com.drasatia.studio.icons.small.content-type-generic"); //$NON-NLS-1$
		}
		mContentTypeIcon.setIcon(contentTypeIcon);
		mContentTypeText.setText(contentDescriptor.getLabel());
	}

	private void setId() {
		Content content = mContentEditor.getContent();
		String id = (String) content.getProperty(ContentDescriptorArchetypes.DISPLAY_ID);
		// Content without a display ID shows "-" instead of an empty field.
		mIDText.setText(id == null ? "-" : id); //$NON-NLS-1$
	}
}
