/*
 * Shows one row of a related-content list: a drag handle on the left and a striped strip with a
 * content-type icon, the title, a state icon and the row's 1-based position. A property editor for
 * the same binding is built alongside but is handed out separately through getEditorComponent
 * rather than placed in this row. setIndex sets the striping and separator line, setValueToUI
 * fills the labels from the bound value, and setThumbnailIcon puts a thumbnail on the title label.
 * initComponents must run before initLayout, because the layout places the labels and panels that
 * it creates.
 */
package com.drasatia.studio.core.editors.related;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.studio.core.binding.ContentSummaryBinding;
import com.drasatia.studio.core.editors.VerticalDragHandleUI;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.studio.search.State;
import com.drasatia.swing.ScaledIcon;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.binding.BindingState;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

final class ContentSummaryViewUI extends AbstractContentSummaryUI {

	private JPanel mRootPanel;
	private JPanel mRightPanel;

	private VerticalDragHandleUI mDragHandleUI;

	private JLabel mContentTypeLabel;
	private JLabel mTitleLabel;
	private JLabel mStateLabel;
	private JLabel mIndexLabel;

	private ContentSummaryPropertyEditorUI mEditorUI;

	public ContentSummaryViewUI(final ContentSummaryBinding pBinding,
			final ResourceRecorder pResourceRecorder,
			final PropertyEditorFactory pPropertyEditorFactory) {

		super(pBinding, pResourceRecorder, pPropertyEditorFactory);

		SwingHelper.initialize(this);
	}

	@Override
	public void initComponents() {

		super.initComponents();

		mRootPanel = new JPanel();
		mRightPanel = new JPanel();

		mDragHandleUI = new VerticalDragHandleUI();

		mContentTypeLabel = new JLabel();
		mTitleLabel = new JLabel();
		mStateLabel = new JLabel();
		mIndexLabel = new JLabel();

		// The editor gets its own child recorder and is also registered with this view's recorder.
		mEditorUI = new ContentSummaryPropertyEditorUI(mBinding,
				mResourceRecorder.createChild(), mPropertyEditorFactory);
		mResourceRecorder.add(mEditorUI);
	}

	@Override
	public void initLayout() {

		super.initLayout();

		final CellConstraints cc = new CellConstraints();

		// Keeps the title text at the top of the label when it shares the label with a thumbnail
		// icon.
		mTitleLabel.setVerticalTextPosition(JLabel.TOP);

		// Opaque so that the stripe colour chosen in setIndex is actually painted.
		mRightPanel.setOpaque(true);
		// Columns 1, 3, 5 and 7 hold icon, title, state and index, with 2dlu gaps between them.
		// The title column is at least 100dlu wide, left-aligned and takes all spare width. A
		// single top-aligned content row sits between 2dlu padding rows.
		mRightPanel.setLayout(new FormLayout(
				"p, 2dlu, l:100dlu:g, 2dlu, p, 2dlu, p, 2dlu", "2dlu, t:p, 2dlu"));
		mRightPanel.add(mContentTypeLabel, cc.xy(1, 2));
		mRightPanel.add(mTitleLabel, cc.xy(3, 2));
		mRightPanel.add(mStateLabel, cc.xy(5, 2));
		mRightPanel.add(mIndexLabel, cc.xy(7, 2));

		// The root paints nothing itself, so only the right panel's stripe colour shows.
		mRootPanel.setOpaque(false);
		mRootPanel.setLayout(new BorderLayout());
		mRootPanel.add(mDragHandleUI.getRootComponent(), BorderLayout.WEST);
		mRootPanel.add(mRightPanel, BorderLayout.CENTER);
	}

	@Override
	public JComponent getRootComponent() {

		return mRootPanel;
	}

	public JComponent getEditorComponent() {

		return mEditorUI.getRootComponent();
	}

	public void setIndex(final int pIndex) {

		// The index is zero-based but the label is one-based, so index 0 shows "1".
		mIndexLabel.setText(String.valueOf(pIndex + 1));
		// A 1-pixel light grey top line separates this row from the one above it; the first row
		// (index 0) gets no line.
		mRootPanel.setBorder(BorderFactory.createMatteBorder((pIndex == 0) ? 0 : 1,
				0, 0, 0, Color.LIGHT_GRAY));
		// Even rows use List.background and odd rows List.alternateBackground; for example, index
		// 3 gets the alternate colour.
		mRightPanel.setBackground(UIManager.getColor((pIndex % 2 == 0) ? "List.background"
				: "List.alternateBackground"));
	}

	public void setSelected(final boolean pSelected) {

		mDragHandleUI.setSelected(pSelected);
	}

	@Override
	protected void setValueToUI(final Value pValue) {

		final ContentDescriptor contentDescriptor = pValue.getContentDescriptor();
		final Icon contentTypeIcon = getContentTypeIcon(contentDescriptor);

		mContentTypeLabel.setIcon(contentTypeIcon);
		// A null descriptor removes the tooltip instead of leaving stale text.
		mContentTypeLabel.setToolTipText((contentDescriptor == null) ? null
				: contentDescriptor.getLabel());

		final String title = pValue.getTitle();
		// When the value has a thumbnail URI the title text is blanked, so the thumbnail stands
		// alone and the title remains only as the tooltip.
		mTitleLabel.setText(pValue.getThumbnailURI() == null ? title : "");
		mTitleLabel.setToolTipText(title);

		final State state = pValue.getState();
		mStateLabel.setIcon((state == null) ? null : state.getIcon());
		mStateLabel.setToolTipText((state == null) ? null : state.getLabel());
	}

	@Override
	protected void setComponentState() {

		super.setComponentState();

		// The labels are enabled only when the binding is bound and not read-only; otherwise they
		// render greyed.
		final boolean enabled = mBinding.getState() != BindingState.UNBOUND
				&& !mBinding.isReadOnly();

		mContentTypeLabel.setEnabled(enabled);
		mTitleLabel.setEnabled(enabled);
		mStateLabel.setEnabled(enabled);
		mIndexLabel.setEnabled(enabled);
	}

	@Override
	protected void setThumbnailIcon(final Icon pIcon) {

		// A null icon clears the thumbnail; otherwise the icon is wrapped in a ScaledIcon.
		mTitleLabel.setIcon((pIcon == null) ? null : new ScaledIcon(pIcon, 32));
	}
}
