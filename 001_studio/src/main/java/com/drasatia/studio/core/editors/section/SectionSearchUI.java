/*
 * A Swing widget that shows an icon and an "add section" label, and swaps the label for a
 * suggestion search field when either is clicked. The chosen section entry is passed to the
 * owner's Callback. initState loads a search template and a set of section entries in the
 * background. Each search then runs a suggestion task when a template is present, or filters the
 * loaded entries when it is not. Pressing Down in an empty field lists recently used sections
 * instead. The constructor passes this object to SwingHelper.initialize, and dispose removes the
 * listeners and stops the executor.
 */
package com.drasatia.studio.core.editors.section;

import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.editors.collection.FilterEntriesTask;
import com.drasatia.studio.core.editors.collection.GetSearchTemplateTask;
import com.drasatia.studio.core.editors.collection.GetSuggestionEntryTask;
import com.drasatia.studio.core.editors.collection.SuggestionUI;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.TextFieldAndListCombiner;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import neo.util.NameThreadFactory;

import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Link;
import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.TaskEvent;
import org.jdesktop.application.TaskListener;
import org.jdesktop.application.TaskService;

public class SectionSearchUI implements UIInitSequence, Disposable {

    /**
     * URI handed to GetSearchTemplateTask in initState to request the section search template.
     */
    public static final String DRASATIA_SECTION = "drasatia/section";

    public static final ResourceMap RESOURCE_MAP = Application.getInstance().getContext().getResourceMap();

    public static final String RESOURCE_PREFIX = "com.drasatia.studio.core.editors.section.SectionSearchUI";

    private final Icon PUBLICATION_ICON = RESOURCE_MAP.getIcon(RESOURCE_PREFIX + ".addSectionIcon");

    /**
     * Heading passed to the suggestion popup together with the recently used section list.
     */
    private final String RECENTLY_USED_SECTION = RESOURCE_MAP.getString(RESOURCE_PREFIX + ".recentlyUsedSection.text");

    private static final Color FOREGROUND_COLOR = new Color(97, 125, 153);

    private JPanel mRootPanel;

    private JLabel mAddSectionIcon;

    private JLabel mAddSectionLabel;

    private JTextField mSearchTextField;

    private final CellConstraints mCellConstraints;

    private final ScheduledExecutorService mExecutor;

    private final TaskService mTaskService;

    private SuggestionUI<Entry> mSuggestionUI;

    /**
     * Appended to chunk by chunk as the template task publishes entries; FilterEntriesTask
     * searches it locally whenever no template is set.
     */
    private final List<Entry> mEntries;

    /**
     * Stays null until the template task succeeds; while it is blank, every search filters
     * mEntries instead of asking for suggestions.
     */
    private String mTemplate;

    private final Callback mCallback;

    // flag that indicates that the suggestion popup is currently displaying its Recently Used Sections.
    private boolean mIsRecentUsedSectionPopup;

    private MouseAdapter mMouseClickListener;

    private FocusAdapter mFocusListener;

    /**
     * Computed once at construction; it decides whether recently used sections are sorted by their
     * top link or have those links discarded.
     */
    private final boolean mMultiPublication;

    public SectionSearchUI(Callback pCallback) {

        mIsRecentUsedSectionPopup = false;
        mCellConstraints = new CellConstraints();
        mCallback = pCallback;
        mEntries = new ArrayList<Entry>();
        mTemplate = null;

        // The "secondary" task service runs both the template task and every search task.
        mTaskService = Application.getInstance()
                .getContext()
                .getTaskService("secondary");
        // Four named threads, handed to SuggestionUI and shut down with shutdownNow in dispose.
        mExecutor = Executors.newScheduledThreadPool(4,
                new NameThreadFactory(getClass(), "SectionSearchUI"));

        mMultiPublication = isMultiPublication();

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

        mRootPanel = new JPanel();

        mAddSectionIcon = new JLabel(PUBLICATION_ICON);
        // Adds 6 pixels to the icon's natural width and fixes the height at 24 pixels, so the row
        // keeps its height when the text field replaces the label.
        mAddSectionIcon.setPreferredSize(new Dimension(mAddSectionIcon.getPreferredSize().width + 6, 24));

        mAddSectionLabel = new JLabel(RESOURCE_MAP.getString(RESOURCE_PREFIX + ".addSection"));
        mAddSectionLabel.setForeground(FOREGROUND_COLOR);
        mAddSectionLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));

        // Suggestions render each entry by its title.
        mSuggestionUI = new SuggestionUI<Entry>(new SuggestionCallback(), mExecutor,
                new TextFieldAndListCombiner.ToString<Entry>() {
                    @Override
                    public String valueOf(Entry pEntry) {
                        return pEntry.getTitle();
                    }
                }, true, null);
        // The cast requires SuggestionUI's root component to be a JTextField, or construction
        // fails with a ClassCastException.
        mSearchTextField = (JTextField) mSuggestionUI.getRootComponent();
    }

    @Override
    public void initListeners() {

        mMouseClickListener = new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {

                // The isShowing guard stops a second click from adding the field again while it is
                // already in the panel.
                if (!mSearchTextField.isShowing()) {
                    mRootPanel.remove(mAddSectionLabel);
                    // The field spans columns 2 and 3, taking the label's cell plus the growing
                    // column.
                    mRootPanel.add(mSearchTextField, mCellConstraints.xyw(2, 1, 2));
                    // The field must gain focus here so that its focus-lost listener can later
                    // swap the label back.
                    mSearchTextField.requestFocusInWindow();
                    mRootPanel.revalidate();
                    mRootPanel.repaint();
                }
            }

        };
        mAddSectionIcon.addMouseListener(mMouseClickListener);
        mAddSectionLabel.addMouseListener(mMouseClickListener);

        // Any loss of focus, including the transfer after a selection, removes the field and
        // restores the label in column 2.
        mFocusListener = new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {
                mRootPanel.remove(mSearchTextField);
                mRootPanel.add(mAddSectionLabel, mCellConstraints.xy(2, 1));

                mRootPanel.revalidate();
                mRootPanel.repaint();
            }
            
        };
        mSearchTextField.addFocusListener(mFocusListener);

        mSearchTextField.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent pEvent) {

                // Down arrow, with no popup open and only blank text, opens the recently used
                // sections instead of running a search.
                if ((pEvent.isActionKey()) && (pEvent.getKeyCode() == KeyEvent.VK_DOWN)
                        && !mSuggestionUI.isPopupShowing()
                        && StringUtils.isBlank(mSearchTextField.getText())) {

                    List<Entry> entries = ContentStudio.getInstance().getRecentlyUsedSections()
                            .getValue();

                    if (entries.isEmpty()) {
                        mSuggestionUI.results(null);
                    } else {
                        // The copy keeps the sort from reordering the shared list, but discarding
                        // links below still changes the Entry objects themselves.
                        entries = new ArrayList<Entry>(entries);

                        if (mMultiPublication) {
                            sortByTopLink(entries);

                        } else {
                            // With one publication, each entry's top relation links are discarded
                            // before display.
                            for (Entry entry : entries) {
                                List<Link> links = entry.getLinks("http://www.vizrt.com/types/relation/top");

                                for (Link link : links) {
                                    link.discard();
                                }
                            }
                        }

                        mSuggestionUI.results(entries, RECENTLY_USED_SECTION);
                    }

                    // The flag is set even when the list was empty and the popup was cleared.
                    mIsRecentUsedSectionPopup = true;

                } else if ((mIsRecentUsedSectionPopup) && (pEvent.isActionKey())
                        && ((pEvent.getKeyCode() == KeyEvent.VK_LEFT) || (pEvent.getKeyCode() == KeyEvent.VK_RIGHT))
                        && mSuggestionUI.isPopupShowing()) {

                    mSuggestionUI.results(null);
                    mIsRecentUsedSectionPopup = false;

                } else if (pEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    // Escape clears the results whatever the popup is showing.
                    mSuggestionUI.results(null);
                }
            }

        });
    }

    /**
     * Sorts in place by the title of each entry's top relation link; an entry without one counts
     * as "", so for titles "Sports" and none, the untitled entry comes first.
     */
    private void sortByTopLink(List<Entry> pEntries) {

        Collections.sort(pEntries, new Comparator<Entry>() {

            @Override
            public int compare(Entry pEntry1, Entry pEntry2) {

                String title1 = getTopLinkTitle(pEntry1);
                String title2 = getTopLinkTitle(pEntry2);

                return title1.compareTo(title2);
            }

            private String getTopLinkTitle(Entry pEntry) {

                Link link = pEntry.getLink("http://www.vizrt.com/types/relation/top");

                return (link == null) ? "" : link.getTitle();
            }
            
        });
    }

    @Override
    public void initLayout() {

        // Three columns: the icon, the label or field, and a growing column that the text field
        // spans into.
        mRootPanel.setLayout(new FormLayout("p, p, p:g", "p"));
        mRootPanel.add(mAddSectionIcon, mCellConstraints.xy(1, 1));
        mRootPanel.add(mAddSectionLabel, mCellConstraints.xy(2, 1));
    }

    @Override
    public void initState() {
        // process collects each published chunk of entries, and succeeded stores the template
        // string used by later searches.
        GetSearchTemplateTask task = new GetSearchTemplateTask(URI.create(DRASATIA_SECTION)) {

            @Override
            protected void process(List<Entry> pEntries) {
                super.process(pEntries);
                mEntries.addAll(pEntries);
            }

            @Override
            protected void succeeded(String pResult) {
                super.succeeded(pResult);
                mTemplate = pResult;
            }

        };
        task.execute(mTaskService);
    }

    @Override
    public JComponent getRootComponent() {
        return mRootPanel;
    }

    @Override
    public void dispose() {

        // The same listener instances stored in initListeners must be removed here, so those
        // fields cannot be replaced.
        mAddSectionIcon.removeMouseListener(mMouseClickListener);
        mAddSectionLabel.removeMouseListener(mMouseClickListener);
        mSearchTextField.removeFocusListener(mFocusListener);

        mSuggestionUI.dispose();
        // shutdownNow interrupts any suggestion work still running on the pool.
        mExecutor.shutdownNow();
    }

    /**
     * When enabling, the listener is removed before it is added, so repeated calls leave exactly
     * one registration per label.
     */
    protected void setEnable(boolean pIsEnable) {

        mRootPanel.setEnabled(pIsEnable);

        if (pIsEnable) {
            mAddSectionIcon.removeMouseListener(mMouseClickListener);
            mAddSectionLabel.removeMouseListener(mMouseClickListener);
            mAddSectionIcon.addMouseListener(mMouseClickListener);
            mAddSectionLabel.addMouseListener(mMouseClickListener);

        } else {
            mAddSectionIcon.removeMouseListener(mMouseClickListener);
            mAddSectionLabel.removeMouseListener(mMouseClickListener);
        }
    }

    /**
     * True only when the sections tree root is a TreeNode with more than one child; a root with
     * two children gives true, while one child or a non-TreeNode root gives false.
     */
    private boolean isMultiPublication() {

        DefaultTreeModel sectionsTree = ContentStudio.getInstance().getMetadata().getSectionsTree();
        Object root = sectionsTree.getRoot();

        if (root instanceof TreeNode) {
            TreeNode rootNode = (TreeNode) root;

            return (rootNode.getChildCount() > 1);
        }

        return false;
    }

    private class SuggestionCallback implements SuggestionUI.Callback<Entry> {

        /**
         * Text of the most recent search, used to drop results that arrive for older text.
         */
        private String mLastSearchText;

        /**
         * Search sections matching given text.
         */
        @Override
        public void searchFor(final String pText) {
            mLastSearchText = pText;

            // Blank text clears the popup and leaves recent mode without starting a task.
            if (StringUtils.isBlank(pText)) {
                mSuggestionUI.results(null);
                mIsRecentUsedSectionPopup = false;
                return;
            }

            StudioTask<List<Entry>, Void> task;

            // A non-blank template selects a suggestion lookup; otherwise the entries loaded in
            // initState are filtered.
            if (StringUtils.isNotBlank(mTemplate)) {
                task = new GetSuggestionEntryTask(pText, mTemplate);

            } else {
                task = new FilterEntriesTask(pText, mEntries);
            }

            task.addTaskListener(new TaskListener.Adapter<List<Entry>, Void>() {
                @Override
                public void succeeded(TaskEvent<List<Entry>> pEvent) {
                    super.succeeded(pEvent);

                    // Typing "sp" then "spo" sets this field to "spo", so a late result for "sp"
                    // is ignored; the flag is still reset either way.
                    if (pText.equals(mLastSearchText)) {
                        List<Entry> entries = new ArrayList<Entry>(pEvent.getValue());

                        sortByTopLink(entries);

                        mSuggestionUI.results(entries);
                    }

                    mIsRecentUsedSectionPopup = false;
                }
            });
            task.execute(mTaskService);
        }

        @Override
        public void elementSelected(Entry pEntry) {

            // The owner is notified before focus moves on, so the field reverts to the label only
            // after sectionSelected returns.
            mCallback.sectionSelected(pEntry);

            if (mSearchTextField.hasFocus()) {
                mSearchTextField.transferFocus();
            }
        }
    }

    /**
     * Implemented by the owner to receive the section entry chosen from the suggestions.
     */
    public interface Callback {

        void sectionSelected(Entry pEntry);
    }
}
