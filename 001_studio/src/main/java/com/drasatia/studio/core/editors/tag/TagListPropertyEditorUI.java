/*
 * Edits a list of tag relations bound to a TagListPropertyBinding and groups them into one
 * sub-editor per tag scheme. Tags are added in three ways: picking a search result, creating a new
 * tag on the server through CreateNewTagDialog, or asking the semantic analyzer for suggestions.
 * Nothing can be edited until LoadTagSchemeURIsTask fills mTagSchemes, and setComponentState keeps
 * every control disabled until then. The init methods depend on their order: initComponents needs
 * the actions built in initCommands, and initState needs the folding panel built in initLayout.
 * dispose releases the listeners, recorded resources, dialog and executor that the other init
 * methods register or create.
 */
package com.drasatia.studio.core.editors.tag;

import com.drasatia.abdera.AbderaUtils;
import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceAdapter;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.client.webservice.exception.HTTPException;
import com.drasatia.domain.Content;
import com.drasatia.domain.ListPropertyDescriptor;
import com.drasatia.domain.MIMEType;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.TagRelation;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.binding.BindingFactory;
import com.drasatia.studio.core.edit.CompoundEditBuilder;
import com.drasatia.studio.core.edit.ListPropertyEdit;
import com.drasatia.studio.core.editors.collection.SuggestionUI;
import com.drasatia.studio.core.tagging.CreateNewTagDialog;
import com.drasatia.studio.core.tagging.admin.TagListCellRenderer;
import com.drasatia.studio.core.tasks.AbstractContentTask;
import com.drasatia.studio.core.tasks.LoadTagSchemesTask;
import com.drasatia.studio.core.tasks.TagSearchTask;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.studio.semantic.SemanticAnalyzer;
import com.drasatia.studio.semantic.SemanticResponse;
import com.drasatia.studio.semantic.spi.SemanticAnalyzerSpi;
import com.drasatia.swing.ArrayListListModel;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.FoldingPanel;
import com.drasatia.swing.RatingBar;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.TextFieldAndListCombiner;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.binding.Binding;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.binding.CompositeBinding;
import com.drasatia.swing.dialog.StandardDialogConfiguration;
import com.drasatia.swing.dialog.StandardDialogs;
import com.drasatia.swing.layout.VerticalLayout;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.undo.UndoableEdit;

import neo.util.NameThreadFactory;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.abdera.model.Link;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Holds one search row (search field, rating bar, toggle and suggest buttons) above a vertical
 * panel of per-scheme editors. Each added tag goes into the binding's single list model, so the
 * undo manager tracks every change.
 */
public final class TagListPropertyEditorUI implements PropertyEditorUI {

    protected final Logger mLogger = Logger.getLogger(getClass().getName());

    private final ResourceMap mResourceMap = Application.getInstance()
            .getContext().getResourceMap();

    private final TagListPropertyBinding mBinding;

    private final ResourceRecorder mResourceRecorder;

    private final Callback mCallback;

    /**
     * Ids of the schemes the host wants edited. They are compared with TagScheme.getId() when the
     * loaded schemes are filtered.
     */
    private final List<String> mConfiguredTagSchemes;

    /**
     * May be null. When it is, no SuggestTagAction, suggest button or root-binding listener is
     * created.
     */
    private final SemanticAnalyzer mSemanticAnalyzer;

    /**
     * Four named threads, passed to SuggestionUI for its work. They are stopped with shutdownNow
     * in dispose.
     */
    private final ScheduledExecutorService mExecutor;

    /**
     * Keyed by the scheme URI string, which is the same form TagRelation.getScheme() holds after
     * createTagRelation or convertTagSchemes, so addTag can find the editor that animates a new
     * tag.
     */
    private final Map<String, TagSchemePropertyEditorUI> mTagSchemePropertyEditorUIs = new HashMap<String, TagSchemePropertyEditorUI>();

    private JLabel mLockLabel;

    private JPanel mRootPanel;

    private JPanel mButtonPanel;

    private JPanel mTagSearchPanel;

    private FoldingPanel mTagSearchFoldingPanel;

    private JPanel mTagListPanel;

    private Action mToggleTagSearchAction;

    private JToggleButton mToggleTagSearchButton;

    private JLabel mTagSearchLabel;

    private SuggestionUI<Object> mTagSearchUI;

    private RatingBar mRatingBar;

    private Action mSuggestTagAction;

    private JButton mSuggestTagButton;

    /**
     * Set while a SuggestTagsTask runs and cleared in its finished(). It keeps the suggest action
     * disabled so two analyses cannot overlap.
     */
    private boolean mSuggestTagTaskExecuting = false;

    // tag schemes this tag list edits
    private List<TagScheme> mTagSchemes;

    /**
     * Filtered to the schemes that allow creation. It stays null until the schemes load, and both
     * the create-option and the dialog searches read it.
     */
    private Collection<TagScheme> mTagSchemesForCreate;

    /**
     * Latest text passed to the tag search. Responses for any other text are discarded, and the
     * field is restored from this value after a cancelled or failed create.
     */
    private String mLastSearchText;

    private CreateNewTagDialog mDialog;

    private BindingListener<Object> mBindingListener;

    private PropertyChangeListener mBindingReadOnlyListener;

    private FocusAdapter mFocusListener;

    public TagListPropertyEditorUI(TagListPropertyBinding pBinding,
            ResourceRecorder pResourceRecorder, Callback pCallback) {
        // All three collaborators are required. The callback's schemes and analyzer are read once,
        // here, and never refreshed.
        Validate.notNull(pBinding, "Binding may not be null");
        Validate.notNull(pResourceRecorder, "ResourceRecorder may not be null");
        Validate.notNull(pCallback, "Callback may not be null");

        mBinding = pBinding;
        mResourceRecorder = pResourceRecorder;
        mCallback = pCallback;

        mConfiguredTagSchemes = mCallback.getTagSchemes();
        mSemanticAnalyzer = mCallback.getSemanticAnalyzer();

        // The thread factory names the pool after this class so its threads can be told apart in
        // dumps.
        mExecutor = Executors.newScheduledThreadPool(4, new NameThreadFactory(
                getClass(), "TagSearchUI"));

        SwingHelper.initialize(this);
    }

    @Override
    public ListPropertyDescriptor getPropertyDescriptor() {
        return mBinding.getPropertyDescriptor();
    }

    @Override
    public TagListPropertyBinding getBinding() {
        return mBinding;
    }

    public void initModels() {
    }

    /**
     * The suggest action exists only when an analyzer was supplied. Later code tests
     * mSuggestTagAction for null instead of testing the analyzer.
     */
    public void initCommands() {
        mToggleTagSearchAction = new ToggleTagSearchAction();
        if (mSemanticAnalyzer != null) {
            mSuggestTagAction = new SuggestTagAction();
        }
    }

    public void initComponents() {
        ComponentFactory componentFactory = ComponentFactory.getInstance();

        mLockLabel = new JLabel();
        mRootPanel = new JPanel();
        mButtonPanel = new JPanel();
        mTagSearchPanel = new JPanel();
        mTagListPanel = new JPanel();

        mRatingBar = new RatingBar();
        mRatingBar.getRootComponent().setOpaque(false);

        mToggleTagSearchButton = componentFactory
                .createToggleButton(mToggleTagSearchAction);

        // The ToString function sets the text shown for a result. Search entries show their
        // plain-text title, a create option shows the bare tag name, and anything else uses
        // toString, with an empty string for null.
        mTagSearchUI = new SuggestionUI<Object>(new TagSearchUICallback(),
                mExecutor, new TextFieldAndListCombiner.ToString<Object>() {
            @Override
            public String valueOf(Object pValue) {
                if (pValue instanceof Entry) {
                    Entry entry = (Entry) pValue;
                    return AbderaUtils.getPlainTextTitle(entry);
                }
                if (pValue instanceof CreateTagOption) {
                    CreateTagOption option = (CreateTagOption) pValue;
                    return option.getTagName();
                }

                return pValue == null ? "" : pValue.toString();
            }
        }, true, null);

        // Registered with the recorder so disposeAll in dispose also releases the search UI.
        mResourceRecorder.add(mTagSearchUI);

        mTagSearchLabel = componentFactory.createLabelFor(
                mTagSearchUI.getRootComponent(), ""); //$NON-NLS-1$
        mTagSearchLabel.setIcon(TagListCellRenderer.CHILD_ICON);

        if (mSuggestTagAction != null) {
            mSuggestTagButton = componentFactory.createButton(mSuggestTagAction);
        }

        mDialog = new CreateNewTagDialog(new CreateNewTagDialogCallback());
    }

    public void initListeners() {
        // Data changes and read-only changes on the binding both re-run setComponentState, so
        // enablement follows the binding's state and its readOnly property.
        mBindingListener = new BindingListener<Object>() {
            @Override
            public void bindingUpdated(BindingEvent<Object> pEvent) {
                setComponentState();
            }
        };
        mBinding.addBindingListener(mBindingListener);

        mBindingReadOnlyListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent pEvent) {
                // re-use existing method to set panel state
                setComponentState();
            }
        };
        mBinding.addPropertyChangeListener("readOnly", mBindingReadOnlyListener); //$NON-NLS-1$

        // Folds the search row when focus really leaves the search field. Temporary losses are
        // ignored, and so is focus moving into the create-tag dialog, so opening that dialog does
        // not collapse the row behind it.
        mFocusListener = new FocusAdapter() {
            public void focusLost(FocusEvent pEvent) {
                if (!(pEvent.isTemporary() || SwingUtilities.isDescendingFrom(
                        pEvent.getOppositeComponent(), mDialog))) {
                    mTagSearchFoldingPanel.setFolded(true);
                    mToggleTagSearchButton.setSelected(false);
                }
            }
        };
        mTagSearchUI.getRootComponent().addFocusListener(mFocusListener);

        // Only suggest enablement depends on the root binding's validity, so this listener is
        // added only when the suggest action exists.
        if (mSuggestTagAction != null) {
            mCallback.getRootBinding().addBindingListener(
                    new BindingListener<Object>() {
                        public void bindingUpdated(BindingEvent<Object> pEvent) {
                            setComponentState();
                        }
                    });
        }
    }

    public void initLayout() {
        CellConstraints cellConstraints = new CellConstraints();

        FormLayout buttonPanelLayout = new FormLayout(
                "2dlu, f:p, 2dlu, f:p, 2dlu:g", //$NON-NLS-1$
                "2dlu, p, 2dlu"); //$NON-NLS-1$
        if (mSuggestTagButton != null) {
            // Groups columns 2 and 4 so the toggle and suggest buttons share one width. This is
            // done only when the second button exists.
            buttonPanelLayout.setColumnGroups(new int[][] { { 2, 4 } });
        }

        mButtonPanel.setLayout(buttonPanelLayout);
        mButtonPanel.add(mToggleTagSearchButton, cellConstraints.xy(2, 2));
        if (mSuggestTagButton != null) {
            mButtonPanel.add(mSuggestTagButton, cellConstraints.xy(4, 2));
        }

        mTagSearchPanel.setLayout(new FlowLayout(FlowLayout.LEFT, Sizes.DLUX2
                .getPixelSize(mTagSearchPanel), Sizes.DLUY2
                .getPixelSize(mTagSearchPanel)));
        mTagSearchPanel.setBackground(Color.LIGHT_GRAY);
        mTagSearchPanel.add(mTagSearchLabel);
        mTagSearchPanel.add(mTagSearchUI.getRootComponent());
        mTagSearchPanel.add(mRatingBar.getRootComponent());
        mTagSearchFoldingPanel = new FoldingPanel(mTagSearchPanel,
                FoldingPanel.Direction.Down);

        // A light-gray line on the top edge only, plus a small inner border, separates the scheme
        // editors from the search row.
        mTagListPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
                .createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY), Borders.DLU2_BORDER));
        mTagListPanel.setLayout(new VerticalLayout());

        // Three rows: buttons, the folding search row, and the tag list, which takes the extra
        // height.
        mRootPanel.setLayout(new FormLayout("f:p:g", "p, p, f:d:g")); //$NON-NLS-1$ //$NON-NLS-2$
        mRootPanel.add(mButtonPanel, cellConstraints.xy(1, 1));
        mRootPanel.add(mTagSearchFoldingPanel, cellConstraints.xy(1, 2));
        mRootPanel.add(mTagListPanel, cellConstraints.xy(1, 3));
    }

    public void initState() {
        // Starts folded. setComponentState then disables the controls because mTagSchemes is still
        // null.
        mTagSearchFoldingPanel.setFolded(true, false);
        setComponentState();

        // Loads schemes on the "secondary" task service. Its succeeded() enables editing and
        // builds the scheme editors.
        new LoadTagSchemeURIsTask().execute(Application.getInstance()
                .getContext().getTaskService("secondary")); //$NON-NLS-1$
    }

    @Override
    public JComponent getRootComponent() {
        return mRootPanel;
    }

    @Override
    public void dispose() {
        // Undoes what initListeners registered on the binding and the search field, then releases
        // child resources and stops the search threads.
        mBinding.removeBindingListener(mBindingListener);
        mBinding.removePropertyChangeListener(mBindingReadOnlyListener);
        mTagSearchUI.getRootComponent().removeFocusListener(mFocusListener);
        mResourceRecorder.disposeAll();
        mDialog.dispose();
        mExecutor.shutdownNow();
    }

    public JLabel getLockLabel() {
        return mLockLabel;
    }

    private void setComponentState() {
        // Editing needs all three: schemes loaded, binding bound, and binding not read-only. If
        // any fails, the search row is folded and the toggle is unselected so a hidden open state
        // cannot remain.
        boolean enabled = mTagSchemes != null
                && mBinding.getState() != BindingState.UNBOUND
                && !mBinding.isReadOnly();
        mToggleTagSearchAction.setEnabled(enabled);
        if (!enabled && !mTagSearchFoldingPanel.isFolded()) {
            mTagSearchFoldingPanel.setFolded(true, false);
            mToggleTagSearchButton.setSelected(false);
        }
        mTagSearchUI.getRootComponent().setEnabled(enabled);

        if (mSuggestTagAction != null) {
            // Suggest also waits for any running analysis to finish and needs the whole root
            // binding to be valid, since its values are written into the content sent to the
            // analyzer.
            mSuggestTagAction.setEnabled(enabled && !mSuggestTagTaskExecuting
                    && mCallback.getRootBinding().getState().isValid());
        }
    }

    private TagRelation createTagRelation(Entry pEntry) {
        // Takes the term from the entry id by dropping a leading "tag:" and keeping what follows
        // the next colon. For example, "tag:x:y" becomes "x:y" and then "y".
        String tagId = pEntry.getId().toString();
        String tagTerm = StringUtils.substringAfter(StringUtils.removeStart(
                tagId, "tag:"), ":"); //$NON-NLS-1$ //$NON-NLS-2$
        // if available use tag-structure, if not choose first available
        Link tagStructureLink = pEntry
                .getLink("http://www.vizrt.com/types/relation/top"); //$NON-NLS-1$
        // Uses the href of the entry's relation link as the scheme. Without that link it falls
        // back to the first loaded scheme's URI, so mTagSchemes must be loaded and non-empty.
        String tagScheme = tagStructureLink != null ? tagStructureLink.getHref()
                .toString() : mTagSchemes.get(0).getURI().toString();
        String tagTitle = AbderaUtils.getPlainTextTitle(pEntry);
        return new TagRelation(tagTerm, tagScheme, tagTitle);
    }

    /**
     * Adds several tags, such as analyzer suggestions, inside one CompoundEditBuilder.build call
     * on the context's undo manager. An empty list does nothing.
     */
    private void addTags(final List<TagRelation> pTags) {
        if (!pTags.isEmpty()) {
            CompoundEditBuilder builder = new CompoundEditBuilder(
                    DefaultUndoManager.getDefaultUndoManager(mBinding
                            .getContext()));
            builder.build(new Runnable() {
                @Override
                public void run() {
                    for (TagRelation tag : pTags) {
                        addTag(tag);
                    }
                }
            });
        }
    }

    private void addTag(TagRelation pNewTag) {
        ArrayListListModel<AbstractPropertyBinding> listModel = mBinding
                .getListModel();
        // Starts at the end of the list. Each existing tag whose rating is less than or equal to
        // the new one lowers index to the first such position, which keeps tags ordered by falling
        // rating. For example, ratings [5,3,1] with a new 3 give index 1, before the existing 3.
        int index = listModel.size();
        int newRating = TagRelevanceUtil
                .convertToInteger(pNewTag.getRelevance());
        for (int i = 0; i < listModel.size(); i++) {
            AbstractPropertyBinding binding = listModel.get(i);
            TagRelation tag = (TagRelation) binding.getValue();
            // A tag with the same term and scheme is already present, so nothing is added and no
            // edit is recorded.
            if (tag.getTerm().equals(pNewTag.getTerm())
                    && tag.getScheme().equals(pNewTag.getScheme())) {
                return;
            }

            int rating = TagRelevanceUtil.convertToInteger(tag.getRelevance());
            if (rating <= newRating) {
                index = Math.min(index, i);
            }
        }

        // Builds an element binding from the list property's element descriptor, bound to the new
        // relation, so it can join the list model.
        AbstractPropertyBinding binding = BindingFactory.createBindingFor(
                mBinding.getContentDescriptor(), mBinding
                        .getPropertyDescriptor().getElementDescriptor(),
                mBinding.getContext());
        binding.bind(pNewTag);

        // Both snapshots are taken before the model changes. Only newValues gets the insert, so
        // the ListPropertyEdit holds the states before and after the change.
        List<AbstractPropertyBinding> oldValues = new ArrayList<AbstractPropertyBinding>(
                mBinding.getListModel());
        List<AbstractPropertyBinding> newValues = new ArrayList<AbstractPropertyBinding>(
                mBinding.getListModel());
        newValues.add(index, binding);
        mBinding.getListModel().add(index, binding);
        UndoableEdit edit = new ListPropertyEdit(mBinding, oldValues, newValues);
        DefaultUndoManager.getDefaultUndoManager(mBinding.getContext())
                .addEdit(edit);

        // Animates the new tag in its scheme editor when one exists. Schemes that had no list
        // model have no editor and are skipped.
        TagSchemePropertyEditorUI propertyEditorUI = mTagSchemePropertyEditorUIs
                .get(pNewTag.getScheme());
        if (propertyEditorUI != null) {
            propertyEditorUI.animateTag(binding);
        }
    }

    private String getRelevance() {
        // Turns the rating bar's level into the string relevance that TagRelation holds. Every
        // selected, created and suggested-then-edited tag takes the bar's current value.
        return TagRelevanceUtil.convertToDouble(mRatingBar.getRateLevel());
    }

    private void createTagSchemePropertyEditorUIs() {
        for (TagScheme tagScheme : mTagSchemes) {
            ArrayListListModel<AbstractPropertyBinding> model = mBinding
                    .getTagSchemeListModel(tagScheme.getURI().toString());
            if (model != null) {
                TagSchemePropertyEditorUI propertyEditorUI = new TagSchemePropertyEditorUI(
                        mBinding, model, tagScheme,
                        mResourceRecorder.createChild());
                // The editor gets a child recorder and is also recorded here, so dispose releases
                // it along with everything else.
                mResourceRecorder.add(propertyEditorUI);
                mTagListPanel.add(propertyEditorUI.getRootComponent());

                mTagSchemePropertyEditorUIs.put(tagScheme.getURI().toString(),
                        propertyEditorUI);
            }
        }
    }

    /**
     * A search-list row offering to create a tag. valueOf returns the tag name, so selecting it
     * fills the field with the name, while toString returns the localized message.
     */
    private class CreateTagOption {
        private final String mTagName;
        private final String mMessage;

        public CreateTagOption(String pTagName, String pMessage) {
            mTagName = pTagName;
            mMessage = pMessage;
        }

        public String getTagName() {
            return mTagName;
        }

        @Override
        public String toString() {
            return mMessage;
        }
    }

    private class LoadTagSchemeURIsTask extends LoadTagSchemesTask {

        public LoadTagSchemeURIsTask() {
            super("com.drasatia.studio.core.editors.tag.TagListPropertyEditorUI.LoadTagSchemeURIsTask"); //$NON-NLS-1$
        }

        @Override
        protected void succeeded(List<TagScheme> pResult) {
            super.succeeded(pResult);

            // Keeps, in the order the server returned them, only the loaded schemes whose ids the
            // host configured. Unknown configured ids simply match nothing.
            mTagSchemes = new ArrayList<TagScheme>(
                    mConfiguredTagSchemes.size());
            for (TagScheme tagScheme : pResult) {
                if (mConfiguredTagSchemes.contains(tagScheme.getId())) {
                    mTagSchemes.add(tagScheme);
                }
            }

            // A Guava filtered view of mTagSchemes holding the schemes that pass PREDICATE_CREATE.
            // Create options and dialog searches use only these.
            mTagSchemesForCreate = Collections2.filter(mTagSchemes,
                    TagScheme.PREDICATE_CREATE);

            // Gives the binding the URI strings of the kept schemes, which it uses to serve
            // getTagSchemeListModel.
            mBinding.setTagSchemes(Lists.transform(mTagSchemes,
                    TagScheme.FUNCTION_URI_STRING));

            createTagSchemePropertyEditorUIs();
            // This is where mTagSchemes first becomes non-null, so the controls are enabled here,
            // subject to the binding's own state.
            setComponentState();
        }

    }

    private class ToggleTagSearchAction extends StudioAction {

        public ToggleTagSearchAction() {
            super("com.drasatia.studio.core.editors.tag.TagListPropertyEditorUI.ToggleTagSearchAction"); //$NON-NLS-1$
        }

        @Override
        public void actionPerformed(ActionEvent pEvent) {
            // The button's new selection state decides the fold, so selected means unfolded.
            boolean selected = mToggleTagSearchButton.isSelected();
            mTagSearchFoldingPanel.setFolded(!selected);

            if (selected) {
                // While the panel is still hidden, focus waits for its componentShown event. The
                // listener removes itself so it fires only once.
                if (mTagSearchPanel.isVisible()) {
                    mTagSearchUI.getRootComponent().requestFocusInWindow();
                } else {
                    mTagSearchPanel.addComponentListener(new ComponentAdapter() {
                        @Override
                        public void componentShown(ComponentEvent pEvent) {
                            mTagSearchUI.getRootComponent()
                                    .requestFocusInWindow();
                            mTagSearchPanel.removeComponentListener(this);
                        }
                    });
                }
            }
        }
    }

    private class TagSearchUICallback implements SuggestionUI.Callback<Object> {

        @Override
        public void searchFor(final String pText) {
            // Records the text first so the response check below can drop results from searches
            // that came before it.
            mLastSearchText = pText;

            // Searches only the loaded schemes, by id. This runs after loading, because the search
            // field stays disabled until then.
            new TagSearchTask(pText, Collections2.transform(mTagSchemes,
                    TagScheme.FUNCTION_ID)) {
                @Override
                protected void succeeded(Feed pFeed) {
                    super.succeeded(pFeed);
                    // Shows results only if no newer search has started, so a slow earlier
                    // response cannot replace newer results.
                    if (pText.equals(mLastSearchText)) {
                        List<Object> results = addCreateNewTagOption(pFeed
                                .getEntries());
                        String message = pFeed.getSubtitle();
                        // A server subtitle is shown as-is. Otherwise the localized empty-result
                        // message is used only when real text matched nothing.
                        if (StringUtils.isBlank(message)
                                && StringUtils.isNotBlank(pText)
                                && results.isEmpty()) {
                            message = mResourceMap.getString(
                                    "com.drasatia.studio.core.tagging.TagSearchUI.emptyResult", //$NON-NLS-1$
                                    pText);
                        }
                        mTagSearchUI.results(results, message);
                    }
                }
            }.execute();
        }

        private List<Object> addCreateNewTagOption(List<?> pResults) {
            // No create option is offered for blank text or when no scheme allows creation, and
            // the server list is returned unchanged.
            if (StringUtils.isBlank(mLastSearchText)
                    || mTagSchemesForCreate.isEmpty()) {
                return Collections.unmodifiableList(pResults);
            }

            // Counts the leading entries whose title equals the search text, ignoring case, and
            // stops at the first entry that does not match or is not an Entry.
            int index = 0;
            for (Object value : pResults) {
                if (!(value instanceof Entry)) {
                    break;
                }

                Entry entry = (Entry) value;
                if (!mLastSearchText.equalsIgnoreCase(AbderaUtils
                        .getPlainTextTitle(entry))) {
                    break;
                }

                index++;
            }

            List<Object> results = new ArrayList<Object>();
            results.addAll(pResults);

            // The create option goes after those exact matches. With no match it offers a new tag;
            // otherwise it offers the same name in another category. For example, "oslo" with
            // results ["Oslo", "Oslo Airport"] gives index 1.
            String key = "com.drasatia.studio.core.tagging.AbderaTagListCellRenderer." //$NON-NLS-1$
                    + (index == 0 ? "createNewTag" //$NON-NLS-1$
                            : "createNewTagInDiffCategory"); //$NON-NLS-1$

            String message = mResourceMap.getString(key, mLastSearchText);
            results.add(index, new CreateTagOption(mLastSearchText, message));
            return Collections.unmodifiableList(results);
        }

        @Override
        public void elementSelected(Object pElement) {
            // The tag takes the rating bar's current relevance and the field is cleared.
            // Duplicates are skipped inside addTag.
            if (pElement instanceof Entry) {
                Entry entry = (Entry) pElement;
                TagRelation selectedTag = createTagRelation(entry);
                selectedTag.setRelevance(getRelevance());
                addTag(selectedTag);
                mTagSearchUI.clear();
            } else if (pElement instanceof CreateTagOption) {
                // Clears the field before opening the dialog. canceled() puts the outer
                // mLastSearchText back if the user gives up.
                mTagSearchUI.clear();

                CreateTagOption option = (CreateTagOption) pElement;
                mDialog.setTagName(option.getTagName());
                mDialog.setLocationRelativeTo(mTagSearchUI.getRootComponent());
                mDialog.setVisible(true);
            }
        }

    }

    private class CreateNewTagDialogCallback implements
            CreateNewTagDialog.Callback {

        /**
         * This field hides the outer class's mLastSearchText inside this callback, so dialog
         * searches and main searches each track their own latest text.
         */
        public String mLastSearchText;

        @Override
        public void searchFor(final String pText) {
            mLastSearchText = pText;

            // Searches only the create-capable schemes, matching what the dialog can create under.
            TagSearchTask task = new TagSearchTask(pText,
                    Collections2.transform(mTagSchemesForCreate,
                            TagScheme.FUNCTION_ID)) {
                @Override
                protected void succeeded(Feed pFeed) {
                    super.succeeded(pFeed);
                    if (pText.equals(mLastSearchText)) {
                        List<Entry> result = new ArrayList<Entry>();
                        // Scheme entries that match the typed text come first, followed by the
                        // server's results.
                        result.addAll(searchForTagStructures(pText));
                        result.addAll(pFeed.getEntries());
                        mDialog.results(result, pFeed.getSubtitle());
                    }
                }
            };
            task.execute();
        }

        /**
         * Gives each create-capable scheme as an Entry. The text is trimmed and lowercased and one
         * trailing "*" is removed, so "Spo* " becomes "spo", which matches titles starting with
         * "spo". Empty text returns all of them.
         */
        private Collection<Entry> searchForTagStructures(String pText) {
            Collection<Entry> entries = Collections2.transform(
                    mTagSchemesForCreate, TagScheme.FUNCTION_ENTRY);

            final String text = StringUtils.removeEnd(
                    pText.trim().toLowerCase(), "*"); //$NON-NLS-1$
            if (StringUtils.isEmpty(text)) {
                return entries;
            }

            return Collections2.filter(entries, new Predicate<Entry>() {
                @Override
                public boolean apply(Entry pEntry) {
                    return pEntry != null
                            && pEntry.getTitle().toLowerCase()
                                    .startsWith(text);
                }
            });
        }

        @Override
        public void createTag(URI pParentURI, String pTagName) {
            CreateTagTask createTagTask = new CreateTagTask(pParentURI,
                    pTagName);
            createTagTask.execute();
        }

        @Override
        public void canceled() {
            // Qualified with the outer instance because this class's own mLastSearchText field
            // would hide the outer one.
            mTagSearchUI.setValue(TagListPropertyEditorUI.this.mLastSearchText);
        }

    }

    private class CreateTagTask extends
            AbstractContentTask<TagRelation, Void> {

        private static final String APPLICATION_ATOM_XML = "application/atom+xml"; //$NON-NLS-1$
        private static final String CONTENT_TYPE = "content-type"; //$NON-NLS-1$
        private final URI mParentURI;
        private final String mTagName;

        public CreateTagTask(URI pParentURI, String pTagName) {
            super("com.drasatia.studio.core.tagging.TaggingUI.CreateTagTask"); //$NON-NLS-1$
            mParentURI = pParentURI;
            mTagName = pTagName;
        }

        @Override
        protected TagRelation doInBackground() throws Exception {
            // With no parent chosen, it returns null and succeeded() does nothing.
            if (mParentURI == null) {
                return null;
            }

            Client client = getClient();

            // Sends an Atom entry holding only the title as the create body, with an Atom content
            // type, to the parent URI.
            Entry entry = makeTagEntry();
            StringWriter writer = new StringWriter();
            entry.writeTo(writer);

            ResourceHandle resource = new ResourceHandle(mParentURI);
            ResourceAdapter adapter = new ResourceAdapter(resource,
                    writer.toString());
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(CONTENT_TYPE, APPLICATION_ATOM_XML);
            ResourceHandle createResource = client.create(adapter, headers);

            // Reads the created resource back as Atom so the relation is built from the server's
            // id and links, not from the local entry.
            Resource resResource = client.read(new ResourceHandle(createResource
                    .getURI()), Collections
                    .singletonList(APPLICATION_ATOM_XML));

            return getCreatedTag(resResource);
        }

        private TagRelation getCreatedTag(Resource pResource) {
            Entry entry = (Entry) pResource.getData();
            return createTagRelation(entry);
        }

        private Entry makeTagEntry() {
            Entry entry = Abdera.getInstance().getFactory().newEntry();
            entry.setTitle(mTagName);
            return entry;
        }

        @Override
        protected void succeeded(TagRelation pResult) {
            super.succeeded(pResult);
            if (pResult == null) {
                return;
            }
            // The server's tag takes the rating bar's current relevance before it is added with
            // addTag.
            pResult.setRelevance(getRelevance());
            addTag(pResult);

            mTagSearchUI.clear();
        }

        @Override
        protected void failed(Throwable pCause) {
            mLogger.log(Level.WARNING,
                    "Failed to create tag with name: " + mTagName, pCause); //$NON-NLS-1$

            String key = "com.drasatia.studio.core.tagging.TaggingUI.CreateTagTask.failed"; //$NON-NLS-1$

            // HTTP 409 chooses the ".conflict" variant of the message key. Other failures use the
            // general message. Both show the tag name.
            if (isConflict(pCause)) {
                key += ".conflict"; //$NON-NLS-1$
            }

            StandardDialogConfiguration config = new StandardDialogConfiguration(
                    getResourceMap(), key, new String[0],
                    new String[] { mTagName }, new String[0]);
            StandardDialogs.showErrorMessageDialog(
                    mTagSearchUI.getRootComponent(), config);
            // Puts the outer search text back into the field, since choosing the create option had
            // cleared it.
            mTagSearchUI.setValue(mLastSearchText);
        }

        private boolean isConflict(Throwable pCause) {
            if (pCause instanceof HTTPException) {
                HTTPException exception = (HTTPException) pCause;
                if (exception.getStatusCode() == 409) {
                    return true;
                }
            }
            return false;
        }

    }

    private class SuggestTagAction extends StudioAction {

        public SuggestTagAction() {
            super("com.drasatia.studio.core.editors.tag.TagListPropertyEditorUI.SuggestTagAction"); //$NON-NLS-1$
        }

        @Override
        public void actionPerformed(ActionEvent pEvent) {
            // Sets the busy flag and refreshes enablement before starting, so the action cannot
            // fire again while the analysis runs.
            mSuggestTagTaskExecuting = true;
            setComponentState();

            // Writes the editor's current values into the result of copy(), not into getContent()
            // itself, so the analyzer sees edits that are not yet saved.
            Content content = mCallback.getContent().copy();
            mCallback.getRootBinding().writeTo(content);

            new SuggestTagsTask(content).execute();
        }
    }

    private class SuggestTagsTask extends
            StudioTask<SemanticResponse, Void> {

        private final Content mContent;

        protected SuggestTagsTask(Content pContent) {
            super("com.drasatia.studio.core.editors.tag.TagListPropertyEditorUI.SuggestTagsTask", false); //$NON-NLS-1$
            Validate.notNull(pContent, "Content may not be null");
            mContent = pContent;
        }

        @Override
        protected SemanticResponse doInBackground() throws Exception {
            return mSemanticAnalyzer.analyze(mContent);
        }

        @Override
        protected void succeeded(SemanticResponse pSemanticResponse) {
            super.succeeded(pSemanticResponse);

            // Suggested tags are converted to scheme URIs and added together, so they go through
            // the same duplicate check and rating order as hand-picked tags.
            List<TagRelation> tags = pSemanticResponse.getTags();
            tags = convertTagSchemes(tags);
            addTags(tags);

            // The analyzer's text is written into the first matching field, if there is one.
            AbstractPropertyBinding propertyBinding = getResponseBinding(pSemanticResponse
                    .getMimeType());
            if (propertyBinding != null) {
                propertyBinding.setDomainValue(pSemanticResponse.getText());
            }
        }

        private List<TagRelation> convertTagSchemes(List<TagRelation> pTags) {
            // Tags whose scheme id does not match a loaded scheme come back null and are dropped.
            // The result is unmodifiable.
            List<TagRelation> convertedTags = new ArrayList<TagRelation>(pTags
                    .size());
            for (TagRelation tag : pTags) {
                TagRelation convertedTag = convertTagSchemes(tag);
                if (convertedTag != null) {
                    convertedTags.add(convertedTag);
                }
            }

            return Collections.unmodifiableList(convertedTags);
        }

        private TagRelation convertTagSchemes(TagRelation pTag) {
            String scheme = pTag.getScheme();
            URI uri = null;
            // Turns the analyzer's scheme id into that scheme's URI string, the form the list and
            // the scheme-editor map use. Term, label and relevance are kept.
            for (TagScheme tagScheme : mTagSchemes) {
                if (tagScheme.getId().equals(scheme)) {
                    uri = tagScheme.getURI();
                    break;
                }
            }

            if (uri != null) {
                return new TagRelation(pTag.getTerm(), uri.toString(), pTag
                        .getLabel(), pTag.getRelevance());
            }
            return null;
        }

        private AbstractPropertyBinding getResponseBinding(MIMEType pMimeType) {
            Iterator<?> iterator = mCallback.getRootBinding()
                    .iterator();
            while (iterator.hasNext()) {
                Binding<?> binding = (Binding<?>) iterator.next();
                if (binding instanceof AbstractPropertyBinding) {
                    AbstractPropertyBinding propertyBinding = (AbstractPropertyBinding) binding;
                    PropertyDescriptor propertyDescriptor = propertyBinding
                            .getPropertyDescriptor();
                    // A field takes the response text only if all of these hold: it is a String
                    // property, it declares a MIME type that includes the response's type, and it
                    // carries the semantic module entry naming it as the response field. The first
                    // match in iteration order wins.
                    if (propertyDescriptor.getType() == String.class
                            && propertyDescriptor.getMimetype() != null
                            && MIMEType.valueOf(propertyDescriptor.getMimetype())
                                    .includes(pMimeType)
                            && propertyDescriptor
                                    .getModule(
                                            SemanticAnalyzerSpi.SEMANTIC_NAMESPACE,
                                            "field", "name", "response") != null) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                        return propertyBinding;
                    }
                }
            }

            return null;
        }

        @Override
        protected void failed(Throwable pCause) {
            super.failed(pCause);
            // getRootCause returns null when the exception has no nested cause, so the exception
            // itself is used. Its localized message fills the error dialog.
            Throwable rootCause = ExceptionUtils.getRootCause(pCause);
            if (rootCause == null) {
                rootCause = pCause;
            }

            String key = "com.drasatia.studio.core.editors.tag.TagListPropertyEditorUI.SuggestTagsTask.failed"; //$NON-NLS-1$
            StandardDialogConfiguration dlgConfig = new StandardDialogConfiguration(
                    mResourceMap, key, new String[0], new String[] { rootCause
                            .getLocalizedMessage() }, new String[0]);
            StandardDialogs.showErrorMessageDialog(getRootComponent(),
                    dlgConfig);
        }

        @Override
        protected void finished() {
            super.finished();
            // Clears the busy flag set by SuggestTagAction and refreshes enablement so suggestions
            // can be asked for again.
            mSuggestTagTaskExecuting = false;
            setComponentState();
        }

    }

    /**
     * Supplies the host's data. getTagSchemes gives scheme ids, getRootBinding gives the bindings
     * checked for validity, written into content and searched for a response field, and getContent
     * gives the content to copy for analysis.
     */
    public interface Callback {

        public List<String> getTagSchemes();

        public SemanticAnalyzer getSemanticAnalyzer();

        public CompositeBinding<Object> getRootBinding();

        public Content getContent();

    }

}
