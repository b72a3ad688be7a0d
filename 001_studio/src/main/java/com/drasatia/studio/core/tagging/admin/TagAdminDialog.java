/*
 * A modal dialog that hosts the tag administration panel and serves as the shared context its
 * sub-components call back into. A move works in two steps: initiateMove stores the tag and
 * switches to SELECT mode, then completeMove stores the destination and runs MoveTagTask, which
 * posts the tag's Atom entry under the destination's down link and returns to NAVIGATE mode on
 * success. Up to five recent destinations are kept in an access-ordered cache. The cache is filled
 * from the roaming profile at construction and written back whenever it changes. Selection events
 * are cached here before being passed on to every registered listener.
 */
package com.drasatia.studio.core.tagging.admin;

import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceAdapter;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.roaming.RestoreRoamingMapTask;
import com.drasatia.studio.core.roaming.RoamingProfileException;
import com.drasatia.studio.core.roaming.SaveRoamingMapTask;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.application.SingleThreadTaskService;
import com.drasatia.swing.dialog.StandardDialogConfiguration;
import com.drasatia.swing.dialog.StandardDialogs;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

import org.apache.abdera.model.Element;
import org.apache.abdera.model.Feed;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.TaskService;

public class TagAdminDialog extends JDialog implements UIInitSequence,
		TagAdminDialogContext {

	/**
	 * Roaming-profile key for the recent destinations; the stored map holds a single "items" list
	 * of self URI strings.
	 */
	static final String RECENT_MOVE_DESTINATIONS_RESOURCE_PREFIX = "com.drasatia.studio.core.tagging.RecentMoveDestinations";

	private TagAdminPanel mTagAdminPanel;

	private final URI mClassificationURI;

	private final TaskService mTaskService;

	private final ResourceMap mResourceMap;

	private final Client mClient;

	private final List<URI> mTagStructureURIs;

	private DialogMode mDialogMode;

	/**
	 * If non-null the user wants to move this tag.
	 */
	private TagEntry mTagToMove;

	/**
	 * The destination of a move operation.
	 */
	private TagEntry mDestination;

	/**
	 * A LRU-cache of recent move destinations.
	 */
	private final LRUCache<String, TagEntry> mRecentMoveDestinations;

	/**
	 * Registry of all registered tag selection listeners.
	 */
	private final List<TagSelectionListener> mTagSelectionListeners = new ArrayList<TagSelectionListener>();

	/**
	 * The tags selected by the last TagSelectionEvent.
	 */
	private List<TagEntry> mSelectedTags = Collections.emptyList();

	/**
	 * The tag-merge-dialog.
	 */
	private TagMergeUI mTagMergeUI;

	public TagAdminDialog(final Frame pFrame, final Client pClient,
			final ResourceMap pResourceMap, final URI pClassificationURI,
			final List<URI> pTagStructureURIs) {
		// Modal dialog with no title.
		super(pFrame, null, true);
		mClient = pClient;
		// Dedicated service returned by getTaskService; MoveTagTask is executed on it.
		mTaskService = new SingleThreadTaskService("tag-admin-task-service");
		mResourceMap = pResourceMap;
		mClassificationURI = pClassificationURI;
		mTagStructureURIs = pTagStructureURIs;
		setName("com.drasatia.studio.core.tagging.admin.TagAdminDialog");
		// Holds at most five destinations; see removeEldestEntry.
		mRecentMoveDestinations = new LRUCache<String, TagEntry>(5);
		// The cache stays empty until this background read succeeds and its succeeded method fills
		// it.
		new LoadRecentMoveDestinationsTask().execute();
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
		mTagAdminPanel = new TagAdminPanel(this);
		mTagMergeUI = new TagMergeUI(this, this);
	}

	@Override
	public void initListeners() {
		/*
		 * Esc key = close dialog
		 */
		final ActionListener escListener = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				TagAdminDialog.this.setVisible(false);
			}
		};
		// Esc only hides the dialog, and it works whichever component in the window has focus.
		getRootPane().registerKeyboardAction(
				escListener,
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	@Override
	public void initLayout() {
		setLayout(new BorderLayout());
		add(mTagAdminPanel, BorderLayout.CENTER);
	}

	@Override
	public void initState() {
		// setMode calls mTagAdminPanel, so initComponents must have run before this.
		setMode(DialogMode.NAVIGATE);
	}

	@Override
	public JComponent getRootComponent() {
		return getRootPane();
	}

	public void setMode(final DialogMode pMode) {
		final DialogMode oldMode = mDialogMode;
		mDialogMode = pMode;
		// The mode field is updated before the event fires, so listeners that call getMode see the
		// new mode.
		firePropertyChange(MODE_PROPERTY, oldMode, pMode);
		mTagAdminPanel.setMode(pMode);
	}

	@Override
	public URI getEndpoint() {
		return mClassificationURI;
	}

	@Override
	public TaskService getTaskService() {
		return mTaskService;
	}

	@Override
	public ResourceMap getResourceMap() {
		return mResourceMap;
	}

	@Override
	public Client getClient() {
		return mClient;
	}

	@Override
	public void initiateMove() {
		// getSelected is null unless exactly one tag is selected.
		initiateMove(getSelected());
	}

	@Override
	public void initiateMove(final TagEntry pTagEntry) {
		// The target must be set before the mode switch, because the panel's SELECT branch reads
		// getTarget().getTitle() for its label.
		mTagToMove = pTagEntry;
		setMode(DialogMode.SELECT);
	}

	@Override
	public void completeMove() {
		completeMove(getSelected());
	}

	@Override
	public void completeMove(final TagEntry pTagEntry) {
		mDestination = pTagEntry;
		// The destination is recorded before the task runs, so it joins the recent list even if
		// the move then fails.
		recordUsedAsDestination(mDestination);
		// The task reads mDestination and mTagToMove in the background when it runs.
		new MoveTagTask().execute(mTaskService);
	}

	@Override
	public void refresh(final TagEntry pEntry) {
		mTagAdminPanel.refresh(pEntry);
	}

	/**
	 * Records this destination as used.
	 * 
	 * @param pDestination
	 */
	private void recordUsedAsDestination(final TagEntry pDestination) {
		// Entries are keyed by self URI string. On this access-ordered map, get also marks an
		// existing entry as most recently used, so reusing a destination reorders the cache
		// without saving it.
		final String id = pDestination.getSelfURI().toString();
		if (mRecentMoveDestinations.get(id) == null) {
			mRecentMoveDestinations.put(id, pDestination);
			saveRoamingMap();
		}
	}

	private void saveRoamingMap() {
		// The saved URIs follow the cache's iteration order, least recently used first.
		final Map<String, List<String>> moveDestinations = new HashMap<String, List<String>>();
		final List<String> mURIs = new ArrayList<String>();
		moveDestinations.put("items", mURIs);
		for (final TagEntry entry : mRecentMoveDestinations.values()) {
			mURIs.add(entry.getSelfURI().toString());
		}
		new SaveRoamingMapTask(RECENT_MOVE_DESTINATIONS_RESOURCE_PREFIX,
				moveDestinations).execute();
	}

	@Override
	public void cancelMove() {
		setMode(DialogMode.NAVIGATE);
		mTagToMove = null;
	}

	@Override
	public DialogMode getMode() {
		return mDialogMode;
	}

	@Override
	public TagEntity getTarget() {
		return mTagToMove;
	}

	@Override
	public TagEntry getSelected() {
		// For example, two selected tags or none both give null.
		return mSelectedTags.size() == 1 ? mSelectedTags.get(0) : null;
	}

	@Override
	public List<TagEntry> getSelectedTags() {
		return mSelectedTags;
	}

	@Override
	public void addSelectionListener(
			final TagSelectionListener pTagSelectionListener) {
		Validate.notNull(pTagSelectionListener,
				"TagSelectionListener may not be null");
		mTagSelectionListeners.add(pTagSelectionListener);
	}

	@Override
	public void fireTagSelectionEvent(final TagSelectionEvent pEvent) {
		Validate.notNull(pEvent, "TagSelectionEvent may not be null");
		// The selection is stored before listeners are notified, so a listener that calls
		// getSelected sees the new selection.
		mSelectedTags = pEvent.getSelectedTags();
		for (final TagSelectionListener tagSelectionListener : mTagSelectionListeners) {
			tagSelectionListener.tagSelectionChanged(pEvent);
		}
	}

	@Override
	public Collection<TagEntry> getRecentlyUsedTagMovedDestinations() {
		final ArrayList<TagEntry> arrayList = new ArrayList<TagEntry>(
				mRecentMoveDestinations.values());
		// The cache iterates from least to most recently accessed; for example, using A, then B,
		// then C returns C, B, A.
		Collections.reverse(arrayList);
		return arrayList;
	}

	@Override
	public void initiateMerge(final List<TagEntry> pSelectedTags) {
		mTagMergeUI.show(pSelectedTags);
	}

	@Override
	public void completeMerge(final TagEntry pTag) {
		mTagAdminPanel.refresh(pTag);
	}

	@Override
	public void cancelMerge() {
		// NOP, nothing to undo really
	}

	@Override
	public boolean hasTagAdminPermission(final TagEntry pTagEntry) {
		// Permission is granted only when the tag's structure URI is among those passed to the
		// constructor; a null tag gets false.
		boolean val = pTagEntry != null
				&& mTagStructureURIs.contains(pTagEntry.getTagStructureURI());
		return val;
	}

	/**
	 * Keeps track of the last move-destinations used.
	 */
	private class LRUCache<A, B> extends LinkedHashMap<A, B> {
		/**
		 * Cache size limit; removeEldestEntry compares against it after each insertion.
		 */
		private final int maxEntries;

		public LRUCache(final int maxEntries) {
			// The third argument selects access order. A capacity of maxEntries + 1 with load
			// factor 1.0 lets the map briefly hold one extra entry before eviction without
			// resizing.
			super(maxEntries + 1, 1.0f, true);
			this.maxEntries = maxEntries;
		}

		@Override
		protected boolean removeEldestEntry(final Map.Entry<A, B> eldest) {
			// When a put pushes the size past the limit, the least recently accessed entry is
			// dropped; with five entries, a sixth put evicts the oldest.
			return super.size() > maxEntries;
		}
	}

	/**
	 * Restores the saved destination URIs and resolves each one to a tag from the server, in the
	 * background.
	 */
	private class LoadRecentMoveDestinationsTask extends
			RestoreRoamingMapTask {
		public LoadRecentMoveDestinationsTask() {
			super(
					TagAdminDialog.RECENT_MOVE_DESTINATIONS_RESOURCE_PREFIX);
		}

		@Override
		protected Map<String, Object> doInBackGroundImpl()
				throws RoamingProfileException {
			final Map<String, ?> map = super.doInBackGroundImpl();
			// Insertion order keeps the saved least-to-most-recent order, so succeeded rebuilds
			// the cache's recency in the same order.
			final Map<String, Object> items = new LinkedHashMap<String, Object>();
			if (map.containsKey("items")) {
				for (final String entry : (List<String>) map.get("items")) {
					final URI tagURI = URI.create(entry);
					// A URI the server reports as not found is skipped. Any other failure aborts
					// the whole load as a RoamingProfileException.
					try {
						final TagEntry tag = getTagEntry(tagURI);
						if (tag != null) {
							items.put(entry, tag);
						}
					} catch (final FileNotFoundException ignore) {
						// If this URI can't be found on the server, nothing to
						// do; it's not available as a recently used tag.
					} catch (final Exception e) {
						throw new RoamingProfileException(e);
					}
				}
			}
			return items;
		}

		/**
		 * Reads the tag behind the given URI.
		 * 
		 * @param pURI
		 * @return the tag, or null if the server returned neither an entry nor
		 *         a feed.
		 */
		TagEntry getTagEntry(final URI pURI) throws Exception {
			// Requests Atom; the root element may be a single entry or a feed, and each is wrapped
			// differently.
			final Resource feed = getClient().read(new ResourceHandle(pURI),
					Collections.singletonList("application/atom+xml"));
			final Element root = (Element) feed.getData();
			if (root instanceof org.apache.abdera.model.Entry) {
				return new AbderaTagEntry((org.apache.abdera.model.Entry) root);
			} else if (root instanceof Feed) {
				return new AbderaTagEntry((Feed) root);
			} else {
				return null;
			}
		}

		@Override
		protected void succeeded(final Map<String, Object> result) {
			// Entries are put in restored order, so the last saved URI ends up most recently used.
			for (final Map.Entry<String, Object> entry : result.entrySet()) {
				mRecentMoveDestinations.put(entry.getKey(),
						(TagEntry) entry.getValue());
			}
			super.succeeded(result);
		}
	}

	private class MoveTagTask extends StudioTask<Void, Void> {
		public MoveTagTask() {
			super(
					"com.drasatia.studio.core.tagging.admin.TagAdminDialog.MoveTagTask",
					false);
		}

		@Override
		protected Void doInBackground() throws Exception {
			// The moved tag's entry is created under the destination's down link.
			final ResourceHandle resourceHandle = new ResourceHandle(
					mDestination.getDownLink());
			final String data = mTagToMove.getEntry().toString();
			final Resource resource = new ResourceAdapter(resourceHandle, data);
			final Map<String, String> headers = Collections.singletonMap(
					"content-type", "application/atom+xml");
			mClient.create(resource, headers);
			return null;
		}

		@Override
		protected void succeeded(final Void pResult) {
			super.succeeded(pResult);
			mTagAdminPanel.refresh();
			// Only on success does the dialog return to NAVIGATE and clear the target; after a
			// failure it stays in SELECT with the target kept.
			setMode(DialogMode.NAVIGATE);
			mTagToMove = null;
		}

		@Override
		protected void failed(final Throwable pCause) {
			super.failed(pCause);

			// getRootCause gives null when there is no nested cause, so the message falls back to
			// the task's own exception.
			Throwable rootCause = ExceptionUtils.getRootCause(pCause);
			if (rootCause == null) {
				rootCause = pCause;
			}

			// The error text comes from this resource key, filled with the moved tag's title and
			// the root cause's message.
			final StandardDialogConfiguration conf = new StandardDialogConfiguration(
					mResourceMap,
					"com.drasatia.studio.core.tagging.admin.TagAdminDialog.MoveTagTask.failed",
					new String[0],
					new String[] { mTagToMove.getTitle() },
					new String[] { rootCause.getLocalizedMessage() }

			);
			StandardDialogs.showErrorMessageDialog(getRootComponent(), conf);
		}
	}

	/**
	 * Make sure we remove the deleted tag also from remembered roaming-list of
	 * move-to-destinations.
	 * 
	 * @param pTag
	 *            the deleted tag.
	 */
	@Override
	public void deleted(final TagEntry pTag) {
		// A null tag is ignored. The roaming map is saved only when the deleted tag's self URI was
		// actually in the cache; containsKey does not change the access order.
		if (pTag != null) {
			if (mRecentMoveDestinations.containsKey(pTag.getSelfURI()
					.toString())) {
				mRecentMoveDestinations.remove(pTag.getSelfURI().toString());
				saveRoamingMap();
			}
		}
	}
}
