/*
 * Shows the entries of a tag feed in a Swing list, loading them asynchronously through a
 * classification task against either the plain endpoint or a search URI built from the filter
 * text. The long constructor calls fetchData right after delegating to the short one, so it relies
 * on the list and filter panel already existing by then. Selection changes are debounced on a
 * single scheduled thread and then reported on the event thread as tag selection events to the
 * dialog context, with mPreventExpansion deciding whether children should expand. Right clicks in
 * navigate mode open a menu of tag actions, and dispose cancels any load and stops the scheduler.
 */
package com.drasatia.studio.core.tagging.admin;

import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.tagging.admin.actions.AddTagAction;
import com.drasatia.studio.core.tagging.admin.actions.ConfirmAndDeleteAction;
import com.drasatia.studio.core.tagging.admin.actions.InitiateMoveTagAction;
import com.drasatia.studio.core.tagging.admin.actions.MergeTagAction;
import com.drasatia.studio.core.tagging.admin.actions.MoveToRecentTagAction;
import com.drasatia.studio.core.tasks.GetClassificationTask;
import com.drasatia.swing.ArrayListListModel;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.dialog.StandardDialogConfiguration;
import com.drasatia.swing.dialog.StandardDialogs;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import neo.util.NameThreadFactory;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * List of the tags in a tag feed, with filtering, searching and a context menu for tag operations.
 */
public class TagListUI implements UIInitSequence, Disposable {

    /**
     * Threads from this factory run the delayed selection notifications scheduled by
     * DelayedExpansionTrigger.
     */
    private static final ThreadFactory THREAD_FACTORY = new NameThreadFactory(TagListUI.class, "DelayedExpansionTrigger");

    /**
     * Has a single core thread, so delayed notification jobs run one at a time; it is shut down in
     * dispose.
     */
    private final ScheduledExecutorService mExecutor = Executors.newScheduledThreadPool(1, THREAD_FACTORY);

    private JList mTagList;

    private JScrollPane mScrollPane;

    private ArrayListListModel<TagEntity> mListModel;

    private JPanel mListPanel;

    private TagFilterButtonPanel mTagFilterButtonPanel;

    /**
     * Most recently loaded feed; null until the first load succeeds.
     */
    private TagFeed mValue;

    /**
     * Format string that receives the entry count and becomes the status message after each
     * successful load.
     */
    private final String mStatusTemplate;

    /**
     * When this is non-null and the filter text is non-empty, loads go through this template
     * instead of the plain endpoint.
     */
    private String mOpenSearchTemplate;

    private URI mEndPoint;

    private TagNavigatorPanel mNavigatorPanel;

    private URI mFeedUri;

    private final TagAdminDialogContext mContext;

    /**
     * Set just before selection changes caused by arrow keys, focus gain or popup clicks, so the
     * next notification does not ask for children to expand; it is reset as soon as a selection
     * event is read.
     */
    private boolean mPreventExpansion;

    private TagInformationUI mTagInformationUI;

    /**
     * The load in progress, or null; cleared by cancelTask and when the task finishes.
     */
    private StudioTask mTask;

    public TagListUI(URI pFeedUri, URI pEndPoint, String pSearchTemplate, String pFilterText, TagAdminDialogContext pContext, TagNavigatorPanel pNavigatorPanel,
                     TagInformationUI pTagInformationUI) {
        this(pContext);
        mTagInformationUI = pTagInformationUI;
        // Required because load failures and every menu action report to the navigator panel.
        if (pNavigatorPanel == null) {
            throw new IllegalArgumentException("TagNavigatorPanel cannot be null");
        }
        mFeedUri = pFeedUri;
        mEndPoint = pEndPoint;
        mNavigatorPanel = pNavigatorPanel;
        // A template given here enables filtering immediately and seeds the filter text, so the
        // very first load may already be a search.
        if (pSearchTemplate != null) {
            mOpenSearchTemplate = pSearchTemplate;
            mTagFilterButtonPanel.setAllowFilters(true);
            mTagFilterButtonPanel.setFilterText(pFilterText);
        }
        // At this point nothing is selected, so the first load restores no selection.
        fetchData();
    }

    public TagListUI(final TagAdminDialogContext pContext) {
        mContext = pContext;
        mStatusTemplate = mContext.getResourceMap().getString(TagListUI.class.getName() + ".status");
        SwingHelper.initialize(this);
    }

    private void fetchData() {
        fetchData(null);
    }

    private void fetchData(TagEntry pSelectedTagEntry) {
        // Any earlier load is cancelled and forgotten before a new one starts, so loads do not
        // overlap.
        cancelTask();
        final TagEntry selectedTag;
        // Without an explicit entry, the current list selection is remembered and reselected once
        // the reload succeeds, if the new feed still contains it.
        if (pSelectedTagEntry == null) {
            selectedTag = (TagEntry) mTagList.getSelectedValue();
        } else {
            selectedTag = pSelectedTagEntry;
        }
        mTagFilterButtonPanel.setMessage(mContext.getResourceMap().getString("com.drasatia.studio.core.tagging.admin.TagListUI.loading"));
        // A search needs both filter text and a template; empty filter text always loads the plain
        // endpoint.
        final boolean isSearch = mTagFilterButtonPanel.getFilterText().length() > 0 && mOpenSearchTemplate != null;
        String endpoint = mEndPoint.toString();
        if(isSearch) {
                String searchURI;
            try {
                // Replaces {searchTerms} or {searchTerms?} with the URL-encoded filter text,
                // turning the encoder's plus signs into %20, so "red tag" becomes "red%20tag".
                searchURI = mOpenSearchTemplate.
                        replaceAll("\\{searchTerms\\??\\}",
                                URLEncoder.encode(mTagFilterButtonPanel.getFilterText(), "UTF-8").replaceAll("\\+", "%20"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected to run.
                throw new RuntimeException(e);
            }
            // Any remaining template parameters such as {startIndex?} are removed, leaving those
            // values empty.
            searchURI = searchURI.replaceAll("\\{[^\\}]*\\}", "");
            // The search URI is resolved against the endpoint, so a relative template is taken
            // relative to the endpoint's path.
            endpoint = URI.create(endpoint).resolve(searchURI).toString();
        }

        mTask = new GetClassificationTask(endpoint, mContext.getClient()) {
            @Override
            protected void succeeded(TagFeed pResult) {
                updateTagList(pResult, isSearch);
                // Reselects the remembered entry after the list is rebuilt and scrolls it into
                // view.
                mTagList.setSelectedValue(selectedTag, true);
            }

            @Override
            protected void failed(Throwable pCause) {
                super.failed(pCause);
                mNavigatorPanel.listUILoadingFailed(TagListUI.this, pCause);
                mTagFilterButtonPanel.setMessage(mContext.getResourceMap().getString("com.drasatia.studio.core.tagging.admin.TagListUI.failed"));

                // The dialog shows the innermost cause's message, falling back to the failure
                // itself when there is no nested cause.
                Throwable rootCause = ExceptionUtils.getRootCause(pCause);

                if (rootCause == null) {
                    rootCause = pCause;
                }

                StandardDialogs.showErrorMessageDialog(TagListUI.this.getRootComponent(),
                        new StandardDialogConfiguration(mContext.getResourceMap(), "com.drasatia.studio.core.tagging.admin.TagListUI.failed.dialog", new String[0],
                                new String[0], new String[]{rootCause.getLocalizedMessage()}));
            }
            @Override
            protected void finished() {
                // Clearing here lets cancelTask see that no load is running.
                mTask = null;
            }
        };
        mTask.execute(mContext.getTaskService());
    }

    private void cancelTask() {
        if (mTask != null) {
            if (!mTask.isDone()) {
                mTask.cancel(true);
            }
            mTask = null;
        }
    }

    private void updateTagList(TagFeed result, boolean pSearch) {
        // Captured before the model is cleared, since clearing drops the selection.
        final TagEntry selectedValue = (TagEntry) mTagList.getSelectedValue();
        final int oldSize = mListModel.getSize();
        mValue = result;

        // Filtering is switched on only when no template is set yet, the load was not a search and
        // the feed has more than 20 entries; a 25-entry feed with a search template enables it, a
        // 15-entry feed does not.
        if (mOpenSearchTemplate == null && !pSearch && result.getEntries().size() > 20) {
            mOpenSearchTemplate = result.getSearchTemplate();
            if (mOpenSearchTemplate != null) {
                mTagFilterButtonPanel.setAllowFilters(true);
            }
        }
        mListModel.clear();
        mListModel.addAll(mValue.getEntries());
        // The format string receives the entry count, so a feed of 3 entries inserts 3.
        mTagFilterButtonPanel.setMessage(String.format(mStatusTemplate, result.getEntries().size()));
        if (pSearch) {
            mTagList.setSelectedValue(selectedValue, true);
        }

        // When the list has focus but nothing is selected, the context's selected tag is selected,
        // or the first row if it is not found.
        if (mTagList.hasFocus() && mTagList.getSelectedIndex() < 0) {
            mTagList.setSelectedIndex(getIndexOfSelected());
        }

        // A list that has just become empty fires an event with no tags, so listeners can clear
        // what they show.
        if (mListModel.getSize() == 0 && oldSize > 0) {
            notifySelectionChanged(true);
        }
    }

    /**
     * Matches by id so a freshly loaded entry is found for the context's tag; returns 0 when there
     * is no selected tag or no match.
     */
    private int getIndexOfSelected() {
        final TagEntry selectedTag = mContext.getSelected();

        if (selectedTag == null) {
            return 0;
        }

        for (int i = 0; i < mListModel.getSize(); i++) {
            if (selectedTag.getId().equals(mListModel.get(i).getId())) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void initModels() {
        mListModel = new ArrayListListModel<TagEntity>();
    }

    @Override
    public void initCommands() {
    }

    @Override
    public void initComponents() {
        // While filters are allowed, typed characters and Backspace are forwarded to the filter
        // panel, so typing in the list edits the filter text.
        mTagList = new JList() {
            @Override
            protected void processKeyEvent(KeyEvent pKeyEvent) {
                if (mTagFilterButtonPanel.isAllowFilters()) {
                    // Only unmodified or Shift-modified characters are forwarded, so Ctrl or Alt
                    // shortcuts still reach the list.
                    if (pKeyEvent.getID() == KeyEvent.KEY_TYPED && (pKeyEvent.getModifiersEx() == 0 || pKeyEvent.getModifiersEx() == KeyEvent.SHIFT_DOWN_MASK)) {
                        mTagFilterButtonPanel.dispatchEvent(pKeyEvent);
                        pKeyEvent.consume();
                        return;
                    } else if (pKeyEvent.getID() == KeyEvent.KEY_PRESSED && KeyEvent.VK_ESCAPE == pKeyEvent.getKeyCode() && pKeyEvent.getModifiersEx() == 0 &&
                            mTagFilterButtonPanel.isShowingFilters() && mTagFilterButtonPanel.getFilterText().length() > 0) {
                        mTagFilterButtonPanel.setFilterText("");
                        // Escape clears a visible, non-empty filter and skips the list's own key
                        // handling.
                        return;
                    } else if (pKeyEvent.getID() == KeyEvent.KEY_PRESSED && KeyEvent.VK_BACK_SPACE == pKeyEvent.getKeyCode() &&
                            pKeyEvent.getModifiersEx() == 0) {
                        mTagFilterButtonPanel.dispatchEvent(pKeyEvent);
                        pKeyEvent.consume();
                        return;
                    }
                }

                // Arrow navigation marks the coming selection change so it is reported without
                // expanding children.
                switch (pKeyEvent.getKeyCode()) {
                    case KeyEvent.VK_UP:
                    case KeyEvent.VK_DOWN:
                        mPreventExpansion = true;
                        break;
                }
                super.processKeyEvent(pKeyEvent);
            }
        };

        mTagList.setCellRenderer(new TagListCellRenderer(mContext));
        mTagList.setModel(mListModel);
        // A prototype cell fixes row size, so the list need not measure every entry.
        mTagList.setPrototypeCellValue(new TagListCellProtoType());
        SwingHelper.addSelectionColorFocusListener(mTagList);

        mListPanel = new JPanel();
        mScrollPane = new JScrollPane(mTagList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        mScrollPane.setAlignmentX(0.5F);
        mScrollPane.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, Color.GRAY));

        mTagFilterButtonPanel = new TagFilterButtonPanel(mTagList);
    }

    @Override
    public void initListeners() {

        mTagList.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(final FocusEvent pFocusEvent) {
                // Selecting the first row on focus gives keyboard users a starting point, without
                // expanding it.
                if (mTagList.isSelectionEmpty()) {
                    mPreventExpansion = true;
                    mTagList.setSelectedIndex(0);
                }
            }
        });
        mTagList.addMouseListener(new PopupMouseAdapter());
        mTagList.getSelectionModel().addListSelectionListener(new DelayedExpansionTrigger());
        // Each filter action reloads, as a search when a template is available.
        mTagFilterButtonPanel.addFilterActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                update();
            }
        });
    }

    private JPopupMenu createTagPopup(final TagEntity pSelectedValue) {
        final JPopupMenu menu = new JPopupMenu();
        // Tag actions are added only for a non-structure entry or no selection, and only when an
        // information UI was supplied; otherwise the menu is empty.
        if ((pSelectedValue == null || !pSelectedValue.isTagStructure()) && mTagInformationUI != null) {
            menu.add(new JMenuItem(mTagInformationUI.getEditAction()));
            menu.add(new JMenuItem(new InitiateMoveTagAction(mContext, mNavigatorPanel)));
            menu.add(createMoveToRecentMenu());
            menu.add(new JMenuItem(new MergeTagAction(mContext, mNavigatorPanel)));
            menu.add(new JSeparator());
            menu.add(new JMenuItem(new AddTagAction(getRootComponent(), mContext, mNavigatorPanel)));
            menu.add(new JSeparator());
            menu.add(new JMenuItem(new ConfirmAndDeleteAction(getRootComponent(), mContext, mNavigatorPanel)));
        }
        return menu;
    }

    private JMenuItem createMoveToRecentMenu() {
        final JMenu menu = new JMenu(mContext.getResourceMap().getString(InitiateMoveTagAction.class.getName() + ".moveToRecent"));
        menu.setIcon(mContext.getResourceMap().getIcon(InitiateMoveTagAction.class.getName() + ".Action.icon"));
        // One item per recently used destination; an empty collection gives an empty submenu.
        final Collection<TagEntry> recentlyUsed = mContext.getRecentlyUsedTagMovedDestinations();
        for (TagEntry tagEntry : recentlyUsed) {
            menu.add(new JMenuItem(new MoveToRecentTagAction(tagEntry, mContext, mNavigatorPanel)));
        }
        return menu;
    }

    /**
     * Builds the event from the current selection, keeping only TagEntry values.
     */
    private void notifySelectionChanged(boolean pExpandChildren) {
        List<TagEntry> selectedTags = getSelectedTags();
        TagSelectionEvent event = new TagSelectionEvent(selectedTags, pExpandChildren);
        mContext.fireTagSelectionEvent(event);
    }

    @Override
    public void initLayout() {
        // One column: the scroll pane grows, while the filter panel sits in a fixed 20dlu row.
        mListPanel.setLayout(new FormLayout("fill:default:grow", "fill:pref:grow, 20dlu"));
        CellConstraints cellConstraints = new CellConstraints();
        mListPanel.add(mScrollPane, cellConstraints.xy(1, 1));
        mListPanel.add(mTagFilterButtonPanel, cellConstraints.xy(1, 2, CellConstraints.LEFT, CellConstraints.CENTER));
    }

    @Override
    public void initState() {
    }

    public JComponent getRootComponent() {
        return mListPanel;
    }

    public void dispose() {
        cancelTask();
        // shutdownNow drops notifications still waiting for their delay.
        mExecutor.shutdownNow();
    }

    public TagEntity getTagFeed() {
        return mValue;
    }

    public JList getListComponent() {
        return mTagList;
    }

    public void update() {
        fetchData(null);
    }

    public void update(TagEntry pSelectedValue) {
        fetchData(pSelectedValue);
    }

    public URI getFeedUri() {
        return mFeedUri;
    }

    public String getFilterText() {
        return mTagFilterButtonPanel.getFilterText();
    }

    public String getSearchTemplate() {
        return mOpenSearchTemplate;
    }

    public TagEntry getSelected() {
        return (TagEntry) mTagList.getSelectedValue();
    }

    public List<TagEntry> getSelectedTags() {
        // Non-TagEntry values are skipped, and the returned list cannot be modified by callers.
        final Object[] selectedValues = mTagList.getSelectedValues();
        final List<TagEntry> selectedTags = new ArrayList<TagEntry>(selectedValues.length);
        for (Object selectedValue : selectedValues) {
            if (selectedValue instanceof TagEntry) {
                TagEntry selectedTag = (TagEntry) selectedValue;
                selectedTags.add(selectedTag);
            }
        }

        return Collections.unmodifiableList(selectedTags);
    }

    public void setEnabled(boolean b) {
        mTagList.setEnabled(b);
    }

    public boolean isEnabled() {
        return mTagList.isEnabled();
    }

    public int getListSize() {
        return mTagList.getModel().getSize();
    }

    public void requestFocus() {
        mTagList.requestFocus();
    }

    public void addFocusListener(FocusAdapter pFocusAdapter) {
        mTagList.addFocusListener(pFocusAdapter);
    }

    private class PopupMouseAdapter extends MouseAdapter {

        @Override
        public void mouseReleased(MouseEvent pMouseEvent) {
            check(pMouseEvent);
        }

        @Override
        public void mousePressed(MouseEvent pMouseEvent) {
            check(pMouseEvent);
        }

        public void check(MouseEvent e) {
            // Both press and release are checked because platforms differ on which one is the
            // popup trigger; popups appear only in navigate mode.
            if (e.isPopupTrigger() && mContext.getMode() == DialogMode.NAVIGATE) {
                mPreventExpansion = true;
                // Select the item we right click on:
                final int index = mTagList.locationToIndex(e.getPoint());
                // Right-clicking an already selected row keeps a multiple selection intact;
                // otherwise the clicked row becomes the only selection and is reported at once
                // without expansion.
                if (!mTagList.isSelectedIndex(index)) {
                    mTagList.setSelectedIndex(index);
                    notifySelectionChanged(false);
                }
                // The popup is built from the selection as it stands after the click, and only
                // while the list is on screen.
                if (mTagList.isShowing()) {
                    final JPopupMenu popupMenu = createTagPopup((TagEntity) mTagList.getSelectedValue());
                    popupMenu.show(mTagList, e.getX(), e.getY());
                }
            }
        }
    }

    private class DelayedExpansionTrigger implements ListSelectionListener {

        private Future<?> mFuture;

        @Override
        public void valueChanged(final ListSelectionEvent pEvent) {
            // Intermediate events during a drag selection are ignored; only the final one
            // schedules a notification.
            if (!pEvent.getValueIsAdjusting()) {
                final int[] selectedIndices = mTagList.getSelectedIndices();
                // The flag is read and reset here, so it affects only this one selection change.
                final boolean expandChildren = !mPreventExpansion;

                mPreventExpansion = false;

                // Cancelling the pending job means only the last change within the delay is
                // reported.
                if (mFuture != null && !mFuture.isDone()) {
                    mFuture.cancel(true);
                }

                // After 500 ms the check moves to the event thread and reports only if the
                // selection still equals the one captured here; if row 2 and then row 3 are
                // selected 200 ms apart, the first job is cancelled and only row 3 is reported.
                mFuture = mExecutor.schedule(new Runnable() {
                    public void run() {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                try {
                                    final int[] currentSelectedIndices = mTagList.getSelectedIndices();
                                    if (Arrays.equals(currentSelectedIndices, selectedIndices)) {
                                        notifySelectionChanged(expandChildren);
                                    }
                                } finally {
                                    // Cleared after the check, so the next change has nothing to
                                    // cancel.
                                    mFuture = null;
                                }
                            }
                        });
                    }
                }, 500, TimeUnit.MILLISECONDS);
            }
        }
    }
}
