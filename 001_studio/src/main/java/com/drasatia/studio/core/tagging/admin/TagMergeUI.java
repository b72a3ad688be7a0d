package com.drasatia.studio.core.tagging.admin;

import com.drasatia.abdera.AbderaUtils;
import com.drasatia.abdera.vdf.Field;
import com.drasatia.abdera.vdf.Payload;
import com.drasatia.abdera.vdf.VDFExtensionFactory;
import com.drasatia.abdera.vdf.VList;
import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceAdapter;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.editors.collection.SuggestionUI;
import com.drasatia.swing.ArrayListComboBoxModel;
import com.drasatia.swing.ArrayListListModel;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.PanelList;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.TextFieldAndListCombiner;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.dialog.StandardDialogConfiguration;
import com.drasatia.swing.dialog.StandardDialogs;
import com.drasatia.swing.layout.VerticalLayout;
import com.jgoodies.forms.builder.ButtonBarBuilder2;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import neo.util.NameThreadFactory;

import org.apache.abdera.model.Entry;
import org.apache.abdera.model.ExtensibleElement;
import org.apache.abdera.model.Feed;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * The UI for merging tags.
 *
 */
public final class TagMergeUI implements UIInitSequence, Disposable {

    /**
     * The maximum height difference between the preferred and the visible size
     * of the tag list for which the dialog is still resized when a tag is added
     * or removed.
     */
    private static final int MIN_HEIGHT_DIFF = 2;

    /**
     * The maximum number of visible rows. This is used to stop resizing the
     * tag list after a number of tags are added so we don't make the dialog
     * unnecessarily big.
     */
    private static final int MAX_VISIBLE_ROWS = 10;

    /** The content types accepted when reading elements. */
    private static final List<String> CONTENT_TYPES = Collections
            .singletonList("application/atom+xml");

    /** The resource map to use to localize the UI. */
    private final ResourceMap mResourceMap = Application.getInstance()
                                                        .getContext()
                                                        .getResourceMap();

    /** The context of the tag admin dialog. */
    private final TagAdminDialogContext mContext;

    /** The parent window. */
    private final Window mParentWindow;

    /** Used to fetch tag suggestions from the remote service. */
    private final ScheduledExecutorService mExecutor;

    /** The list of selected tags to merge. */
    private ArrayListListModel<TagEntry> mTagListModel;

    /** Used to keep track of what target tags there are. */
    private ArrayListComboBoxModel<TagEntry> mTargetComboBoxModel;

    /** The parent URI used when searching for tags. */
    private URI mParentURI;

    /** The search template for searching tags. */
    private String mSearchTemplate;

    /** The action which tells the UI to proceed with merge. */
    private Action mOkAction;

    /** The action which tells the UI to stop merging. */
    private Action mCancelAction;

    /** The owning dialog. */
    private JDialog mDialog;

    /** The root pane. */
    private JPanel mRootPanel;

    /** The label for the list of selected tags to be merged. */
    private JLabel mTagListLabel;

    /** The list of tags, which will grow vertically based on the tag count. */
    private PanelList<TagEntry> mTagList;

    /**
     * Enables a user to search for tags and add them to the list of tags that
     * is to be merged.
     */
    private SuggestionUI<Entry> mTagSearchUI;

    /** The label of the target tag combo box. */
    private JLabel mTargetLabel;

    /** The target tag combo box. */
    private JComboBox<TagEntry> mTargetComboBox;

    /** The 'ok' button, enabled when the requisites are met. */
    private JButton mOkButton;

    /** The cancel button. */
    private JButton mCancelButton;

    /**
     * Creates a new tag merge UI.
     *
     * @param pContext the dialog context of the tag admin.
     * @param pParentWindow the parent window of the UI.
     */
    public TagMergeUI(TagAdminDialogContext pContext,
                      Window pParentWindow) {
        super();

        Validate.notNull(pContext, "Context may not be null");
        Validate.notNull(pParentWindow, "Parent window may not be null");

        mContext = pContext;
        mParentWindow = pParentWindow;
        // Search requests run on this pool through the SuggestionUI. dispose() shuts it down, so
        // an instance cannot search again after being disposed.
        mExecutor = Executors.newScheduledThreadPool(4,
                                                     new NameThreadFactory(this.getClass(),
                                                                           "TagSearchUI"));

        // The fields above must be assigned first, because initComponents passes mExecutor to the
        // search UI and the window listener calls mContext.
        SwingHelper.initialize(this);
    }

    /** @see UIInitSequence#initModels() */
    public void initModels() {
        mTagListModel = new ArrayListListModel<TagEntry>();
        mTargetComboBoxModel = new ArrayListComboBoxModel<TagEntry>();
    }

    /** @see UIInitSequence#initCommands() */
    public void initCommands() {
        mOkAction = new OkAction();
        mCancelAction = new CancelAction();
    }

    /** @see UIInitSequence#initComponents() */
    public void initComponents() {
        ComponentFactory componentFactory = ComponentFactory.getInstance();

        /*
         * Create the dialog which will contain everything else.
         */
        mDialog = new JDialog(mParentWindow,
                              mResourceMap.getString("com.drasatia.studio.core.tagging.admin.TagMergeUI.title"),
                              JDialog.DEFAULT_MODALITY_TYPE);
        // The dialog is hidden rather than disposed on close so the same instance can be shown
        // again by later show() calls. It is disposed only in dispose().
        mDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        mDialog.setName("com.drasatia.studio.core.tagging.admin.TagMergeUI.dialog");

        /*
         * Create the root component of this UI.
         */
        mRootPanel = new JPanel();

        /*
         * Create the list of tags that are to be merged.
         */
        mTagList = new PanelList<TagEntry>(new PanelList.ComponentFactory<TagEntry>() {

            public JComponent createComponent(final TagEntry pTag) {
                /*
                 * Create the label which displays the tag.
                 */
                JLabel label = new JLabel(pTag.getTitle(),
                                          TagListCellRenderer.NO_CHILD_ICON,
                                          SwingConstants.LEFT);

                /*
                 * Create the button which removes the tag from the list.
                 */
                JButton button = ComponentFactory.getInstance()
                                                 .createButton(new RemoveTagAction(pTag));
                // Drawn as a flat icon-only control with no border or background. It is kept out
                // of the focus cycle so tabbing does not stop at every remove button.
                button.setContentAreaFilled(false);
                button.setBorder(BorderFactory.createEmptyBorder());
                button.setOpaque(false);
                button.setFocusable(false);

                /*
                 * Add those components into a single panel which will be part
                 * of the panel list.
                 */
                JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT,
                                                         5,
                                                         5));
                panel.add(label);
                panel.add(button);

                return panel;
            }

        }, mTagListModel);
        mTagListLabel = componentFactory.createLabelFor(mTagList,
                                                        mResourceMap.getString("com.drasatia.studio.core.tagging.admin.TagMergeUI.tagListLabel.text"));

        /*
         * Create the search UI which will be used to search for, and add tags
         * that are to be merged.
         */
        mTagSearchUI = new SuggestionUI<Entry>(new TagSearchUICallback(),
                                               mExecutor,
                                               new TextFieldAndListCombiner.ToString<Entry>() {

                                                   public String
                                                           valueOf(final Entry pEntry) {
                                                       // The suggestion list shows each entry by its
                                                       // plain-text title.
                                                       return AbderaUtils.getPlainTextTitle(pEntry);
                                                   }
                                               },
                                               true,
                                               null);

        /*
         * Create the combo box which will let the user choose which tag to put
         * the merged tags into.
         */
        mTargetComboBox = new JComboBox<TagEntry>(mTargetComboBoxModel);
        mTargetComboBox.setRenderer(new TagCellRenderer());
        mTargetLabel = componentFactory.createLabelFor(mTargetComboBox,
                                                       mResourceMap.getString("com.drasatia.studio.core.tagging.admin.TagMergeUI.targetLabel.text"));

        /*
         * Create the buttons at the end of the UI.
         */
        mOkButton = componentFactory.createButton(mOkAction);
        mCancelButton = componentFactory.createButton(mCancelAction);
    }

    /** @see UIInitSequence#initListeners() */
    public void initListeners() {
        /*
         * Keep track of when tags are added and removed so we can control when
         * the 'ok' action is available.
         */
        mTagListModel.addListDataListener(new ListDataListener() {

            public void intervalAdded(ListDataEvent pEvent) {
                // Every add, remove or bulk change re-checks the OK conditions, so the action
                // cannot stay enabled after the list drops below two tags.
                updateOkActionState();
            }

            public void intervalRemoved(ListDataEvent pEvent) {
                updateOkActionState();
            }

            public void contentsChanged(ListDataEvent e) {
                updateOkActionState();
            }
        });
        mTargetComboBoxModel.addListDataListener(new ListDataListener() {

            public void intervalAdded(ListDataEvent pEvent) {
                // A change to the target model can leave no selected item, for example when the
                // selected tag is removed. This picks a replacement.
                fixTargetComboBoxSelection();
            }

            public void intervalRemoved(ListDataEvent pEvent) {
                fixTargetComboBoxSelection();
            }

            public void contentsChanged(ListDataEvent e) {
                fixTargetComboBoxSelection();
            }
        });

        /*
         * Tie the ok action state to when the user selects a tag to put the
         * merge tags into.
         */
        mTargetComboBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent pEvent) {
                updateOkActionState();
            }
        });

        /*
         * If the user clicks the X on the dialog (close button), then it is the
         * same as clicking the cancel button.
         */
        mDialog.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent pEvent) {
                // Hiding on close is left to HIDE_ON_CLOSE, so this only has to tell the context,
                // matching what CancelAction does.
                mContext.cancelMerge();
            }
        });
    }

    /** @see UIInitSequence#initLayout() */
    public void initLayout() {
        CellConstraints cellConstraints = new CellConstraints();

        /*
         * Make sure the various labels have some space between them and the
         * rest of the components.
         */
        mTagListLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        mTargetLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));

        /*
         * Make the tag list look a certain way.
         */
        mTagList.setLayout(new VerticalLayout());

        // Row 2 (the tag list) is the only growing row and column 4 the growing column. Any height
        // added to or taken from the dialog therefore goes to the tag list, which is what
        // resizeToFitTagList relies on.
        mRootPanel.setLayout(new FormLayout("10dlu, l:p, 2dlu, l:p:g, 10dlu",
                                            "7dlu, t:d:g, 3dlu, t:p, 7dlu, t:p, 7dlu, p, 7dlu"));
        mRootPanel.add(mTagListLabel,
                       cellConstraints.xy(2, 2));
        mRootPanel.add(SwingHelper.scroll(mTagList),
                       cellConstraints.xy(4, 2, "f, f"));
        mRootPanel.add(mTagSearchUI.getRootComponent(),
                       cellConstraints.xy(4, 4));
        mRootPanel.add(mTargetLabel,
                       cellConstraints.xy(2, 6));
        mRootPanel.add(mTargetComboBox,
                       cellConstraints.xy(4, 6));

        final ButtonBarBuilder2 builder = new ButtonBarBuilder2();
        builder.addGlue();
        builder.addButton(mOkButton,
                          mCancelButton);
        mRootPanel.add(builder.getPanel(),
                       cellConstraints.xyw(2, 8, 3));

        /*
         * Finally, complete the layout of the dialog.
         */
        mDialog.setLayout(new BorderLayout());
        mDialog.add(mRootPanel,
                    BorderLayout.CENTER);

        /*
         * The OK button is the default button of the dialog.
         */
        mDialog.getRootPane().setDefaultButton(mOkButton);
    }

    /** @see UIInitSequence#initState() */
    public void initState() {
    }

    /**
     * Get the component that will be the contents of the practical dialog which
     * will host the tag merge UI. The contents could be added to a dialog, or
     * any other container that makes sense in the given context.
     *
     * @return the component which is the full tag merge UI.
     */
    public JComponent getRootComponent() {
        return mRootPanel;
    }

    /** @see Disposable#dispose() */
    public void dispose() {
        // Hides and releases the dialog, then interrupts running searches, then lets the search UI
        // release its own resources. After this the instance is not reusable.
        mDialog.dispose();
        mExecutor.shutdownNow();
        mTagSearchUI.dispose();
    }

    /**
     * Fixes the selection in the target combo box when tags are added or
     * removed (or set). If there currently is no selection, the first element
     * in the model will be chosen. This updates the selection of the
     * {@link #mTargetComboBox}.
     */
    private void fixTargetComboBoxSelection() {
        /*
         * If there is no selected item, we need to choose one.
         */
        if (mTargetComboBox.getSelectedIndex() == -1) {
            // Only acts when nothing is selected, so a target the user chose is kept while other
            // tags are added or removed. With an empty model the selection is set to null.
            // Otherwise it falls back to the first tag: removing a selected tag "b" from [a, b, c]
            // selects "a".
            mTargetComboBox.setSelectedItem(mTargetComboBoxModel.isEmpty()
                    ? null
                    : mTargetComboBoxModel.get(0));
        }
    }

    /** Updates the state of the ok button, and its corresponding action. */
    private void updateOkActionState() {
        /*
         * Since there must be at least two tags to merge, then the state of the
         * OK action must reflect that count.
         */
        boolean enabled = (mTagListModel.size() >= 2)
                && (mTargetComboBox.getSelectedIndex() != -1);

        // Enabled only with at least two tags in the list and a target selected. For example, a
        // list of [a] with target a stays disabled.
        mOkAction.setEnabled(enabled);
    }

    /**
     * Sets the list of tags that is to be merged, and also populates the target
     * tag combo box with the same set of tags.
     *
     * @param pTags the list of tags that should go into this tag merge UI.
     */
    private void setTags(List<TagEntry> pTags) {
        Validate.notEmpty(pTags,
                          "Tags may not be empty");

        // Both models are cleared before either is filled. The combo box listener then sees an
        // empty, unselected model and selects the first added tag, so the target defaults to
        // pTags.get(0).
        mTagListModel.clear();
        mTargetComboBoxModel.clear();

        mTagListModel.addAll(pTags);
        mTargetComboBoxModel.addAll(pTags);
    }

    /**
     * Add a tag to this UI.
     *
     * @param pTag the tag to add.
     */
    private void addTag(final TagEntry pTag) {
        Validate.notNull(pTag,
                         "Tag may not be null");

        /*
         * If we got a tag that already exists, don't add it.
         */
        for (TagEntry tag : mTagListModel) {
            // Duplicates are detected by id, not by equals. Each search selection wraps the entry
            // in a new AbderaTagEntry, so an identity or equals check could admit the same tag
            // twice.
            if (pTag.getId().equals(tag.getId())) {
                return;
            }
        }

        /*
         * Should we resize the dialog when the tag is added?
         */
        final boolean shouldResize = shouldResize(true);

        // shouldResize is computed before this add, because it must measure whether the list was
        // fully visible before the new row appeared.
        mTagListModel.add(pTag);
        mTargetComboBoxModel.add(pTag);

        /*
         * Either resize the dialog to fit the tag list, or scroll the new tag
         * into view.
         */
        SwingUtilities.invokeLater(new Runnable() {

            // Runs later on the event thread so the height is measured after the model change has
            // been handled. If the dialog is not resized, the new row may lie below the visible
            // area, hence the scroll.
            public void run() {
                if (shouldResize) {
                    resizeToFitTagList();
                }
                else {
                    scrollToBottom();
                }
            }
        });
    }

    /**
     * Removes a tag from this UI.
     *
     * @param pTag the tag to remove.
     */
    private void removeTag(final TagEntry pTag) {
        Validate.notNull(pTag,
                         "Tag may not be null");

        // Unlike addTag, removal matches with contains (equals) on the exact entry held by the
        // RemoveTagAction.
        if (!mTagListModel.contains(pTag)) {
            return;
        }

        /*
         * Should we resize the dialog when the tag is removed?
         */
        final boolean shouldResize = shouldResize(false);

        // The tag leaves both models, so a removed tag can never remain selectable as the target.
        mTagListModel.remove(pTag);
        mTargetComboBoxModel.remove(pTag);

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // After a removal there is no scroll step; the list only shrinks the dialog when
                // it had been fitting exactly.
                if (shouldResize) {
                    resizeToFitTagList();
                }
            }
        });
    }

    /**
     * Show this UI with the specified list of tags.
     *
     * @param pTags the list of tags that should go into this tag merge UI.
     */
    public void show(List<TagEntry> pTags) {
        Validate.notEmpty(pTags,
                          "Tags may not be empty");
        setTags(pTags);

        /*
         * Reset the search parts in case the context, and therefore parent URI,
         * has changed.
         */
        mParentURI = pTags.get(0).getParentURI();
        // All later searches resolve against the parent URI of the first tag. The template is
        // cleared so it is looked up again for that URI on the next search rather than reused from
        // a previous show().
        mSearchTemplate = null;
        mTagSearchUI.clear();

        /*
         * Show the dialog.
         */
        mDialog.pack();
        // The dialog is modal, so setVisible(true) blocks until the dialog is hidden by OK
        // success, cancel or close.
        mDialog.setLocationRelativeTo(mParentWindow);
        mDialog.setVisible(true);
    }

    /**
     * Get the difference between the preferred size and the actual size of the
     * {@link #mTagList} component.
     *
     * @return the difference between the preferred size and the actual size of
     *         the {@link #mTagList} component.
     */
    private int getHeightDiff() {
        return mTagList.getPreferredSize().height
                - mTagList.getVisibleRect().height;
    }

    /**
     * Figure out if the this UI should be resized based on a change in the tag
     * list model of the given type.
     *
     * @param pAdd whether it is an add change (which has a +1 effect on the
     *            count).
     * @return whether the tag list should be resized.
     */
    private boolean shouldResize(boolean pAdd) {
        // The resize only follows the list when the list is currently shown at (almost) its full
        // height: within 2 pixels either way. Once a scroll bar is needed, the dialog keeps its
        // size.
        boolean shouldResize = Math.abs(getHeightDiff()) <= MIN_HEIGHT_DIFF;

        /*
         * Figure out the size of the tag list model now.
         */
        int size = mTagListModel.size();
        // The model has not been changed yet, so the size the list will have afterwards is
        // predicted here. An add counts +1 and a remove counts -1.
        if (pAdd) {
            size++;
        }
        else {
            size--;
        }

        // No resize when the change empties the list (size 0) or takes it past 10 rows. For
        // example, adding an 11th tag leaves the dialog as it is and the list scrolls instead.
        return shouldResize && (size > 0) && (size <= MAX_VISIBLE_ROWS);
    }

    /**
     * Size down or up the dialog when the difference between the tag list size
     * and the visible size makes it necessary.
     */
    private void resizeToFitTagList() {
        /*
         * If we have added more rows than we support visually, we get out.
         */
        if (mTagListModel.size() > MAX_VISIBLE_ROWS) {
            // Rechecked here because the model may have grown between scheduling and running this.
            return;
        }

        // A positive diff means the list wants more height than it shows, and a negative diff
        // means it has spare height. For example, preferred 150 and visible 120 gives +30 and
        // grows the dialog by 30 pixels. Preferred 90 and visible 120 gives -30 and shrinks it.
        int diff = getHeightDiff();

        /*
         * If it is a 0 diff, it is a no-op, so we just ignore.
         */
        if (diff == 0) {
            return;
        }

        /*
         * Alter the size of the dialog by the amount that is needed to
         * accommodate the new size of the tag list.
         */
        Dimension dimension = mDialog.getSize();
        dimension.height += diff;
        mDialog.setSize(dimension);
    }

    /**
     * Scrolls the list of tags so that the last one is visible.
     */
    private void scrollToBottom() {
        int componentCount = mTagList.getComponentCount();
        // An empty panel list has no last row to scroll to.
        if (componentCount <= 0) {
            return;
        }

        Component component = mTagList.getComponent(componentCount - 1);
        SwingHelper.requestVisible(component,
                                   false);
    }

    /**
     * Used to render the tags in the tag combo box.
     */
    private static class TagCellRenderer
            extends DefaultListCellRenderer {

        /** @see DefaultListCellRenderer#getListCellRendererComponent(JList, Object, int, boolean, boolean) */
        @Override
        public Component
                getListCellRendererComponent(JList pList,
                                             Object pValue,
                                             int pIndex,
                                             boolean pSelected,
                                             boolean pCellHasFocus) {
            TagEntry tag = (TagEntry) pValue;

            // The title string, not the TagEntry, is passed on so the default renderer shows the
            // tag text. A null value gives an empty row.
            Component renderer = super.getListCellRendererComponent(pList,
                                                                    tag == null
                                                                            ? null
                                                                            : tag.getTitle(),
                                                                    pIndex,
                                                                    pSelected,
                                                                    pCellHasFocus);

            if (tag != null) {
                // Set after the super call because DefaultListCellRenderer clears the icon for any
                // value that is not itself an Icon. Rows without a tag get no icon.
                setIcon(TagListCellRenderer.NO_CHILD_ICON);
            }

            return renderer;
        }
    }

    /**
     * This action removes a tag from the UI.
     */
    private class RemoveTagAction
            extends StudioAction {

        /** The tag to remove. */
        private final TagEntry mTag;

        /**
         * Creates a new tag removal action.
         */
        public RemoveTagAction(TagEntry pTag) {
            super("com.drasatia.studio.core.tagging.admin.TagMergeUI.RemoveTagAction");

            Validate.notNull(pTag,
                             "Tag may not be null");

            mTag = pTag;
        }

        /** @see StudioAction#actionPerformed(ActionEvent) */
        public void actionPerformed(ActionEvent pEvent) {
            removeTag(mTag);
        }
    }

    /**
     * The callback which interacts with the {@link SuggestionUI} that enables
     * the user to search for, and add tags to merge.
     */
    private class TagSearchUICallback
            implements SuggestionUI.Callback<Entry> {

        /** The text that was last used in the search. */
        private String mLastSearchText;

        /** @see SuggestionUI.Callback#searchFor(String) */
        public void searchFor(final String pText) {
            // Recorded before the blank check, so a blank search also invalidates results from any
            // earlier search still running.
            mLastSearchText = pText;

            /*
             * If the search text is blank, we don't need to do anything.
             */
            if (StringUtils.isBlank(pText)) {
                // Clearing the field empties the suggestions without any remote call.
                mTagSearchUI.results(Collections.<Entry> emptyList());
                return;
            }

            new TagSearchTask(pText) {

                /** @see TagSearchTask#succeeded(List) */
                @Override
                protected void succeeded(List<Entry> pResult) {
                    super.succeeded(pResult);

                    /*
                     * To avoid a potentially weird case where an earlier
                     * (long-running) search finishes last, and overrides the
                     * results from a later (shorter, and faster) search, we
                     * have to confirm that the text we fetch results for, is
                     * the same we use in the successful case.
                     */
                    if (pText.equals(mLastSearchText)) {
                        // Only results for the most recent search text are shown. For example, if
                        // "ab" finishes after "abc" has been typed, the "ab" results are dropped.
                        mTagSearchUI.results(pResult);
                    }
                }
            }.execute(mContext.getTaskService());
        }

        /** @see SuggestionUI.Callback#elementSelected(Object) */
        public void elementSelected(final Entry pEntry) {
            // A null selection is ignored and the search text is left as it is.
            if (pEntry != null) {
                /*
                 * Add the tag to this mutable list of tags that is a part of
                 * this UI.
                 */
                addTag(new AbderaTagEntry(pEntry));

                /*
                 * Clear the text that was put in the tag search UI.
                 */
                mTagSearchUI.clear();
            }
        }
    }

    /**
     * The task which executes the tag search against the remote system.
     */
    private class TagSearchTask
            extends StudioTask<List<Entry>, Void> {

        /** The text to search for tags with. */
        private final String mText;

        /**
         * Creates a new tag search task.
         *
         * @param pText the text to search for.
         */
        public TagSearchTask(String pText) {
            super("com.drasatia.studio.core.tagging.admin.TagMergeUI.TagSearchTask",
                  false);
            mText = pText;
        }

        /** @see StudioTask#doInBackground() */
        @Override
        protected List<Entry> doInBackground() throws Exception {
            /*
             * Figure out where to search now if needed.
             */
            if (mSearchTemplate == null) {
                // The template is fetched from the parent resource only on the first search after
                // show(). That first search costs two remote reads and later ones cost one.
                mSearchTemplate = findSearchTemplate(mParentURI);
            }

            /*
             * Build the the search URI based on both the parent URI, search
             * template and the text to search for.
             */
            URI searchURI = getSearchURI(mSearchTemplate,
                                         mText);

            /*
             * Fetch the atom feed which contains the matching tags.
             */
            Feed feed = (Feed) getElement(searchURI);

            /*
             * Suck out and return the feed entries.
             */
            return feed.getEntries();
        }

        /**
         * Calculate the search URI based on the search template, the text to
         * search for and the parent URI.
         *
         * @param pSearchTemplate the template to use for the search.
         * @param pSearchText the text to search for.
         * @return the search URI.
         * @throws Exception if something goes wrong.
         */
        private URI getSearchURI(String pSearchTemplate,
                                 String pSearchText) throws Exception {

            /*
             * First URL encode the search text.
             */
            String searchText = URLEncoder.encode(pSearchText,
                                                  "UTF-8");

            /*
             * Replace the '+' used for whitespace by the URL encoder with the
             * %20 used in URLs.
             */
            searchText = searchText.replaceAll("\\+",
                                               "%20");

            /*
             * Now apply the search text to the template, which will make it into
             * a full URI which we may use to perform the real search.
             */
            String searchURI = pSearchTemplate.replaceAll("\\{searchTerms\\??\\}",
                                                          searchText);

            /*
             * Now just clear out all unused replaceables (those ones with
             * curly-brackets).
             */
            searchURI = searchURI.replaceAll("\\{[^\\}]*\\}",
                                             "");

            // Builds the search URI in steps. The text is URL-encoded as UTF-8, and the '+' the
            // encoder uses for spaces becomes %20; a literal '+' is already %2B, so only spaces
            // are affected. Encoded text never holds '$' or '\', so replaceAll does not treat it
            // as a group reference. Next, {searchTerms} and {searchTerms?} are filled in, and any
            // other {...} placeholder is removed. Finally a relative result is resolved against
            // the parent URI, while an absolute one is used as it is. For example,
            // "tags?q={searchTerms}&start={startIndex?}" with "a b" gives "tags?q=a%20b&start=".
            return mParentURI.resolve(searchURI);
        }

        /**
         * Find the search template to use for searching through the parent URI
         * of this UI.
         *
         * @param pParentURI the parent URI.
         * @return the search URI template.
         * @throws Exception if it was not possible to find the search template.
         */
        private String findSearchTemplate(URI pParentURI) throws Exception {
            ExtensibleElement element = getElement(pParentURI);
            return EntryUtils.getSearchTemplate(element);
        }

        /**
         * Get the element that is located at the given URI.
         *
         * @param pURI the URI of the element to fetch.
         * @return the fetched element.
         * @throws IOException if fetching the element fails for some reason.
         */
        private ExtensibleElement getElement(URI pURI) throws IOException {
            ResourceHandle resourceHandle = new ResourceHandle(pURI);
            Resource resource = mContext.getClient().read(resourceHandle,
                                                          CONTENT_TYPES);
            // Only Atom content is requested. The caller casts the result to Feed for searches.
            return (ExtensibleElement) resource.getData();
        }
    }

    /**
     * The action which invokes the merge operation.
     */
    private class OkAction
            extends StudioAction {

        /**
         * Creates a new OK action.
         */
        public OkAction() {
            super("com.drasatia.studio.core.tagging.admin.TagMergeUI.OkAction");
        }

        /** @see StudioAction#actionPerformed(ActionEvent) */
        public void actionPerformed(ActionEvent pEvent) {
            /*
             * Create a defensive copy so it does not matter what the user does
             * with the source list model.
             */
            new MergeTagsTask(new ArrayList<TagEntry>(mTagListModel),
                              (TagEntry) mTargetComboBox.getSelectedItem()).execute(mContext.getTaskService());
        }
    }

    /**
     * The task which merges tags in the remote system.
     */
    private class MergeTagsTask
            extends StudioTask<TagEntry, Void> {

        /** The tag used as target for the merge. */
        private final TagEntry mTarget;

        /** The tags that are to be merged. */
        private final List<TagEntry> mTags;

        /**
         * Creates a new merge tag task.
         *
         * @param pTags the list of tags to merge.
         * @param pTarget the tag that will host all merged tags.
         */
        public MergeTagsTask(List<TagEntry> pTags,
                             TagEntry pTarget) {
            super("com.drasatia.studio.core.tagging.admin.TagMergeUI.MergeTagsTask",
                  false);

            mTags = pTags;
            mTarget = pTarget;
        }

        /** @see StudioTask#doInBackground() */
        @Override
        protected TagEntry doInBackground() throws Exception {
            /*
             * The VDF payload.
             */
            Payload payload = VDFExtensionFactory.newPayload();

            /*
             * The merge field which contains the list of tags to merge.
             */
            payload.add(createMergeField());

            /*
             * The other part of the merge payload is the 'with' field, which
             * needs to refer to the target tag. This tells the service where to
             * put the merged tags.
             */
            payload.add(createField("with",
                                    mTarget));

            /*
             * Now create the resource that is to be sent to the remote system.
             */
            Resource adapter = new ResourceAdapter(new ResourceHandle(mTarget.getMergeURI()),
                                                   payload.toString());

            /*
             * The headers that defines the resource.
             */
            Map<String, String> headers = new HashMap<String, String>();
            // The body is a VDF payload document, so it is sent with that media type rather than
            // Atom.
            headers.put("content-type",
                        "application/vnd.vizrt.payload+xml");

            /*
             * Finally, make the merge call.
             */
            mContext.getClient().create(adapter,
                                        headers);

            // The target is returned unchanged; the response of the create call is not read.
            return mTarget;
        }

        /**
         * Create the 'merge' field. This is the place where we actually define
         * the entries that we want to be merged.
         *
         * @return the merge field.
         */
        protected Field createMergeField() {
            /*
             * The field where this goes into.
             */
            Field merge = VDFExtensionFactory.newField("field");
            merge.setAttributeValue("name",
                                    "merge");

            /*
             * The list of tags that are to be merged.
             */
            VList list = VDFExtensionFactory.newList();

            for (TagEntry entry : mTags) {
                // The target is compared by id and left out of the 'merge' list, because it is
                // sent separately as the 'with' field. With tags [a, b, c] and target b, the list
                // holds a and c.
                if (entry.getId().equals(mTarget.getId())) {
                    continue;
                }

                // Each tag gets its own payload in the list, containing a single 'tag' field.
                Payload payload = VDFExtensionFactory.newPayload();

                payload.add(createField("tag",
                                        entry));

                list.add(payload);
            }

            /*
             * Finally put the list of tags into the merge field.
             */
            merge.setList(list);

            return merge;
        }

        /**
         * Create a field where the structure conforms to the way the REST API
         * for merge expects it.
         *
         * @param pNameOfField the name of the field.
         * @param pEntry the entry that is to be sourced.
         * @return the field.
         */
        private Field createField(String pNameOfField,
                                  TagEntry pEntry) {
            Field field = VDFExtensionFactory.newField("field");
            field.setAttributeValue("name",
                                    pNameOfField);

            // Tags are referred to by their self URI through an origin element, not by title or
            // id.
            field.addExtension(VDFExtensionFactory.newOrigin(pEntry.getSelfURI()));

            return field;
        }

        /** @see StudioTask#succeeded(Object) */
        @Override
        protected void succeeded(TagEntry pResult) {
            // The dialog is hidden first so the modal show() returns before the context handles
            // the merged target.
            mDialog.setVisible(false);
            mContext.completeMerge(pResult);
        }

        /** @see StudioTask#failed(Throwable) */
        @Override
        protected void failed(Throwable pCause) {
            super.failed(pCause);

            /*
             * Use the actual root cause of the problem that occurred, and not
             * some wrapper-level stuff.
             */
            Throwable rootCause = ExceptionUtils.getRootCause(pCause);
            // getRootCause gives null when the exception has no cause. In that case the exception
            // itself supplies the message.
            if (rootCause == null) {
                rootCause = pCause;
            }

            /*
             * Inform the user about the problem.
             */
            StandardDialogs.showErrorMessageDialog(getRootComponent(),
                                                   new StandardDialogConfiguration(mContext.getResourceMap(),
                                                                                   "com.drasatia.studio.core.tagging.admin.TagMergeUI.MergeTagsTask.failed",
                                                                                   new String[0],
                                                                                   new String[0],
                                                                                   new String[] { rootCause.getLocalizedMessage() }));
        }
    }

    /**
     * The action which cancels the merge operation.
     */
    private class CancelAction
            extends StudioAction {

        /**
         * Creates a new cancel action.
         */
        public CancelAction() {
            super("com.drasatia.studio.core.tagging.admin.TagMergeUI.CancelAction");
        }

        /** @see StudioAction#actionPerformed(ActionEvent) */
        public void actionPerformed(ActionEvent pEvent) {
            mDialog.setVisible(false);
            mContext.cancelMerge();
        }
    }
}
