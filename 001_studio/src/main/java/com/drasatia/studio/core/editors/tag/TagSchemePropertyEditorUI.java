/*
 * Edits a list-valued property whose items are the tag relations of one tag scheme. It shows a
 * header label with the scheme title above a ComponentList that holds one TagPropertyEditorUI per
 * binding in the shared ArrayListListModel. The list is kept ordered by rating: when a row's
 * rating changes, fixIndex moves that binding into place. Dragging a row within the list moves it
 * and gives it the relevance of the tag at the drop point. In both cases the most recent undo edit
 * and the list reorder are merged into one compound edit. Tags are removed one at a time by a
 * row's own action, or as a selection with the Delete key.
 */
package com.drasatia.studio.core.editors.tag;

import com.drasatia.domain.ListPropertyDescriptor;
import com.drasatia.domain.TagRelation;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.core.binding.ListPropertyBinding;
import com.drasatia.studio.core.edit.CompoundEditBuilder;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ArrayListListModel;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.ComponentList;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.application.ListModificationEdit;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.dnd.DefaultTransferHandler;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

final class TagSchemePropertyEditorUI implements PropertyEditorUI {
    /**
     * Property name under which SwingHelper reports mouse hover over the root panel to the hover
     * listener.
     */
    private static final String HOVER_PROPERTY = "hover";
    /**
     * Start colour of the highlight that animateTag fades into the row's normal background.
     */
    private static final Color ANIMATION_COLOR = new Color(85, 121, 155);

    protected final Logger mLogger;
    private final ListPropertyBinding mBinding;
    private final ArrayListListModel<AbstractPropertyBinding> mTagListModel;
    private final TagScheme mTagScheme;
    private final ResourceRecorder mResourceRecorder;
    /**
     * Row editors keyed by the TagRelation value of their binding, filled by the component factory
     * and read by the selection and hover listeners.
     */
    private final Map<TagRelation, TagPropertyEditorUI> mTagPropertyEditorUIs;
    private Action mRemoveTagsAction;
    private JPanel mRootPanel;
    private JLabel mTagSchemeLabel;
    private ComponentList mTagList;
    /**
     * Matches only flavors created for a tag scheme with an equal URI, so drops carrying tags of
     * another scheme are rejected.
     */
    public final TagRelationDataFlavor mDataFlavor;
    /**
     * True while the pointer is over the root panel; rows created later take this value as their
     * drag-activation state.
     */
    private boolean mHover;
    private BindingListener<Object> mBindingListener;
    private PropertyChangeListener mBindingReadOnlyListener;
    private ListSelectionListener mSelectionListener;
    private FocusAdapter mFocusListener;

    /**
     * All four arguments are required; commons-lang Validate throws IllegalArgumentException for
     * any null.
     */
    public TagSchemePropertyEditorUI(ListPropertyBinding pBinding, ArrayListListModel<AbstractPropertyBinding> pTagListModel, TagScheme pTagScheme, ResourceRecorder pResourceRecorder) {
        super();
        Validate.notNull(pBinding, "Binding may not be null");
        Validate.notNull(pTagListModel, "Model may not be null");
        Validate.notNull(pTagScheme, "TagScheme may not be null");
        Validate.notNull(pResourceRecorder, "ResourceRecorder may not be null");
        mLogger = Logger.getLogger(getClass().getName());
        mTagPropertyEditorUIs = new HashMap<TagRelation, TagPropertyEditorUI>();
        mBinding = pBinding;
        mTagListModel = pTagListModel;
        mTagScheme = pTagScheme;
        mResourceRecorder = pResourceRecorder;
        mDataFlavor = new TagRelationDataFlavor();
        SwingHelper.initialize(this);
    }

    @Override
    public ListPropertyDescriptor getPropertyDescriptor() {
        return mBinding.getPropertyDescriptor();
    }

    @Override
    public ListPropertyBinding getBinding() {
        return mBinding;
    }

    public void initModels() {
    }

    /**
     * initListeners binds the Delete key to this action and uses the list and panel from
     * initComponents, so those must be set before it runs.
     */
    public void initCommands() {
        mRemoveTagsAction = new RemoveTagsAction();
    }

    public void initComponents() {
        ComponentFactory componentFactory = ComponentFactory.getInstance();
        mRootPanel = new JPanel();
        // Builds the component for each model entry. Each row gets its own remove action and a
        // child recorder registered with mResourceRecorder, so dispose also disposes the row
        // editors.
        ComponentList.ComponentFactory tagComponentFactory = new ComponentList.ComponentFactory() {
            public JComponent createComponent(Object pModelObject) {
                final AbstractPropertyBinding binding = (AbstractPropertyBinding) pModelObject;
                final TagPropertyEditorUI tagPropertyEditorUI = new TagPropertyEditorUI(binding, new RemoveTagAction(binding), mResourceRecorder.createChild());
                // A row added while the pointer is already over the panel must match the drag
                // state of the existing rows.
                tagPropertyEditorUI.setDragActivated(mHover);
                tagPropertyEditorUI.addPropertyChangeListener("rating", new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent pEvent) {
                        // A rating change can break the descending order, so the binding is moved
                        // to its new position.
                        fixIndex(binding);
                    }
                });
                mTagPropertyEditorUIs.put((TagRelation) binding.getValue(), tagPropertyEditorUI);
                mResourceRecorder.add(tagPropertyEditorUI);
                return tagPropertyEditorUI.getRootComponent();
            }
        };
        // The handler allows only MOVE. DropMode.INSERT reports drop locations as gaps between
        // rows, which importData reads as an insert index.
        mTagList = new ComponentList(mTagListModel, tagComponentFactory);
        mTagList.setTransferHandler(new TagRelationTransferHandler());
        mTagList.setDragEnabled(true);
        mTagList.setDropMode(DropMode.INSERT);
        // Label text is the title of the scheme's entry, and the label is associated with the
        // list.
        mTagSchemeLabel = componentFactory.createLabelFor(mTagList, mTagScheme.getEntry().getTitle());
    }

    public void initListeners() {
        // Both binding updates and changes of the readOnly property re-derive the enabled state.
        mBindingListener = new BindingListener<Object>() {
            public void bindingUpdated(BindingEvent<Object> pEvent) {
                setComponentState();
            }
        };
        mBinding.addBindingListener(mBindingListener);
        mBindingReadOnlyListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent pEvent) {
                setComponentState();
            }
        };
        mBinding.addPropertyChangeListener("readOnly", mBindingReadOnlyListener);
        // Mirrors the list selection onto each row editor's selected flag. It walks the whole
        // model instead of the event's range, and skips values that have no registered editor.
        mSelectionListener = new ListSelectionListener() {
            @Override
            public void valueChanged(final ListSelectionEvent pEvent) {
                for (int i = 0; i < mTagListModel.size(); i++) {
                    AbstractPropertyBinding binding = mTagListModel.getElementAt(i);
                    TagRelation value = (TagRelation) binding.getValue();
                    TagPropertyEditorUI tagPropertyEditorUI = mTagPropertyEditorUIs.get(value);
                    if (tagPropertyEditorUI != null) {
                        tagPropertyEditorUI.setSelected(mTagList.isSelectedIndex(i));
                    }
                }
            }
        };
        mTagList.addListSelectionListener(mSelectionListener);
        // Clears the selection when focus leaves the list, so the Delete key only acts on tags
        // selected in a list that has focus.
        mFocusListener = new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent pEvent) {
                mTagList.getSelectionModel().clearSelection();
            }
        };
        mTagList.addFocusListener(mFocusListener);
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Delete fire while focus is anywhere inside the
        // root panel, not only on the list itself.
        SwingHelper.bindAction(mRemoveTagsAction, mRootPanel, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), new int[] { JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT });
        PropertyChangeListener hoverListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent pEvent) {
                // Any value other than Boolean.TRUE, including null, counts as not hovering.
                mHover = Boolean.TRUE.equals(pEvent.getNewValue());
                for (TagPropertyEditorUI tagPropertyEditorUI : mTagPropertyEditorUIs.values()) {
                    tagPropertyEditorUI.setDragActivated(mHover);
                }
            }
        };
        SwingHelper.addMouseHoverListener(mRootPanel, HOVER_PROPERTY, hoverListener);
    }

    public void initLayout() {
        mTagSchemeLabel.setOpaque(true);
        mTagSchemeLabel.setBackground(java.awt.Color.LIGHT_GRAY);
        mTagSchemeLabel.setForeground(java.awt.Color.DARK_GRAY);
        mTagSchemeLabel.setBorder(Borders.DLU2_BORDER);
        mTagList.setOpaque(false);
        mTagList.setBackground(UIManager.getColor("List.background"));
        mTagList.setSelectionBackground(UIManager.getColor("List.selectionBackground"));
        mTagList.setAlternateBackground(UIManager.getColor("List.alternateBackground"));
        CellConstraints cellConstraints = new CellConstraints();
        // One column filling the width. The list row is at least 2dlu high, so an empty list still
        // takes some space under the label.
        mRootPanel.setLayout(new FormLayout("f:p:g", "p, max(2dlu;p)"));
        mRootPanel.add(mTagSchemeLabel, cellConstraints.xy(1, 1));
        mRootPanel.add(mTagList, cellConstraints.xy(1, 2));
    }

    public void initState() {
        setComponentState();
    }

    @Override
    public JComponent getRootComponent() {
        return mRootPanel;
    }

    /**
     * Detaches the listeners this editor added to the binding and the list, then disposes every
     * row editor recorded during component creation.
     */
    @Override
    public void dispose() {
        mBinding.removePropertyChangeListener(mBindingReadOnlyListener);
        mBinding.removeBindingListener(mBindingListener);
        mTagList.removeListSelectionListener(mSelectionListener);
        mTagList.removeFocusListener(mFocusListener);
        mResourceRecorder.disposeAll();
    }

    /**
     * Flashes the row of the given binding. Nothing happens if the binding is not in the list
     * (index -1) or its component is not a JComponent.
     */
    public void animateTag(AbstractPropertyBinding pBinding) {
        Validate.notNull(pBinding, "Binding may not be null");
        int index = mTagList.getIndexInModel(pBinding);
        if (index >= 0) {
            Component component = mTagList.getComponentByIndex(index);
            if (component instanceof JComponent) {
                // The end colour follows row parity: index 2 fades to the list background, index 3
                // to the alternate background.
                Color endColor = index % 2 == 0 ? mTagList.getBackground() : mTagList.getAlternateBackground();
                SwingHelper.animateBackground((JComponent) component, ANIMATION_COLOR, endColor, 500);
            }
        }
    }

    private void setComponentState() {
        // The list is editable only while the binding is bound and not read-only.
        boolean enabled = mBinding.getState() != BindingState.UNBOUND && !mBinding.isReadOnly();
        mTagList.setEnabled(enabled);
    }

    /**
     * Puts the changed binding before the first other binding whose rating is not higher, or at
     * the end if there is none. Example: ratings A5 B4 C2 D, where D changes from 1 to 4 at index
     * 3. B is the first with 4 <= 4, so newIndex is 1 and the result is A D B C. Ties place the
     * moved tag first.
     */
    private void fixIndex(AbstractPropertyBinding pModifiedBinding) {
        final TagRelation modifiedTag = (TagRelation) pModifiedBinding.getValue();
        final int modifiedRating = TagRelevanceUtil.convertToInteger(modifiedTag.getRelevance());
        final int oldIndex = mTagListModel.indexOf(pModifiedBinding);
        int newIndex = mTagListModel.size();
        for (int i = 0; i < mTagListModel.size(); i++) {
            final AbstractPropertyBinding binding = mTagListModel.get(i);
            if (binding == pModifiedBinding) {
                continue;
            }
            final TagRelation tag = (TagRelation) binding.getValue();
            final int rating = TagRelevanceUtil.convertToInteger(tag.getRelevance());
            if (rating <= modifiedRating) {
                newIndex = i;
                break;
            }
        }
        // Removing the binding first shifts later positions down by one. Example: A at index 0
        // drops to 1 with B4 C2 D1. D at index 3 matches, 3 becomes 2, and the result is B C A D.
        if (oldIndex < newIndex) {
            newIndex--;
        }
        // Nothing is reordered, animated or added to the undo history when the position is
        // unchanged.
        if (oldIndex == newIndex) {
            return;
        }
        final DefaultUndoManager undoManager = DefaultUndoManager.getDefaultUndoManager(mBinding.getContext());
        // Takes the most recent edit off the undo manager and combines it with the reorder in one
        // compound edit, so a single undo step covers both.
        final UndoableEdit relevanceEdit = undoManager.getAndRemoveLastEdit();
        // The new order is built on a copy of the model; TagListEdit applies it to the model.
        List<AbstractPropertyBinding> newValue = new ArrayList<AbstractPropertyBinding>(mTagListModel);
        newValue.remove(oldIndex);
        newValue.add(newIndex, pModifiedBinding);
        final UndoableEdit listEdit = new TagListEdit(newValue);
        final CompoundEdit compoundEdit = new CompoundEdit();
        compoundEdit.addEdit(relevanceEdit);
        compoundEdit.addEdit(listEdit);
        compoundEdit.end();
        undoManager.addEdit(compoundEdit);
        animateTag(pModifiedBinding);
    }

    /**
     * Removes only its own binding, directly from the model. It switches its small icon between
     * the "icon" and "selectedIcon" resources under its base name whenever SELECTED_KEY changes.
     */
    private class RemoveTagAction extends StudioAction {
        private final AbstractPropertyBinding mBinding;

        public RemoveTagAction(AbstractPropertyBinding pBinding) {
            super("com.drasatia.studio.core.editors.tag.TagSchemePropertyEditorUI.RemoveTagAction");
            mBinding = pBinding;
            addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent pEvent) {
                    if (Action.SELECTED_KEY.equals(pEvent.getPropertyName())) {
                        boolean selected = Boolean.TRUE.equals(pEvent.getNewValue());
                        ResourceMap resourceMap = Application.getInstance().getContext().getResourceMap();
                        Icon icon = resourceMap.getIcon(getBaseName() + ".Action." + (selected ? "selectedIcon" : "icon"));
                        putValue(SMALL_ICON, icon);
                    }
                }
            });
        }

        @Override
        public void actionPerformed(ActionEvent pEvent) {
            mTagListModel.remove(mBinding);
        }
    }

    /**
     * Removes every selected binding. The selection is captured first because each removal shifts
     * the indices, and an empty selection does nothing.
     */
    private class RemoveTagsAction extends StudioAction {
        public RemoveTagsAction() {
            super("com.drasatia.studio.core.editors.tag.TagSchemePropertyEditorUI.RemoveTagsAction");
        }

        @Override
        public void actionPerformed(ActionEvent pEvent) {
            final Object[] selectedValues = mTagList.getSelectedValues();
            if (selectedValues.length > 0) {
                CompoundEditBuilder builder = new CompoundEditBuilder(DefaultUndoManager.getDefaultUndoManager(mBinding.getContext()));
                // The removals run inside the builder that wraps the context's undo manager;
                // selected values that are not bindings are skipped.
                builder.build(new Runnable() {
                    @Override
                    public void run() {
                        for (Object selectedValue : selectedValues) {
                            if (selectedValue instanceof AbstractPropertyBinding) {
                                mTagListModel.remove(selectedValue);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Reorders tags by dragging within the list.
     */
    private class TagRelationTransferHandler extends DefaultTransferHandler {
        @Override
        public int getSourceActions(JComponent pComponent) {
            return MOVE;
        }

        /**
         * Refused while the binding is read-only. Otherwise it accepts only a MOVE carrying a
         * flavor of the same tag scheme, and shows the insert line during a drop.
         */
        @Override
        public boolean canImport(final TransferSupport pSupport) {
            if (mBinding.isReadOnly()) {
                return false;
            }
            if (pSupport.isDrop()) {
                pSupport.setShowDropLocation(true);
            }
            return pSupport.getDropAction() == MOVE && pSupport.isDataFlavorSupported(mDataFlavor);
        }

        /**
         * Exports the single binding at the selected index. With nothing selected it returns null,
         * so no drag starts.
         */
        @Override
        public Transferable createTransferable(JComponent pComponent) {
            int selectedIndex = mTagList.getSelectedIndex();
            if (selectedIndex < 0) {
                return null;
            }
            AbstractPropertyBinding binding = mTagListModel.get(selectedIndex);
            return new TagRelationTransferable(binding);
        }

        @Override
        public boolean importData(TransferSupport pSupport) {
            // newIndex is an insert gap; 0 is used when the location is not a JList drop location.
            int newIndex = 0;
            DropLocation dropLocation = pSupport.getDropLocation();
            if (dropLocation instanceof JList.DropLocation) {
                newIndex = ((JList.DropLocation) dropLocation).getIndex();
            }
            // A drop past the last row takes the last row's relevance. Example: with 4 tags and a
            // drop at gap 4, the replaced index is 3.
            final int replacedTagIndex = Math.min(newIndex, mTagListModel.size() - 1);
            final AbstractPropertyBinding replacedTagBinding = mTagListModel.get(replacedTagIndex);
            AbstractPropertyBinding movedTagBinding = null;
            try {
                Transferable transferable = pSupport.getTransferable();
                movedTagBinding = (AbstractPropertyBinding) transferable.getTransferData(mDataFlavor);
            } catch (Exception e) {
                mLogger.log(Level.WARNING, "Error while drag & drop", e);
                return false;
            }
            int oldIndex = mTagListModel.indexOf(movedTagBinding);
            // Adjusts for the removal of the moved tag. Example: with A B C D, dragging A to gap 3
            // gives 2 and the result B C A D, where A takes D's relevance.
            if (newIndex > oldIndex) {
                newIndex--;
            }
            // Dropping a tag into the gap just before or just after itself changes nothing;
            // returning false leaves both relevance and order untouched.
            if (newIndex == oldIndex) {
                return false;
            }
            final DefaultUndoManager undoManager = DefaultUndoManager.getDefaultUndoManager(mBinding.getContext());
            final TagRelation replacedTag = (TagRelation) replacedTagBinding.getValue();
            TagRelation movedTag = (TagRelation) movedTagBinding.getValue();
            // A new TagRelation is set with the same term, scheme and label and the relevance of
            // the tag at the drop point, keeping the list ordered by rating.
            TagRelation newTag = new TagRelation(movedTag.getTerm(), movedTag.getScheme(), movedTag.getLabel());
            newTag.setRelevance(replacedTag.getRelevance());
            movedTagBinding.setValue(newTag);
            // As in fixIndex, the most recent edit is merged with the reorder so a single undo
            // restores both relevance and position.
            final UndoableEdit relevanceEdit = undoManager.getAndRemoveLastEdit();
            List<AbstractPropertyBinding> newValue = new ArrayList<AbstractPropertyBinding>(mTagListModel);
            newValue.remove(movedTagBinding);
            newValue.add(newIndex, movedTagBinding);
            final UndoableEdit listEdit = new TagListEdit(newValue);
            final CompoundEdit compoundEdit = new CompoundEdit();
            compoundEdit.addEdit(relevanceEdit);
            compoundEdit.addEdit(listEdit);
            compoundEdit.end();
            undoManager.addEdit(compoundEdit);
            animateTag(movedTagBinding);
            // Reapplies the current hover state to every row editor after the move.
            for (TagPropertyEditorUI editorUI : mTagPropertyEditorUIs.values()) {
                editorUI.setDragActivated(mHover);
            }
            return true;
        }

        /**
         * Selection is cleared after every drag, whatever action completed.
         */
        @Override
        protected void exportDone(JComponent pSource, Transferable pData, int pAction) {
            mTagList.clearSelection();
        }
    }

    /**
     * Carries the binding object itself, and only under this editor's scheme flavor; any other
     * flavor yields null.
     */
    private class TagRelationTransferable implements Transferable, Serializable {
        private final AbstractPropertyBinding mData;

        public TagRelationTransferable(AbstractPropertyBinding pData) {
            Validate.notNull(pData, "Data may not be null");
            mData = pData;
        }

        @Override
        public Object getTransferData(DataFlavor pDataFlavor) {
            return isDataFlavorSupported(pDataFlavor) ? mData : null;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { mDataFlavor };
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor pDataFlavor) {
            return mDataFlavor.match(pDataFlavor);
        }
    }

    /**
     * Flavor for TagRelation objects, bound to the enclosing editor's tag scheme.
     */
    private class TagRelationDataFlavor extends DataFlavor {
        public TagRelationDataFlavor() {
            super(TagRelation.class, "Tag Relation");
        }

        private URI getTagSchemeURI() {
            return mTagScheme.getURI();
        }

        @Override
        public boolean match(DataFlavor pThat) {
            // Besides the base DataFlavor match, the other flavor must also be a
            // TagRelationDataFlavor whose scheme URI is equal to this one's.
            return super.match(pThat) && pThat instanceof TagRelationDataFlavor && getTagSchemeURI().equals(((TagRelationDataFlavor) pThat).getTagSchemeURI());
        }
    }

    /**
     * Replaces the model content with the given list, using the list's selection model when
     * applying and reverting.
     */
    private class TagListEdit extends ListModificationEdit<AbstractPropertyBinding> {
        public TagListEdit(List<AbstractPropertyBinding> pNewValue) {
            super(mTagListModel, pNewValue, mTagList.getSelectionModel(), null, null);
        }

        @Override
        protected void set(List<AbstractPropertyBinding> pValues, int[] pSelection, int pAnchorIndex, int pLeadIndex, boolean pLeadIsSelected) {
            // The keep-editors flag is on only while the values are applied, and the finally block
            // resets it even if applying throws.
            mTagList.setKeepEditors(true);
            try {
                super.set(pValues, pSelection, pAnchorIndex, pLeadIndex, pLeadIsSelected);
            } finally {
                mTagList.setKeepEditors(false);
            }
        }
    }
}
