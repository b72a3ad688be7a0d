package com.drasatia.studio.core.performance.ui;

import com.drasatia.nursery.Inject;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import neo.nursery.GlobalBus;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Displays the performance status details of each {@link UISource}:
 * <ul>
 * <li>Top: the icons of all the {@linkplain UISource UI sources}
 * <li>Middle: an {@link IndicatorPanel}
 * <li>Bottom: help message about ongoing problems or the status of the UI
 * </ul>
 */
public final class PerformanceDetailsUI implements UIInitSequence {
	public static final class Configuration {
		@Inject
		private List<UISource> mSources;
	}

	/**
	 * This configuration's source list fixes the order of the icon labels and the indicator
	 * sections, so index i means the same source in both.
	 */
	private final Configuration mConfiguration = (Configuration) GlobalBus.lookupSafe("/com/drasatia/studio/performance/Performance");

	private final ResourceMap mResourceMap = Application.getInstance()
		.getContext()
		.getResourceMap();

	private JPanel mRootPanel;
	private List<JLabel> mIconLabels;
	private IndicatorPanel mIndicatorPanel;
	private JPanel mIconPanel;
	private JLabel mClientLabel;
	private JLabel mHostLabel;
	private JLabel mHelpLabel;
	private String mNoErrorMessage;

	public PerformanceDetailsUI() {
		SwingHelper.initialize(this);
	}

	public void initModels() {
		mNoErrorMessage = mResourceMap.getString(
			"com.drasatia.studio.core.performance.help.text");
	}

	public void initCommands() {
	}

	/**
	 * Creates every component that initLayout and initState use, so it must run before them.
	 */
	public void initComponents() {
		mRootPanel = new JPanel();

		int sourcesCount = mConfiguration.mSources.size();
		mIconLabels = new ArrayList<JLabel>(sourcesCount);

		for (int i = 0; i < sourcesCount; i++) {
			UISource source = mConfiguration.mSources.get(i);

			JLabel label = new JLabel();
			label.setText(source.getText());
			label.setIcon(source.getIcon());
			label.setHorizontalAlignment(SwingConstants.CENTER);
			label.setHorizontalTextPosition(SwingConstants.CENTER);
			label.setVerticalAlignment(SwingConstants.CENTER);
			label.setVerticalTextPosition(SwingConstants.BOTTOM);

			mIconLabels.add(label);
		}

		// One section per source, so the index found by indexOf in refresh always falls within
		// setErrorIndex's range.
		mIndicatorPanel = new IndicatorPanel(sourcesCount);
		mIconPanel = new JPanel();

		mClientLabel = new JLabel(
			mResourceMap.getIcon(
				"com.drasatia.studio.icons.performance.client"));
		mHostLabel = new JLabel(
			mResourceMap.getIcon("com.drasatia.studio.icons.performance.host"));

		mHelpLabel = new JLabel(
			mResourceMap.getIcon("com.drasatia.studio.icons.performance.help"));
	}

	public void initListeners() {
	}

	public void initLayout() {
		// One equal-width cell per source, matching the indicator's equal sections below it.
		mIconPanel.setLayout(new GridLayout(1, mIconLabels.size()));

		for (JLabel label : mIconLabels) {
			label.setBorder(Borders.createEmptyBorder("0dlu, 7dlu, 0dlu, 7dlu"));
			mIconPanel.add(label);
		}

		mClientLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		mHostLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		mHelpLabel.setHorizontalAlignment(SwingConstants.LEFT);

		// Columns hold the client icon (2), the growing centre (4) and the host icon (6). Rows
		// hold the icon panel, the indicator and the help label.
		mRootPanel.setLayout(new FormLayout(
			"4dlu, p, 2px, f:p:g, 2px, p, 4dlu",
			"4dlu, p, 4dlu, p, 4dlu, p, 4dlu"));

		CellConstraints constraints = new CellConstraints();
		mRootPanel.add(mIconPanel, constraints.xy(4, 2));
		mRootPanel.add(mIndicatorPanel, constraints.xy(4, 4));
		mRootPanel.add(mClientLabel, constraints.xy(2, 4));
		mRootPanel.add(mHostLabel, constraints.xy(6, 4));
		// The help label spans columns 2 to 6, under both side icons.
		mRootPanel.add(mHelpLabel, constraints.xyw(2, 6, 5));

		// Hard-codes the indicator height and takes its width from the icon
		// panel. The +1 leaves room for the indicator's border.
		mIndicatorPanel.setPreferredSize(new Dimension(
			mIconPanel.getPreferredSize().width + 1, 24));

		// Freezes the current preferred size, so help text set later in refresh does not resize
		// the popup.
		mRootPanel.setPreferredSize(mRootPanel.getPreferredSize());
	}

	/**
	 * The no-error text set by initModels is shown until the first refresh.
	 */
	public void initState() {
		mHelpLabel.setText(mNoErrorMessage);
		mHelpLabel.setToolTipText(mNoErrorMessage);
	}

	@Override
	public JComponent getRootComponent() {
		return mRootPanel;
	}

	/**
	 * Refreshes all sources and updates the indicator and the help message.
	 */
	public void refresh() {
		// Find the source with the highest error ratio and use its error
		// message.

		double maxRatio = 0;
		UISource maxRatioSource = null;

		for (UISource source : mConfiguration.mSources) {
			source.refresh();

			if (source.isError()) {
				double ratio = source.getErrorRatio();

				if (ratio > maxRatio) {
					maxRatio = ratio;
					maxRatioSource = source;
				}
			}
		}

		// The list order fixes the section index. indexOf returns the first match, so a source
		// listed twice maps to its first section.
		mIndicatorPanel.setErrorIndex(maxRatioSource == null
				? -1 : mConfiguration.mSources
					.indexOf(maxRatioSource));

		String text = maxRatioSource == null ? mNoErrorMessage
				: maxRatioSource.getErrorMessage();
		mHelpLabel.setText(text);
		mHelpLabel.setToolTipText(text);
	}

	public int getSourcesCount() {
		return mConfiguration.mSources.size();
	}

	/**
	 * @return {@code true} if any of the {@linkplain UISource sources} are in
	 *         error
	 */
	public boolean isError() {
		for (UISource source : mConfiguration.mSources) {
			if (source.isError()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @return one of
	 *         <ul>
	 *         <li>A zero-origin index indicating the system section that
	 *         requires attention
	 *         <li>Or {@literal -1} indicating no system status
	 *         errors
	 *         </ul>
	 */
	public int getErrorIndex() {
		return mIndicatorPanel.getErrorIndex();
	}
}
