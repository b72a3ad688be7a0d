/*
 * Shows the entries of one feed box as a sortable, non-selectable table. A left click on the first
 * column opens the entry in the browser and marks its link as read, and the renderer then draws
 * that row as visited. Refreshes run as background RefreshTask instances, and each new refresh
 * cancels the previous one. On completion the task updates the box title, icon, table rows and
 * status message. The init methods share the model, table and scroll pane, so initModels must run
 * before initComponents, which must run before initListeners and initLayout.
 */
package com.drasatia.studio.core.box.feed;

import com.drasatia.studio.box.BoxPluginUI;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.table.DateTableCellRenderer;
import com.drasatia.swing.ArrayListTableModel;
import com.drasatia.swing.NoSelectionModel;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.table.InstantTableColumnConfiguration;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableCellRenderer;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

/**
 * UI component for the {@link FeedBoxPlugin}.
 */
public class FeedBoxPluginUI extends BoxPluginUI<FeedBoxPlugin> implements
		UIInitSequence {
	/**
	 * Built over mModel in initComponents. Its auto-created row sorter reorders the view, so view
	 * row indexes must be converted before indexing mModel.
	 */
	private JTable mTable;
	private JScrollPane mScrollPane;
	/**
	 * Holds the feed entries in model order; it is refilled when a refresh returns different
	 * entries and cleared on failure or when no feed comes back.
	 */
	private ArrayListTableModel<SyndEntry> mModel;
	/**
	 * Newest refresh task, or null before the first refresh; kept so that the next refresh can
	 * cancel it.
	 */
	private RefreshTask mRefreshTask = null;

	public FeedBoxPluginUI(FeedBoxPlugin pBox) {
		super(pBox);

		SwingHelper.initialize(this);
	}

	@Override
	public void initModels() {
		// Column names come from the resource string FeedBoxPlugin.list.columns, split on
		// semicolons, so three names give three columns; the model starts with no rows.
		mModel = new ArrayListTableModel<SyndEntry>(0,
				new InstantTableColumnConfiguration(SyndEntry.class,
					FeedBoxPlugin.getResourceMap().getString("FeedBoxPlugin.list.columns").split(";")));
	}

	@Override
	public void initCommands() {
	}

	@Override
	public void initComponents() {
		mTable = new JTable(mModel);

		// Selection and interaction policy.
		mTable.setCellSelectionEnabled(false);
		mTable.setRowSelectionAllowed(false);
		// NoSelectionModel, together with the two flags above, keeps rows from being highlighted,
		// so a click acts only as link activation.
		mTable.setSelectionModel(new NoSelectionModel());		

		// Unique name for each box instance.
		mTable.setName(getClass().getName() + "." + mBox.getId() + ".table");

		// The sorter is used in initLayout().
		mTable.setAutoCreateRowSorter(true);

		// Some appearance properties.
		mTable.setFillsViewportHeight(true);
		mTable.setShowGrid(false);

		// Custom renderer for links.
		mTable.setDefaultRenderer(String.class, new LinkCellRenderer());

		// Custom renderer for dates.
		mTable.setDefaultRenderer(Date.class, new DateTableCellRenderer());

		// The scroll pane is what getRootComponent returns; String columns are drawn by
		// LinkCellRenderer and Date columns by DateTableCellRenderer.
		mScrollPane = new JScrollPane(mTable);
	}

	@Override
	public void initListeners() {
		mTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent pEvent) {
				if (SwingHelper.isLeftSingleClick(pEvent)) {
					// row is a view index; inside() checks again that the point is over a real row
					// and over view column 0.
					int row = mTable.rowAtPoint(pEvent.getPoint());
					if (inside(pEvent.getPoint())) {
						// Sorting reorders the view, so the view row is converted to a model row;
						// indexing mModel with the view row would open the wrong entry.
						openSyndEntry(mModel.get(mTable.convertRowIndexToModel(row)));
					}
				}
			}
		});

		mTable.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent pEvent) {
				// The hand cursor appears only over the clickable first column; setting null makes
				// the table use its parent's cursor again.
				if (inside(pEvent.getPoint())) {
					mTable.setCursor(Cursor
						.getPredefinedCursor(Cursor.HAND_CURSOR));
				} else {
					mTable.setCursor(null);
				}
			}
		});
	}

	/**
	 * Relies on the row sorter created in initComponents; a SortKey names a model column, here
	 * index 1.
	 */
	@Override
	public void initLayout() {
		// Configure the initial sizes of the columns.
		SwingHelper.configureColumnSizes(mTable.getTableHeader(),
			FeedBoxPlugin.getResourceMap().getString("FeedBoxPlugin.list.columnSizes"));

		// Set default sorting (date, descending).
		mTable.getRowSorter().setSortKeys(
			Collections.singletonList(new RowSorter.SortKey(1,
				SortOrder.DESCENDING)));
	}

	@Override
	public void initState() {
		// NOP
	}

	@Override
	public JComponent getRootComponent() {
		return mScrollPane;
	}

	/**
	 * Returns true only over an existing row (rowAtPoint gives -1 below the last row) and over
	 * view column 0; a point on the second column gives false.
	 */
	private boolean inside(Point pPoint) {
		return mTable.rowAtPoint(pPoint) >= 0 && mTable.columnAtPoint(pPoint) == 0;
	}

	/**
	 * An entry without a link is ignored. The link is put into the read-entries map only after
	 * browse succeeds, with the key alone marking it read. The repaint then lets the renderer
	 * switch the row to the visited style; after an IOException the link stays unread.
	 */
	private void openSyndEntry(SyndEntry pSyndEntry) {
		String link = pSyndEntry.getLink();
		if (link != null) {
			try {
				ContentStudio.browse(link);

				((FeedBoxPlugin) mBox).getReadEntries().put(link, null);
				mTable.repaint();
			} catch (IOException ieo) {
				// Ignore failures to open the browser.
			}
		}
	}

	@Override
	protected void syncFromConfiguration() {
		// The command "syncFromConfiguration" is not "refresh", so a configuration change gives a
		// non-forced refresh on the secondary task service.
		refresh(new ActionEvent(this, -1, "syncFromConfiguration"));
	}

	@Action
	public void clear() {
		SwingHelper.assertEDT();
		mModel.clear();
	}

	@Action
	public void refresh(ActionEvent pEvent) {
		// Only the command "refresh" forces a fetch; every other command gives a normal refresh.
		boolean force = "refresh".equals(pEvent.getActionCommand());
		refresh(force);
	}

	@Override
	public void refresh() {
		refresh(false);
	}

	/**
	 * Cancels the previous task, allowing interruption, then starts a new one. Forced refreshes go
	 * to the default task service and normal ones to the service named "secondary".
	 */
	private void refresh(boolean pForce) {
		if (mRefreshTask != null) {
			mRefreshTask.cancel(true);
		}
		mRefreshTask = new RefreshTask(pForce);
		if (pForce) {
			Application.getInstance().getContext().getTaskService()
				.execute(mRefreshTask.getTask());
		} else {
			// Perform the refresh on the secondary task service.
			Application.getInstance().getContext()
				.getTaskService("secondary").execute(mRefreshTask.getTask());
		}
	}

	/**
	 * Worker task for refreshing the feed.
	 */
	private class RefreshTask extends StudioTask<SyndFeed, Void> {
		private static final String MESSAGE_SUCCESS_PREFIX = "com.drasatia.studio.core.box.feed.FeedBoxPluginUI.refreshTask.succeded.";

		private static final int FEED_ICON_SIZE = 16;

		private final DateFormat mFormat;
		/**
		 * Written in doInBackground and read in succeeded; stays null when there is no feed or the
		 * icon fetch throws.
		 */
		private Icon mFeedIcon;
		private final boolean mForce;

		public RefreshTask(boolean pForce) {
			super("com.drasatia.studio.core.box.feed.FeedBoxPluginUI.refreshTask",
					false);
			mFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
				DateFormat.SHORT);
			mForce = pForce;
		}

		@Override
		protected SyndFeed doInBackground() throws Exception {
			SyndFeed feed = mBox.fetchFeed(mForce);
			if (feed != null) {
				// Icon errors are caught and only set as the task message, so a missing icon does
				// not fail a good feed fetch.
				try {
					mFeedIcon = mBox.fetchFeedIcon(feed,
						(String) mBox.getConfiguration().get("feedURL"),
						FEED_ICON_SIZE);
				} catch (Throwable t) {
					setMessage(FeedBoxPlugin.getResourceMap().getString("FeedBoxPlugin.errorFeedIcon",
						t.getMessage()));
				}
			}

			return feed;
		}

		@Override
		protected void failed(Throwable pCause) {
			// The title shows the configured URL and the cause's message, and the icon and rows
			// are cleared so that no stale entries remain.
			FeedBoxPluginUI.this.setTitle(FeedBoxPlugin.getResourceMap().getString("FeedBoxPlugin.errorFeed",
					mBox.getConfiguration().get("feedURL"),
					pCause.getMessage()));
			FeedBoxPluginUI.this.setIcon(null);
			mModel.clear();
			super.failed(pCause);
		}

		@Override
		protected void succeeded(SyndFeed pFeed) {
			// A null feed clears the box like a failure, but with the noFeed title and without
			// calling failed.
			if (pFeed == null) {
				FeedBoxPluginUI.this.setTitle(FeedBoxPlugin.getResourceMap().getString("FeedBoxPlugin.noFeed"));
				FeedBoxPluginUI.this.setIcon(null);
				mModel.clear();
				return;
			}

			String date = mFormat.format(new Date());
			// A missing or empty configured title is replaced by the feed's own title and written
			// back to the configuration, so later refreshes reuse it.
			String title = (String) mBox.getConfiguration().get("feedTitle");
			if (title == null || title.isEmpty()) {
				title = pFeed.getTitle();
				mBox.getConfiguration().put("feedTitle", title);
			}
			FeedBoxPluginUI.this.setTitle(title + " - " + date);
			FeedBoxPluginUI.this.setIcon(mFeedIcon);

			@SuppressWarnings("unchecked")
			List<SyndEntry> list = pFeed.getEntries();
			// When the fetched entries equal the current rows, the model and message are left
			// unchanged, though the title and icon above were already updated.
			if (mModel.equals(list)) {
				return;
			}

			mModel.clear();
			mModel.addAll(list);

			String message = "";
			int itemCount = mModel.size();
			// The count picks the key suffix and is also passed as the format argument: 0 gives
			// "empty", 1 gives "single", and 2 or more gives "multiple".
			if (itemCount <= 0) {
				message = FeedBoxPlugin.getResourceMap().getString(
						MESSAGE_SUCCESS_PREFIX + "empty", itemCount);
			} else if (itemCount == 1) {
				message = FeedBoxPlugin.getResourceMap().getString(
						MESSAGE_SUCCESS_PREFIX + "single", itemCount);
			} else {
				message = FeedBoxPlugin.getResourceMap().getString(
						MESSAGE_SUCCESS_PREFIX + "multiple", itemCount);
			}

			setMessage(message);
		}
	}

	/**
	 * Draws String cells as links, with trimmed text or empty text for null. Rows whose link is in
	 * the read-entries map are purple and plain, other rows blue and bold, and paintComponent adds
	 * an underline.
	 */
	private class LinkCellRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable pTable,
				Object pValue, boolean pSelected, boolean pFocused, int pRow,
				int pColumn) {
			String value = (String) pValue;
			super.getTableCellRendererComponent(pTable,
				value != null ? value.trim() : "", pSelected, pFocused, pRow, pColumn);

			// pRow is a view index under sorting, so the entry is found through the model row.
			SyndEntry entry = mModel
				.get(mTable.convertRowIndexToModel(pRow));
			if (mBox.getReadEntries().containsKey(entry.getLink())) {
				setForeground(new Color(0x663399));
				setFont(getFont().deriveFont(Font.PLAIN));
			} else {
				setForeground(new Color(0x3399));
				setFont(getFont().deriveFont(Font.BOLD));
			}

			// The tooltip is the description with tags removed, or the bare link when the entry
			// has no description.
			SyndContent description = entry.getDescription();
			if (description != null) {
				setToolTipText(createTooltipText(description.getValue()));
			} else {
				setToolTipText(entry.getLink());
			}

			return this;
		}

		/**
		 * Prepares the string to be shown as a tooltip. Basically, just removes
		 * HTML elements.
		 */
		private String createTooltipText(String pValue) {
			// Text *contents* might interfere, let's not worry now.
			String text = pValue.trim().replaceAll("<[^>]*>", "");

			// Collapse runs of whitespace into a single space.
			text = text.replaceAll("\\s+", " ");

			// Long text is cut at the last space at or before index 200, or at index 100 if there
			// is none. For example, 250 characters whose last such space is at 190 give the first
			// 190 characters plus " ...".
			int maxLen = 200;
			if (text.length() > maxLen) {
				int end = text.lastIndexOf(' ', maxLen);
				if (end < 0) {
					end = 100;
				}

				text = text.substring(0, end) + " ...";
			}

			return text;
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			final Insets insets = getInsets();
			// One pixel below the text baseline, so the underline sits just under the glyphs.
			final int baseline = getBaseline(getWidth(), getHeight()) + 1;

			final int x1 = insets.left;
			final int y1 = baseline;
			// The line ends at the smaller of the text's preferred width and the width inside the
			// insets, so it stops at short text and at a narrow column.
			final int x2 = Math.min(getPreferredSize().width, getWidth()
					- insets.left - insets.right);
			g.drawLine(x1, y1, x2, y1);
		}
	}
}
