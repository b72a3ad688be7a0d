package com.drasatia.studio.core.tagging.admin;

import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.tagging.admin.actions.AddTagAction;
import com.drasatia.studio.core.tagging.admin.actions.ConfirmAndDeleteAction;
import com.drasatia.studio.core.tagging.admin.actions.InitiateMoveTagAction;
import com.drasatia.studio.core.tagging.admin.actions.MergeTagAction;
import com.drasatia.studio.core.tagging.admin.actions.MoveTagAction;
import com.drasatia.studio.core.tagging.admin.actions.MoveToRecentTagAction;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.apache.abdera.model.Entry;
import org.apache.commons.lang.Validate;

/**
 * A tag-admin panel is a container for the tag administration components.
 */
public class TagAdminPanel extends JPanel implements UIInitSequence,
		TagSelectionListener {
	protected final Logger mLogger = Logger.getLogger(this.getClass()
			.getName());

	/**
	 * The toolbar.
	 */
	private TagAdminToolBar mTagAdminToolBar;

	/**
	 * Indicates what we're doing, i.e. what action we're doing.
	 * 
	 * <p>
	 * For instance, if this label is visible the user is moving a tag and
	 * should select a destination.
	 */
	private JLabel mSelectLabel;

	/**
	 * A nice little UI component showing a breadcrumbs for this tag.
	 */
	private TagBreadcrumbsPanel mBreadcrumbsPanel;

	/**
	 * The tag info UI, will show an editor depending on the type of tag.
	 */
	private TagInformationUI mTagInformationUI;

	/**
	 * Allows us to see and navigate the tag structures.
	 */
	private TagNavigatorPanel mTagNavigatorPanel;

	/**
	 * A status bar.
	 */
	private TagAdminStatusBar mStatusBar;

	/**
	 * The common state for all sub-components.
	 */
	private final TagAdminDialogContext mContext;

	/**
	 * The move button; will pop-up a menu with two options, move and move to
	 * recent.
	 */
	private JButton mMoveButton;

	/**
	 * Incremented on every selection change; used to ignore outdated reads.
	 */
	private int mSelectionGeneration;

	/**
	 * mContext must be assigned before initialization, because the components built there use it.
	 */
	public TagAdminPanel(final TagAdminDialogContext pContext) {
		mContext = pContext;
		SwingHelper.initialize(this);
	}

	@Override
	public void initCommands() {
	}

	@Override
	public void initModels() {
	}

	@Override
	public void initComponents() {
		mTagAdminToolBar = new TagAdminToolBar();
		mSelectLabel = new JLabel("");
		// Clicking a breadcrumb selects and focuses that tag in the navigator.
		final TagBreadcrumbListener breadcrumbListener = new TagBreadcrumbListener() {
			@Override
			public void clickedOn(final TagEntry pEntry) {
				mTagNavigatorPanel.setSelected(pEntry, true);
				mTagNavigatorPanel.setFocus(pEntry);
			}
		};
		mBreadcrumbsPanel = new TagBreadcrumbsPanel(breadcrumbListener);
		mTagInformationUI = new TagInformationUI(mContext);
		mTagNavigatorPanel = new TagNavigatorPanel(mContext,
				mTagInformationUI);
		mStatusBar = new TagAdminStatusBar(mContext, mTagNavigatorPanel);
		mTagAdminToolBar.add(mTagInformationUI.getEditAction());

		final ComponentFactory componentFactory = ComponentFactory
				.getInstance();
		// The cast assumes the factory returns a JButton for toolbar actions.
		mMoveButton = (JButton) componentFactory
				.createToolbarButton(new MoveTagAction(mContext,
						mTagNavigatorPanel));
		mTagAdminToolBar.add(mMoveButton);
		final Action mergeAction = new MergeTagAction(mContext,
				mTagNavigatorPanel);
		mTagAdminToolBar.add(mergeAction);
		mTagAdminToolBar.addSeparator();
		final Action addAction = new AddTagAction(
				mTagInformationUI.getRootComponent(), mContext,
				mTagNavigatorPanel);
		mTagAdminToolBar.add(addAction);

		final Action deleteAction = new ConfirmAndDeleteAction(
				mTagInformationUI.getRootComponent(), mContext,
				mTagNavigatorPanel);
		mTagAdminToolBar.add(deleteAction);
	}

	/**
	 * Built on every click, so the recent submenu reflects the current cache contents.
	 */
	private JPopupMenu createMoveToPopupMenu() {
		final JPopupMenu movePopupMenu = new JPopupMenu();
		final Action moveAction = new InitiateMoveTagAction(mContext,
				mTagNavigatorPanel);
		movePopupMenu.add(new JMenuItem(moveAction));
		movePopupMenu.add(createMoveToRecentMenu());
		return movePopupMenu;
	}

	private JMenuItem createMoveToRecentMenu() {
		final JMenuItem menu = new JMenu(mContext.getResourceMap().getString(
				InitiateMoveTagAction.class.getName() + ".moveToRecent"));
		menu.setIcon(mContext.getResourceMap().getIcon(
				InitiateMoveTagAction.class.getName() + ".Action.icon"));

		final Collection<TagEntry> recentlyUsed = mContext
				.getRecentlyUsedTagMovedDestinations();
		// Most recent first. With no recent destinations the submenu is empty.
		for (final TagEntry tagEntry : recentlyUsed) {
			menu.add(new JMenuItem(new MoveToRecentTagAction(tagEntry,
					mContext, mTagNavigatorPanel)));
		}
		return menu;
	}

	@Override
	public void initListeners() {
		mContext.addSelectionListener(this);
		// The move button opens a menu rather than acting directly. It reacts only to the left
		// button and only when enabled.
		mMoveButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				showPopup(e);
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				showPopup(e);
			}

			void showPopup(final MouseEvent e) {
				if (mMoveButton.isEnabled()
						&& SwingUtilities.isLeftMouseButton(e)) {
					final JPopupMenu movePopupMenu = createMoveToPopupMenu();
					movePopupMenu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});
	}

	/**
	 * Make sure the breadcrumbs shows the correct path.
	 * 
	 * <p>
	 * Will basically make sure we add this breadcrumb and we remove the "tail"
	 * of old breadcrumbs (may contain leftovers from the previous tag
	 * structure).
	 * 
	 * @param pEntry
	 *            the leaf breadcrumb, total path.
	 */
	private void updateBreadCrumbs(final TagEntry pEntry) {
		// Keeps the current path up to and including the entry's parent, then appends the entry.
		// For example, path [A, B, C] and entry D with parent B give [A, B, D]. With no parent or
		// no match the result is [D].
		List<TagEntry> breadcrumbPath = mBreadcrumbsPanel
				.getBreadcrumbPath();

		final URI parentURI = pEntry.getParentURI();
		int parentIndex = -1;
		if (parentURI != null) {
			// Searching from the end makes the deepest match win.
			for (int i = breadcrumbPath.size() - 1; i >= 0; i--) {
				if (breadcrumbPath.get(i).getSelfURI().equals(parentURI)) {
					parentIndex = i;
					break;
				}
			}
		}
		// Copied because subList is only a view of the panel's list.
		breadcrumbPath = new ArrayList<TagEntry>(breadcrumbPath.subList(0,
				parentIndex + 1));
		breadcrumbPath.add(pEntry);
		mBreadcrumbsPanel.setBreadcrumbPath(breadcrumbPath);
	}

	@Override
	public void initLayout() {
		mSelectLabel.setHorizontalAlignment(SwingConstants.CENTER);
		mSelectLabel.setFont(mSelectLabel.getFont().deriveFont(Font.BOLD));
		mSelectLabel.setOpaque(true);
		mSelectLabel
				.setForeground(UIManager.getColor("List.selectionForeground"));
		mSelectLabel
				.setBackground(UIManager.getColor("List.selectionBackground"));
		final Border outlineBorder = BorderFactory
				.createMatteBorder(1, 0, 0, 0, Color.GRAY);
		final Border paddingBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
		mSelectLabel.setBorder(BorderFactory.createCompoundBorder(outlineBorder,
				paddingBorder));

		// The navigator column grows and the info column is fixed at 200dlu. The rows are toolbar,
		// select label, 26px breadcrumbs, growing content, then status bar.
		setLayout(new FormLayout("f:p:g, f:200dlu", "f:p, f:p, f:26px, f:p:g, f:p"));
		final CellConstraints cc = new CellConstraints();
		add(mTagAdminToolBar.getRootComponent(), cc.xyw(1, 1, 2));
		add(mSelectLabel, cc.xyw(1, 2, 2));
		add(mBreadcrumbsPanel.getRootComponent(), cc.xyw(1, 3, 2));
		add(mTagNavigatorPanel.getRootComponent(), cc.xy(1, 4));
		add(mTagInformationUI.getRootComponent(), cc.xy(2, 4));
		add(mStatusBar.getRootComponent(), cc.xyw(1, 5, 2));
	}

	@Override
	public void initState() {
		// Disabled at start, since nothing is selected yet.
		mMoveButton.setEnabled(false);
		mMoveButton.setFocusable(false);
	}

	@Override
	public JComponent getRootComponent() {
		return this;
	}

	public void setMode(final DialogMode pMode) {
		mTagAdminToolBar.setMode(pMode);
		mTagNavigatorPanel.setMode(pMode);
		mStatusBar.setMode(pMode);

		// When entering SELECT, getTarget must be non-null, because its title fills the label.
		mSelectLabel.setVisible(pMode == DialogMode.SELECT);
		if (pMode == DialogMode.SELECT) {
			mSelectLabel.setText(mContext.getResourceMap().getString(
					"com.drasatia.studio.core.tagging.admin.TagAdminPanel"
							+ ".TagAdminPanel.selectLabel.text",
					mContext.getTarget().getTitle()));
		}
	}

	public void refresh() {
		mTagNavigatorPanel.refresh();
	}

	public void refresh(final TagEntry pEntry) {
		mTagNavigatorPanel.refresh(pEntry);
	}

	@Override
	public void tagSelectionChanged(final TagSelectionEvent pEvent) {

		// Incremented on every change, including empty or multiple selections, so any read started
		// earlier is discarded.
		final int generation = ++mSelectionGeneration;
		final List<TagEntry> selectedTags = pEvent.getSelectedTags();
		// The editor is cleared but the breadcrumbs are left as they were.
		if (selectedTags.size() != 1) {
			/*
			 * If not exactly one tag is selected, any reference to a tag
			 * should be removed.
			 */
			mTagInformationUI.setTag(null);
		} else {
			final TagEntry entry = selectedTags.get(0);
			/*
			 * A tag row doesn't hold all relevant data for displaying the
			 * tag's properties in the editors, so we have to issue GET for this
			 * tag and update the tag-info UI when we're done (async of course).
			 */
			if (entry.isTagStructure()) {
				// Tag structures are shown as they are, without reading them from the server.
				mTagInformationUI.setTag(entry);
				updateBreadCrumbs(entry);
			} else {
				final GetTagTask task = new GetTagTask(entry.getSelfURI(),
						mContext.getClient()) {
					@Override
					protected void succeeded(final TagEntry pEntry) {
						super.succeeded(pEntry);
						// A newer selection has happened since this read started, so its result is
						// dropped.
						if (generation != mSelectionGeneration) {
							return;
						}
						mTagInformationUI.setTag(pEntry);
						updateBreadCrumbs(pEntry);
					}
				};
				task.execute(mContext.getTaskService());
			}
		}
	}

	/**
	 * Will issue a GET on the URI of this tag.
	 */
	private static class GetTagTask extends
			StudioTask<TagEntry, Void> {

		private static final String MIME_TYPE = "application/atom+xml";

		private final URI mTagURI;

		private final Client mClient;

		/**
		 * @param pTagURI
		 * @param pClient
		 */
		public GetTagTask(final URI pTagURI, final Client pClient) {
			super("com.drasatia.studio.core.tagging.admin.TagAdminPanel."
					+ GetTagTask.class.getSimpleName(), false);
			Validate.notNull(pTagURI, "TagURI may not be null");
			Validate.notNull(pClient, "Client may not be null");
			mTagURI = pTagURI;
			mClient = pClient;
		}

		@Override
		protected TagEntry doInBackground() throws Exception {
			final ResourceHandle resourceHandle = new ResourceHandle(mTagURI);
			final List<String> contentTypes = Collections
					.singletonList(MIME_TYPE);
			final Resource updatedResource = mClient.read(resourceHandle,
					contentTypes);
			// The cast assumes the server returns an entry. A feed response fails the task.
			final Entry entry = (Entry) updatedResource.getData();
			return new AbderaTagEntry(entry);
		}
	}
}
