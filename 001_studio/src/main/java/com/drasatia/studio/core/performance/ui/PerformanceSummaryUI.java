/*
 * Shows a compact performance strip: an indicator with one section per configured source, plus a
 * lamp label, and a click pops up the full details panel above it. initState registers this
 * instance with the updater looked up on GlobalBus, whose singleExecute calls refresh. Each
 * refresh updates the details view first, then copies its chosen error index into this smaller
 * indicator.
 */
package com.drasatia.studio.core.performance.ui;

import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import neo.nursery.GlobalBus;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Displays a brief overview of the application's performance: an
 * {@link IndicatorPanel} and a status lamp. Clicking it shows the details in a
 * popup.
 */
public final class PerformanceSummaryUI implements UIInitSequence {
	private final ResourceMap mResourceMap = Application.getInstance()
		.getContext()
		.getResourceMap();

	private JPanel mRootPanel;
	private PerformanceDetailsUI mPerformanceDetailsUI;
	private IndicatorPanel mIndicatorPanel;
	private JLabel mStatusLabel;
	private JPopupMenu mPopupMenu;

	public PerformanceSummaryUI() {
		SwingHelper.initialize(this);
	}

	public void initModels() {
	}

	public void initCommands() {
	}

	public void initComponents() {
		mRootPanel = new JPanel();
		// The details UI is created first because its source count sizes this indicator, so both
		// indicators have the same number of sections.
		mPerformanceDetailsUI = new PerformanceDetailsUI();
		mIndicatorPanel = new IndicatorPanel(
			mPerformanceDetailsUI.getSourcesCount());
		mStatusLabel = new JLabel();
		mPopupMenu = new JPopupMenu();
	}

	public void initListeners() {
		mRootPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent pEvent) {
				Dimension size = mPopupMenu.getPreferredSize();

				// Centers the popup on the panel: with a panel width of 100 and popup width of 60,
				// x = 50 - 30 = 20.
				int x = mRootPanel.getWidth() / 2 - (int) size.getWidth() / 2;
				// A negative y equal to the popup height places the popup directly above the panel
				// rather than over it.
				int y = -(int) size.getHeight();

				mPopupMenu.show(mRootPanel, x, y);
			}
		});
	}

	public void initLayout() {
		// +1 is needed to display right border (1px). We also assume each
		// indicator section to be 16px wide
		mIndicatorPanel.setPreferredSize(new Dimension(
			(16 * mPerformanceDetailsUI.getSourcesCount()) + 1, 16));

		mRootPanel.setLayout(new BorderLayout());
		mRootPanel.add(mIndicatorPanel, BorderLayout.CENTER);
		mRootPanel.add(mStatusLabel, BorderLayout.EAST);

		// The popup holds the details root panel, so the details UI must already be built here.
		mPopupMenu.add(mPerformanceDetailsUI.getRootComponent());
	}

	public void initState() {
		PerformanceSummaryUIUpdater updater = (PerformanceSummaryUIUpdater) GlobalBus.lookupSafe("/com/drasatia/studio/service/PerformanceSummaryUIUpdater");
		updater.setPerformanceSummaryUI(this);
	}

	private void updateIcon() {
		// The key ends in "lamp-on" when any source is in error, otherwise "lamp-off".
		mStatusLabel.setIcon(mResourceMap.getIcon(
			"com.drasatia.studio.icons.performance.lamp-"
					+ (mPerformanceDetailsUI.isError() ? "on" : "off")));
	}

	@Override
	public JComponent getRootComponent() {
		return mRootPanel;
	}

	/**
	 * Refreshes the performance UI with the latest status data.
	 */
	public void refresh() {
		mPerformanceDetailsUI.refresh();
		// Must follow the details refresh, which is what sets the error index read here.
		mIndicatorPanel.setErrorIndex(mPerformanceDetailsUI.getErrorIndex());
		updateIcon();
	}
}
