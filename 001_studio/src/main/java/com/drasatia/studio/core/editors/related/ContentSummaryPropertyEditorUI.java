/*
 * Lays out one content summary as a metadata row of thumbnail, type icon, title, type name and id,
 * placed above the editors a FieldEditorFactory builds for the binding's child bindings.
 * initLayout uses the components made in initComponents and builds mRootPanel, the panel returned
 * by getRootComponent. setValueToUI fills the row from a value, and setThumbnailIcon switches
 * between showing the thumbnail and showing the type icon with the title.
 */
package com.drasatia.studio.core.editors.related;

import com.drasatia.domain.ContentBase;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.studio.core.binding.ContentSummaryBinding;
import com.drasatia.studio.core.editors.FieldEditorFactory;
import com.drasatia.studio.core.editors.PropertyEditorSupport;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.ScaledIcon;
import com.drasatia.swing.SwingHelper;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.util.Collections;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

/**
 * A basic view UI for a {@link ContentSummary}. Lays out all of the
 * displayable content summary values, and creates the user interface
 * components for editing the writable properties.
 *
 */
final class ContentSummaryPropertyEditorUI extends AbstractContentSummaryUI {

	private JPanel mRootPanel;
	private JPanel mMetadataPanel;
	private JLabel mThumbnailLabel;
	private JLabel mContentTypeIconLabel;
	private JTextComponent mTitleText;
	private JTextComponent mContentTypeText;
	private JLabel mIdLabel;
	private JTextComponent mIdText;

	public ContentSummaryPropertyEditorUI(ContentSummaryBinding pBinding,
			ResourceRecorder pResourceRecorder,
			PropertyEditorFactory pPropertyEditorFactory) {
		super(pBinding, pResourceRecorder, pPropertyEditorFactory);
		SwingHelper.initialize(this);
	}

	@Override
	public void initComponents() {
		super.initComponents();

		ComponentFactory componentFactory = ComponentFactory.getInstance();

		mMetadataPanel = new JPanel();
		mThumbnailLabel = new JLabel();
		mContentTypeIconLabel = new JLabel();
		mTitleText = componentFactory.createSelectableLabel("", false);
		mContentTypeText = componentFactory.createSelectableLabel("",
				false);
		mIdLabel = new JLabel(
				mResourceMap
						.getString("com.drasatia.studio.core.editors.related.ContentSummaryPropertyEditorUI.idLabel.text"));
		mIdText = componentFactory.createSelectableLabel("", false);
	}

	@Override
	public void initLayout() {
		super.initLayout();

		CellConstraints cc = new CellConstraints();

		// Ten columns: components sit in 1, 2, 4, 6, 8 and 10 with 2dlu gaps at 3, 5, 7 and 9;
		// only column 4, the left-aligned title, grows to take spare width.
		mMetadataPanel.setLayout(new FormLayout(
				"p, p, "
						+ "2dlu, "
						+ "l:2dlu:g, "
						+ "2dlu, p, 2dlu, p, 2dlu, p",
				"t:p"));

		mMetadataPanel.add(mThumbnailLabel, cc.xy(1, 1));
		mMetadataPanel.add(mContentTypeIconLabel, cc.xy(2, 1));
		mMetadataPanel.add(mTitleText, cc.xy(4, 1));
		mMetadataPanel.add(mContentTypeText, cc.xy(6, 1));
		mMetadataPanel.add(mIdLabel, cc.xy(8, 1));
		mMetadataPanel.add(mIdText, cc.xy(10, 1));

		// One growing column holding the metadata row, a 2dlu spacer, then the child-binding
		// editors added through the same builder.
		PanelBuilder panelBuilder = new PanelBuilder(new FormLayout(
				"f:2dlu:g"));
		panelBuilder.appendRow("p");
		panelBuilder.add(mMetadataPanel);
		panelBuilder.nextRow();

		panelBuilder.appendRow("2dlu");
		panelBuilder.nextRow();

		// The editors use the binding's context, cast to ContentBase, and each factory part gets
		// its own child resource recorder.
		FieldEditorFactory fieldEditorFactory = new FieldEditorFactory(
				new PropertyEditorSupport(
						(ContentBase) mBinding.getContext(), null,
						mResourceRecorder.createChild(),
						mPropertyEditorFactory),
				new FieldEditorFactory.DefaultFieldEditorConfiguration(),
				mResourceRecorder.createChild());

		fieldEditorFactory.populatePanelWithBindings(
				mBinding.getChildBindings(), Collections.emptyList(),
				panelBuilder);

		mRootPanel = panelBuilder.getPanel();
		mRootPanel.setBorder(Borders.DLU2_BORDER);
		// Non-opaque so the background of whatever holds the panel shows through.
		mRootPanel.setOpaque(false);
	}

	@Override
	public JComponent getRootComponent() {
		return mRootPanel;
	}

	@Override
	protected void setValueToUI(Value pValue) {
		ContentDescriptor contentDescriptor = pValue
				.getContentDescriptor();
		// A null descriptor gives empty label and tooltip strings, and getContentTypeIcon receives
		// the null as it is.
		Icon contentTypeIcon = getContentTypeIcon(contentDescriptor);
		String contentTypeLabel = contentDescriptor == null ? ""
				: contentDescriptor.getLabel();
		String contentTypeDescription = contentDescriptor == null ? ""
				: contentDescriptor.getDescription();

		mContentTypeIconLabel.setIcon(contentTypeIcon);
		mContentTypeIconLabel.setToolTipText(contentTypeLabel);
		mContentTypeText.setText(contentTypeLabel);
		mContentTypeText.setToolTipText(contentTypeDescription);

		String title = pValue.getTitle();
		mTitleText.setText(title);
		mTitleText.setToolTipText(title);
		mThumbnailLabel.setToolTipText(title);

		String id = pValue.getId();
		// A missing id shows as a dash instead of empty text.
		mIdText.setText(id == null ? "-" : id);
        
		// Text widths change with the new values, so the row is laid out again.
		mMetadataPanel.revalidate();
	}

	@Override
	public void setThumbnailIcon(Icon pIcon) {
		mThumbnailLabel.setIcon(pIcon == null ? null : new ScaledIcon(pIcon,
				100));
		mThumbnailLabel.setVisible(pIcon != null);
		mContentTypeIconLabel.setVisible(pIcon == null);
		mTitleText.setVisible(pIcon == null);
	}
}
