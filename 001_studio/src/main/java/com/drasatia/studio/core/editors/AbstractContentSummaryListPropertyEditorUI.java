package com.drasatia.studio.core.editors;

import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.common.util.URIListUtil;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.binding.ContentSummaryBinding;
import com.drasatia.studio.core.binding.ListPropertyBinding;
import com.drasatia.studio.core.contentrelation.FileSelectorAction;
import com.drasatia.studio.core.dnd.ContentSummaryTransferable;
import com.drasatia.studio.core.dnd.DataFlavors;
import com.drasatia.studio.core.dnd.FileDnDUtil;
import com.drasatia.studio.core.editors.state.ChangeStateUI;
import com.drasatia.studio.core.tasks.DownloadURITask;
import com.drasatia.studio.core.tasks.ImportFilesTask;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ArrayListListModel;
import com.drasatia.swing.ComponentList;
import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.DelegatingAction;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.application.ListModificationEdit;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.dnd.DefaultTransferHandler;

import java.awt.KeyboardFocusManager;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.TaskEvent;
import org.jdesktop.application.TaskListener;
import org.jdesktop.beans.AbstractBean;

/**
 * Base editor for a list property whose elements are content summary bindings. It supports drag
 * and drop, paste, file and URL import, removal and opening of entries. Every change to the list
 * goes through an undo edit registered with the context's undo manager. The init methods are
 * expected to run in order: models, commands, components, listeners, layout, state.
 */
public abstract class AbstractContentSummaryListPropertyEditorUI extends AbstractBean implements
        PropertyEditorUI {

    // Configuration Constants:
    private static final String PERMANENT_FOCUS_OWNER = "permanentFocusOwner";

    // Components:
    protected final ListPropertyBinding mBinding;
    protected final ResourceRecorder mResourceRecorder;
    protected final PropertyEditorFactory mPropertyEditorFactory;
    protected final DrasatiaContentService mContentService;
    protected ComponentList mComponentList;


    // Helpers:
    private final KeyboardFocusManager mFocusManager;
    private PropertyChangeListener mFocusListener;
    private TransferHandler mTransferHandler;

    // Actions:
    protected FileSelectorAction mFileSelectorAction;
    private DelegatingAction mCopyAction;
    private DelegatingAction mCutAction;
    private DelegatingAction mPasteAction;
    private DelegatingAction mRemoveAction;

    // Background Tasks:
    private StudioTask mRefreshTask;

    /**
     * All three arguments are required and are checked here. The content service is taken from the
     * ContentStudio singleton, so that singleton must already exist when an editor is created.
     */
    protected AbstractContentSummaryListPropertyEditorUI(ListPropertyBinding pBinding,
            ResourceRecorder pResourceRecorder, PropertyEditorFactory pPropertyEditorFactory) {
        super();

        Validate.notNull(pBinding, "Binding may not be null."); //$NON-NLS-1$
        Validate.notNull(pResourceRecorder, "ResourceRecorder may not be null."); //$NON-NLS-1$
        Validate.notNull(pPropertyEditorFactory,
                "PropertyEditorFactory may not be null."); //$NON-NLS-1$

        mFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        mBinding = pBinding;
        mResourceRecorder = pResourceRecorder;
        mPropertyEditorFactory = pPropertyEditorFactory;

        mContentService = ContentStudio.getInstance().getContentService();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PropertyDescriptor getPropertyDescriptor() {
        return mBinding.getPropertyDescriptor();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ListPropertyBinding getBinding() {
        return mBinding;
    }

    public void initModels() {
    }

    /**
     * getRootComponent returns mComponentList, which only initComponents assigns. The delegating
     * actions get whatever it holds at the moment of this call.
     */
    public void initCommands() {
        mFileSelectorAction = new FileSelectorAction(this);
        mCopyAction = new DelegatingAction("actions.copy", "copy", getRootComponent()); //$NON-NLS-1$ //$NON-NLS-2$
        mCutAction = new DelegatingAction("actions.cut", "cut", getRootComponent()); //$NON-NLS-1$ //$NON-NLS-2$
        mPasteAction = new DelegatingAction("actions.paste", "paste", getRootComponent()); //$NON-NLS-1$ //$NON-NLS-2$
        mRemoveAction = new DelegatingAction("actions.remove", "remove", getRootComponent()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void initComponents() {
        mComponentList = createComponentList();
        mComponentList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        mComponentList.setDropMode( DropMode.INSERT);

        // Set prototype cell value to ensure JList is rendered with sufficient size:
        if (!PropertyEditorSupport.isGallery(getPropertyDescriptor())) {
            mComponentList.setPrototypeCellValue(createPrototypeCellValue());
        }
    }

    /**
     * Builds a bound binding around a placeholder summary so the list can measure one cell. The
     * summary descriptor is used when the content descriptor has one; otherwise the content
     * descriptor itself is used.
     */
    private Object createPrototypeCellValue() {
        ContentDescriptor contentDescriptor = mBinding.getContentDescriptor();
        PropertyDescriptor pd = mBinding.getPropertyDescriptor().getElementDescriptor();
        Object context = mBinding.getContext();

        Link link = new Link(URI.create("prototype://dummy"), //$NON-NLS-1$
                "relation", "application/atom+xml; type=entry", "PrototypeCellValue"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        ContentSummary cs = new ContentSummary(contentDescriptor.getSummaryDescriptor() == null ? contentDescriptor : contentDescriptor.getSummaryDescriptor(), link);
        cs.setStatus(ContentSummary.Status.Ok);

        ContentSummaryBinding binding = new ContentSummaryBinding(contentDescriptor, pd, context);
        binding.bind(cs);
        return binding;
    }

    /**
     * Must run before initState, because setComponentState installs mTransferHandler, which is
     * only created here.
     */
    public void initListeners() {
        // Both a read-only change and any binding update re-evaluate whether the list accepts
        // edits.
        mBinding.addPropertyChangeListener("readOnly", //$NON-NLS-1$
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent pEvt) {
                        setComponentState();
                    }
                });
        mBinding.addBindingListener(new BindingListener<Object>() {
            @Override
            public void bindingUpdated(BindingEvent<Object> pEvent) {
                setComponentState();
            }
        });

        // Focus owner listener:
        mFocusListener = createFocusListener();
        // This registers with the application-wide focus manager, so dispose must remove it again.
        // Otherwise the manager keeps this editor reachable.
        mFocusManager.addPropertyChangeListener(PERMANENT_FOCUS_OWNER, mFocusListener);

        // Transfer handler:
        mTransferHandler = new CustomTransferHandler();

        // InputMap and ActionMap
        Action removeAction = new RemoveSelectedAction();
        mComponentList.getActionMap().put("remove", removeAction); //$NON-NLS-1$
        // The Delete key triggers the same removal as the "remove" action map entry.
        SwingHelper.bindAction(removeAction, mComponentList,
                KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));

        // Action Map:
        mComponentList.getActionMap().put("openSelected", new AbstractAction() { //$NON-NLS-1$
                    @Override
                    public void actionPerformed(ActionEvent pEvent) {
                        openSelected();
                    }
                });

        // Context Menu:
        mComponentList.addMouseListener(new MouseAdapter() {

            // The popup check runs on both press and release because the platform decides which of
            // the two is the popup trigger.
            @Override
            public void mousePressed(MouseEvent pEvent) {
                int index = mComponentList.locationToIndex(pEvent.getPoint());
                maybeShowPopup(pEvent, index);
            }

            @Override
            public void mouseReleased(MouseEvent pEvent) {
                int index = mComponentList.locationToIndex(pEvent.getPoint());
                maybeShowPopup(pEvent, index);
            }

            private void maybeShowPopup(MouseEvent pEvent, int pIndex) {
                if (pEvent.isPopupTrigger() && mComponentList.isEnabled()) {
                    JPopupMenu contextMenu = new JPopupMenu();
                    contextMenu.add(mFileSelectorAction);

                    // An index of -1 means the click hit no cell. In that case only the file
                    // selector is offered, and no actions that work on the selection are shown.
                    if (pIndex != -1) {
                        contextMenu.addSeparator();
                        contextMenu.add(mCopyAction);
                        contextMenu.add(mCutAction);
                        contextMenu.add(mPasteAction);
                        contextMenu.addSeparator();
                        contextMenu.add(mRemoveAction);

                        contextMenu.addSeparator();
                        ChangeStateUI changeStates = new ChangeStateUI(ContentStudio.getInstance());
                        handleSelectedContentSummaries(mComponentList, changeStates);
                        changeStates.refresh();
                        contextMenu.add(changeStates.getRootComponent());
                    }

                    contextMenu.show(pEvent.getComponent(), pEvent.getX(), pEvent.getY());
                }
            }

            @Override
            public void mouseClicked(MouseEvent pEvent) {
                if (SwingHelper.isLeftDoubleClick(pEvent)) {
                    openSelected();
                }
            }
        });
        SwingHelper.ensureItemUnderPopupTriggerIsSelected(mComponentList, true);

        // Removals do not start a refresh; only additions and content changes do.
        mBinding.getListModel().addListDataListener(new ListDataListener() {

            @Override
            public void intervalRemoved(ListDataEvent pEvent) {
                // Do nothing
            }

            @Override
            public void intervalAdded(ListDataEvent pEvent) {
                refresh();
            }

            @Override
            public void contentsChanged(ListDataEvent pEvent) {
                refresh();
            }
        });
    }

    public void initLayout() {
    }

    /**
     * The list uses the binding's own list and selection models. Edits to the binding's model
     * therefore show up in the list directly.
     */
    public void initState() {
        setModelFromBinding();
        setComponentState();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ComponentList getRootComponent() {
        return mComponentList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // Clearing the transfer handler and the drop target detaches this editor from any further
        // drag and drop.
        mFocusManager.removePropertyChangeListener(PERMANENT_FOCUS_OWNER, mFocusListener);
        mResourceRecorder.disposeAll();
        mComponentList.setTransferHandler(null);
        mComponentList.setDropTarget(null);
    }

    private void setModelFromBinding() {
        mComponentList.setModel(mBinding.getListModel());
        mComponentList.setSelectionModel(mBinding.getSelectionModel());
    }

    /**
     * The list is editable only while the binding is bound and not read-only. When it is not
     * editable, the transfer handler is removed, which disables both dragging and dropping.
     */
    private void setComponentState() {
        boolean enabled = mBinding.getState() != BindingState.UNBOUND && !mBinding.isReadOnly();
        mComponentList.setEnabled(enabled);
        mComponentList.setDragEnabled(enabled);
        mComponentList.setTransferHandler(enabled ? mTransferHandler : null);
        setActionStates(enabled);
    }

    private void setActionStates(boolean pEnabled) {
        // Keys missing from the action map are skipped. Only "remove" is put there by this class.
        for (Object key : new Object[] { "remove", "copy", "cut", "paste" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            Action action = mComponentList.getActionMap().get(key);
            if (action != null) {
                action.setEnabled(pEnabled);
            }
        }
    }

    protected abstract ComponentList createComponentList();

    protected abstract PropertyChangeListener createFocusListener();

    /**
     * Refresh the cell layout for this component. A background task is started for this. Any
     * already running refresh task is cancelled before a new one is issued.
     * 
     * @see AbstractContentSummaryListPropertyEditorUI#createRefreshTask()
     */
    public void refresh() {
        // Any refresh that is still running is cancelled first, so only the latest one does its
        // work. The finished listener clears the field once a task ends.
        if (mRefreshTask != null && !mRefreshTask.isDone()) {
            mRefreshTask.cancel(true);
        }
        mRefreshTask = createRefreshTask();
        mRefreshTask.addTaskListener(new TaskListener.Adapter<Void, Void>() {
            @Override
            public void finished(TaskEvent<Void> pEvent) {
                mRefreshTask = null;
            }
        });
        mRefreshTask.execute(Application.getInstance().getContext()
                .getTaskService("secondary")); //$NON-NLS-1$
    }

    protected abstract StudioTask createRefreshTask();

    /**
     * Every selected value must be a ContentSummaryBinding. Each selected entry is opened in its
     * own editor, using the href and title of its content link.
     */
    protected final void openSelected() {
        Object[] selectedValues = mComponentList.getSelectedValues();
        for (Object value : selectedValues) {
            ContentSummaryBinding binding = (ContentSummaryBinding) value;
            ContentSummary summary = (ContentSummary) binding.getBean();
            ContentStudio
                    .getInstance()
                    .getContentEditorContainer()
                    .open(summary.getContentLink().getHref(), summary.getContentLink().getTitle());
        }
    }

    /**
     * Handles the selection of a list of ContentSummary.
     * <p>
     * - If the selection contains only one content type, the selected URIs are passed to the
     * ChangeStateUI together with that content type.
     * <p>
     * - If the selection contains different content types, only the selected URIs are passed to
     * the ChangeStateUI.
     * <p>
     * - If there is no selection, the selection of the ChangeStateUI is set to null.
     * 
     * @param pList an input parameter which contains the selected values need to be identified
     *            whether they are of same content type or not
     * @param pChangeStates the ChangeStateUI that receives the selection
     */
    private void handleSelectedContentSummaries(ComponentList pList, ChangeStateUI pChangeStates) {
        // The reference content type comes from the first selected value. For example, if the
        // selection is article, article, image, the URIs are passed without a content type. If all
        // three are articles, "article" is passed along with them.
        boolean hasOnlyOneContentType = true;
        List<URI> selectedList = new ArrayList<URI>();
        if (pList.getSelectedValue() == null) {
            pChangeStates.setSelection(null);
        } else {
            ContentSummaryBinding firstElement = ((ContentSummaryBinding) pList.getSelectedValue());
            String contentType = firstElement.getDomainValue().getDescriptor().getContentType();
            ContentSummaryBinding res;
            for (Object object : pList.getSelectedValues()) {
                res = (ContentSummaryBinding) object;
                selectedList.add(res.getDomainValue().getContentLink().getHref());
                if (!contentType.equals(res.getDomainValue().getDescriptor().getContentType())) {
                    hasOnlyOneContentType = false;
                }
            }
            if (!hasOnlyOneContentType) {
                pChangeStates.setSelection(selectedList);
            } else {
                pChangeStates.setSelection(selectedList, contentType);
            }
        }
    }

    /**
     * Selected ContentSummary (Relation) is a reference between content so duplication check is
     * important to make sure that when executing the save command the references will not be
     * duplicated.
     * 
     * @param pModel to get ordered and current number of relations
     * @param pImportedSummaries a list of ContentSummary to get the ContentSummary/Relation which
     *            are going to be added to the related content list property editor
     * @return bindings for the imported summaries that are not already in the model
     */
    private List<AbstractPropertyBinding> addRelationIfNotExist(List<AbstractPropertyBinding> pModel,
            List<ContentSummary> pImportedSummaries) {
        // Check if the list contained a newly selected relation
        // If the relation is already exists then do not add it
        Map<URI, ContentSummary> boundRelations = new HashMap<URI, ContentSummary>();
        List<AbstractPropertyBinding> newRelations = new ArrayList<AbstractPropertyBinding>();
        for (AbstractPropertyBinding binding : pModel) {
            ContentSummary contentSummary = (ContentSummary) binding.getDomainValue();
            boundRelations.put(contentSummary.getContentLink().getHref(), contentSummary);
        }
        for (ContentSummary importedSummary : pImportedSummaries) {
            if (!boundRelations.containsKey(importedSummary.getContentLink().getHref())) {
                ContentSummaryBinding binding = new ContentSummaryBinding(this.mBinding.getContentDescriptor(),
                        this.mBinding.getPropertyDescriptor().getElementDescriptor(),
                        this.mBinding.getContext());
                binding.bind(importedSummary);
                newRelations.add(binding);
            }
        }
        return newRelations;
    }

    /**
     * The remove action must preserve the focus owner, i.e. the element that was focused before
     * deletion should still be focused (if still in the list, i.e. in the general case where
     * multiple elements are deleted).
     */
    private class RemoveSelectedAction extends ConfiguredAction {

        public RemoveSelectedAction() {
            super(""); //$NON-NLS-1$
        }

        @Override
        public void actionPerformed(ActionEvent pEvent) {

            int[] selectedIndices = mComponentList.getSelectedIndices();
            if (selectedIndices.length == 0) {
                return;
            }

            AbstractPropertyBinding focusedListElement = mBinding.getListModel().get(
                    mComponentList.getLeadSelectionIndex());
            List<AbstractPropertyBinding> valuesAfter = new ArrayList<AbstractPropertyBinding>(
                    mBinding.getListModel());
            // Indices are removed from highest to lowest so that earlier removals do not shift the
            // indices still to be removed. For example, with a selection of [1, 3], index 3 is
            // removed first, then index 1.
            for (int i = selectedIndices.length - 1; i >= 0; i--) {
                valuesAfter.remove(selectedIndices[i]);
            }

            ListModificationEdit<AbstractPropertyBinding> edit = ComponentList
                    .createEdit(mComponentList, mBinding.getListModel(), valuesAfter,
                            mComponentList.getSelectionModel(), null);
            DefaultUndoManager.getDefaultUndoManager(mBinding.getContext()).addEdit(
                    new EnsureListIsVisibleUndoableEdit(edit));


            // Ensure the new lead index is set to the focused list element in the resulting model:
            int selectedIndexAfterDeletion = mBinding.getListModel().indexOf(focusedListElement);

            // - If the binding for the focused element is now removed from the list, we set the
            // focus to the element that was under the caret, unless this went out of bounds.. then
            // we set it to the last element:
            if (selectedIndexAfterDeletion == -1) {
                // Example: 5 entries with 3 and 4 selected and a lead of 4. After the removal 3
                // entries remain, so 4 is out of range and the last entry, index 2, is selected
                // instead.
                selectedIndexAfterDeletion = mComponentList.getLeadSelectionIndex();
                if (selectedIndexAfterDeletion < 0
                        || selectedIndexAfterDeletion >= mComponentList.getModel().getSize()) {
                    selectedIndexAfterDeletion = mComponentList.getModel().getSize() - 1;
                }
            }

            // This guard leaves the selection untouched when the list is now empty, because the
            // index is then -1.
            if (selectedIndexAfterDeletion >= 0
                    && selectedIndexAfterDeletion < mComponentList.getModel().getSize()) {
                mComponentList.getSelectionModel().setSelectionInterval(selectedIndexAfterDeletion,
                        selectedIndexAfterDeletion);
            }
        }
    }

    /**
     * DnD for this component works as follows:
     * <ul>
     * <li>User starts drag action from within this list</li>
     * <li>The Transferable created here holds the content summaries of the selected values; the
     * selected values themselves are kept in {@link #mExportedValues}.</li>
     * <li>Dropping the exported values into this list moves them to the drop location.</li>
     * <li>If the <code>TransferHandler</code> is notified that the move action moved data from here
     * ({@link #exportDone(JComponent, Transferable, int)}) then the exported values are removed
     * from the model in an undo edit.</li>
     * <li>If imported data has an unsupported flavor the import is rejected.</li>
     * </ul>
     */
    private class CustomTransferHandler extends DefaultTransferHandler {

        /**
         * Values exported by this component in a DnD operation. While set, an import into this
         * component moves these values to the drop location instead of adding new ones.
         */
        private Object[] mExportedValues;

        /**
         * A paste is not a drop and is treated as COPY. A URI list is accepted only for COPY,
         * never for MOVE. A content summary list is refused if any of its entries has a legacy
         * content type.
         */
        @Override
        public boolean canImport(TransferSupport pSupport) {

            if (mBinding.isReadOnly()) {
                return false;
            }

            int action;
            if (pSupport.isDrop()) {
                pSupport.setShowDropLocation(true);
                action = pSupport.getDropAction();
            } else {
                action = COPY;
            }
            switch (action) {
            case COPY:
                return (pSupport.isDataFlavorSupported(ContentSummaryTransferable.CONTENT_SUMMARY_LIST) && !hasLegacyContentSummary(pSupport))
                        || pSupport.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                        || pSupport.isDataFlavorSupported(DataFlavors.MOZ_URL)
                        || pSupport.isDataFlavorSupported(DataFlavors.URI_LIST);
            case MOVE:
                return (pSupport.isDataFlavorSupported(ContentSummaryTransferable.CONTENT_SUMMARY_LIST) && !hasLegacyContentSummary(pSupport))
                        || pSupport.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                        || pSupport.isDataFlavorSupported(DataFlavors.MOZ_URL);
            default:
                return false;
            }
        }

        /**
         * Determines if the content list of items being dropped contains legacy content type. If
         * the content list contains a legacy content type then return true else return false.
         * 
         * @param pSupport The DnD content list.
         */
        private boolean hasLegacyContentSummary(TransferSupport pSupport) {
            // If the data cannot be read, the error is printed and the method returns false.
            // Unreadable data is therefore not treated as legacy.
            try {
                Transferable transferable = pSupport.getTransferable();
                @SuppressWarnings("unchecked")
                List<ContentSummary> contentSummaries = (List<ContentSummary>) transferable.getTransferData(ContentSummaryTransferable.CONTENT_SUMMARY_LIST);
                for (ContentSummary contentSummary : contentSummaries) {
                    ContentDescriptor contentDescriptor = contentSummary.getDescriptor();
                    String contentType = contentDescriptor.getContentType();
                    if (ContentDescriptorArchetypes.isLegacyContentType(contentType)) {
                        return true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return false;
        }

        @Override
        protected Transferable createTransferable(JComponent pComponent) {
            // Returning null for another component or for an empty selection means no transfer is
            // started. mExportedValues stays set for the rest of the drag. While it is non-null,
            // importData treats a drop as a reorder within this list.
            Transferable result = null;
            if (pComponent == mComponentList) {
                // Collect data from list and save it in two structures:
                mExportedValues = mComponentList.getSelectedValues();
                if (mExportedValues.length > 0) {

                    List<ContentSummary> imagesList = new ArrayList<ContentSummary>();
                    for (Object exportedValue : mExportedValues) {
                        AbstractPropertyBinding binding = (AbstractPropertyBinding) exportedValue;
                        ContentSummary image = (ContentSummary) binding.getDomainValue();
                        imagesList.add(image);
                    }
                    result = new ContentSummaryTransferable(
                            imagesList.toArray(new ContentSummary[imagesList.size()]));
                }
            }
            return result;
        }

        @Override
        public int getSourceActions(JComponent pComponent) {
            // move and copy objects:
            return MOVE | COPY;
        }

        @Override
        public boolean importData(TransferSupport pSupport) {

            // Get priority flavor and update data accordingly:

            int insertAt;
            // For a drop, the target index is the JList insert position. For a paste, the new
            // entries go at the lead selection, or at 0 when there is no lead.
            if (pSupport.isDrop()) {
                TransferHandler.DropLocation dropLocation = pSupport.getDropLocation();
                if (dropLocation instanceof JList.DropLocation) {
                    insertAt = ((JList.DropLocation) dropLocation).getIndex();
                } else {
                    insertAt = 0;
                }
            } else {
                insertAt = Math.max(0, mComponentList.getLeadSelectionIndex());
            }

            try {
                // A non-null value marks a drag that started in this list. Its values are moved
                // rather than added again.
                if (mExportedValues != null) {
                    try {
                        // Update component list model to reflect move operation:
                        mComponentList.setKeepEditors(true);

                        List<AbstractPropertyBinding> relationsAfterImport = new ArrayList<AbstractPropertyBinding>(
                                mBinding.getListModel());
                        ArrayListListModel<AbstractPropertyBinding> model = mBinding.getListModel();
                        // Each moved value that sat before the drop point shifts that point one to
                        // the left. Example: in [A, B, C, D], A and B are dropped at 3. After the
                        // removals the insert point is 1, and the result is [C, A, B, D].
                        for (Object exportedValue : mExportedValues) {
                            AbstractPropertyBinding binding = (AbstractPropertyBinding) exportedValue;
                            // Implicitly removes the object at the index where binding was found:
                            int index = relationsAfterImport.indexOf(binding);
                            relationsAfterImport.remove(index);
                            // Shift index at which we're inserting any extraneous values one to the
                            // left if index of current element (where drop occurred) is greater
                            // than
                            // index of binding :
                            if (insertAt > index) {
                                insertAt--;
                            }
                        }

                        // The moved values are inserted one after another, so they keep their
                        // selection order. A negative insert point puts each value at the front.
                        for (Object exportedValue : mExportedValues) {
                            if (insertAt >= 0) {
                                relationsAfterImport.add(insertAt++,
                                        (AbstractPropertyBinding) exportedValue);
                            } else {
                                relationsAfterImport.add(0, (AbstractPropertyBinding) exportedValue);
                            }
                        }

                        // Dropping values back onto their own position gives an equal list, and no
                        // undo edit is registered in that case.
                        boolean modelChanged = !model.equals(relationsAfterImport);

                        if (modelChanged) {

                            // After the move, the moved values are selected at their new indices.
                            int[] selection = new int[mExportedValues.length];
                            for (int i = 0; i < selection.length; i++) {
                                selection[i] = relationsAfterImport.indexOf(mExportedValues[i]);
                            }

                            ListModificationEdit<AbstractPropertyBinding> edit = ComponentList
                                    .createEdit(mComponentList, model, relationsAfterImport,
                                            mComponentList.getSelectionModel(), selection);
                            DefaultUndoManager.getDefaultUndoManager(mBinding.getContext())
                                    .addEdit(new EnsureListIsVisibleUndoableEdit(edit));
                        }

                    } finally {
                        mComponentList.setKeepEditors(false);
                        // The field is cleared even if the move fails. Because it is cleared here,
                        // the later exportDone call for this same drag finds null and does not
                        // remove the moved values.
                        mExportedValues = null;
                    }

                } else if (pSupport.isDataFlavorSupported(ContentSummaryTransferable.CONTENT_SUMMARY_LIST)) {
                    @SuppressWarnings("unchecked")
                    List<ContentSummary> importedSummaries = (List<ContentSummary>) pSupport.getTransferable().getTransferData(
                            ContentSummaryTransferable.CONTENT_SUMMARY_LIST);
                    // Summaries coming from another list are added only if their href is not
                    // already present.
                    addContentSummaries(importedSummaries, insertAt);

                } else if (pSupport.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {

                    @SuppressWarnings("unchecked")
                    List<File> files = (List<File>) pSupport.getTransferable().getTransferData(
                            DataFlavor.javaFileListFlavor);
                    handleFileImport(files, insertAt);

                } else if (pSupport.isDataFlavorSupported(DataFlavors.URI_LIST)) {
                    String transferData = (String) pSupport.getTransferable().getTransferData(DataFlavors.URI_LIST);

                    // "file:" URIs are checked first; only if there are none are the URIs
                    // downloaded:
                    List<File> files1 = DataFlavors.toJavaFileList(transferData);
                    if (files1.isEmpty()) {
                        List<URI> uris = URIListUtil.toURIList(transferData);
                        DownloadURIAndImportTask uriTask = new DownloadURIAndImportTask(uris,
                                insertAt);
                        uriTask.execute();
                    } else {
                        handleFileImport(files1, insertAt);
                    }
                } else if (pSupport.isDataFlavorSupported(DataFlavors.MOZ_URL)) {
                    // The dropped text is a single link; only http links are downloaded and
                    // imported.
                    Reader reader = DataFlavor.getTextPlainUnicodeFlavor().getReaderForText(
                            pSupport.getTransferable());
                    String out = IOUtils.toString(reader);
                    // The text is read as plain Unicode. Only text starting with "http" is
                    // downloaded, which covers https as well; anything else rejects the drop.
                    if (out.startsWith("http")) { //$NON-NLS-1$
                        try {
                            List<URI> uris = Arrays.asList(URI.create(out));
                            DownloadURIAndImportTask uriTask = new DownloadURIAndImportTask(uris,
                                    insertAt);
                            ContentStudio.getInstance().getContext().getTaskService().execute(uriTask.getTask());
                        } catch (Exception up) {
                            // do nothing
                            return false;
                        }
                    } else {
                        return false;
                    }

                } else {
                    // Some unsupported flavor:
                    return false;
                }

            } catch (UnsupportedFlavorException ufe) {
                ufe.printStackTrace();
                return false;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return false;
            } catch (Throwable t) {
                t.printStackTrace();
                return false;
            }

            // make sure the item at the current lead selection is visible:
            mComponentList.ensureIndexIsVisible(mComponentList.getLeadSelectionIndex());

            return true;
        }

        @Override
        protected void exportDone(JComponent pSource, Transferable pData, int pAction) {
            try {
                // This applies only to a MOVE whose values were not already handled as a reorder
                // by importData in this list. A COPY leaves the source list unchanged.
                if (pAction == MOVE && mExportedValues != null) {

                    ArrayListListModel<AbstractPropertyBinding> model = mBinding.getListModel();
                    List<AbstractPropertyBinding> valuesAfter = new ArrayList<AbstractPropertyBinding>(
                            model);

                    // The lead or selected index might be incorrect at this point (if part of the
                    // selected items were removed). Therefore don't use the index within the JList
                    // (since it will be outdated at this point). Instead remove the binding
                    // themselves from the underlying model:
                    for (Object bindingObject : mExportedValues) {
                        AbstractPropertyBinding binding = (AbstractPropertyBinding) bindingObject;
                        // Values are matched by equality in the current model. A value that is no
                        // longer present is skipped.
                        int index = valuesAfter.indexOf(binding);
                        if (index >= 0) {
                            valuesAfter.remove(index);
                        }
                    }

                    // Only add an undo edit if the model actually changed:
                    if (!model.equals(valuesAfter)) {
                        EnsureListIsVisibleUndoableEdit edit = new EnsureListIsVisibleUndoableEdit(
                                ComponentList.createEdit(mComponentList, model, valuesAfter,
                                        mComponentList.getSelectionModel(), null));
                        UndoableEdit newEdit = edit;
                        DefaultUndoManager undoManager = DefaultUndoManager.getDefaultUndoManager(mBinding.getContext());

                        // Combine with the last edit into a compound edit if that edit added
                        // content summaries:
                        UndoableEdit lastEdit = undoManager.getLastEdit();
                        // If the drop target last registered an edit that added content summaries,
                        // that edit and this removal are combined into one compound edit. A single
                        // undo then reverts both the add and the removal.
                        if (lastEdit instanceof EnsureListIsVisibleUndoableEdit
                                && ((EnsureListIsVisibleUndoableEdit) lastEdit).getEdit() instanceof ContentSummaryListModificationEdit) {
                            CompoundEdit compoundEdit = new CompoundEdit();
                            compoundEdit.addEdit(undoManager.getAndRemoveLastEdit());
                            compoundEdit.addEdit(edit);
                            compoundEdit.end();
                            newEdit = compoundEdit;
                        }
                        undoManager.addEdit(newEdit);
                    }
                }
            } finally {

                mExportedValues = null;
            }
        }

        /**
         * Files are grouped by the content type they map to, and each group is imported through
         * the same task. Files passed in here are never deleted.
         */
        private void handleFileImport(List<File> pImageFiles, int pInsertAt) {

            Map<URI, List<File>> groupedFiles = FileDnDUtil.getFilesGroupedByContentType(pImageFiles);
            doFileImport(groupedFiles, pInsertAt, false);
        }

        private void doFileImport(final Map<URI, List<File>> pGroupedFiles, int pInsertAt,
                boolean pDeleteFilesWhenDone) {
            ImportFilesTask task = new ImportFilesTask(pGroupedFiles,
                    AbstractContentSummaryListPropertyEditorUI.this,
                    AbstractContentSummaryListPropertyEditorUI.this.getBinding(), pInsertAt);
            // Only downloaded temporary files are deleted, and only once the import task has
            // finished. The results of the individual deletes are ignored.
            if (pDeleteFilesWhenDone) {
                task.addTaskListener(new TaskListener.Adapter<Void, Map.Entry<ContentSummary, Content>>() {
                    @Override
                    public void finished(TaskEvent<Void> pEvent) {
                        Collection<List<File>> files = pGroupedFiles.values();
                        for (List<File> fileList : files) {
                            for (File file : fileList) {
                                file.delete();
                            }
                        }
                    }
                });
            }
            task.execute();
        }

        /**
         * Downloads the URIs and imports the downloaded files into this list. The downloaded files
         * are deleted when the import is finished.
         */
        private class DownloadURIAndImportTask extends DownloadURITask {

            private final int mInsertAt;

            public DownloadURIAndImportTask(List<URI> pUris, int pInsertAt) throws IOException {
                super(pUris);
                mInsertAt = pInsertAt;
            }

            /**
             * Each batch of downloaded files that is delivered starts its own import at the same
             * insert index. Those files are deleted when that import finishes.
             */
            @Override
            protected void process(List<Map.Entry<String, File>> pValues) {
                super.process(pValues);

                Map<URI, List<File>> endpoints = FileDnDUtil.getEndpointsForFiles(pValues);
                doFileImport(endpoints, mInsertAt, true);
            }
        }
    }

    /**
     * Only summaries whose href is not yet in the list are inserted. The new ones are inserted at
     * pInsertAt and then selected. For example, inserting 3 new entries at 2 selects indices 2, 3
     * and 4.
     */
    private void addContentSummaries(List<ContentSummary> pContentSummaryList, int pInsertAt) {
        List<AbstractPropertyBinding> modelAfter = new ArrayList<AbstractPropertyBinding>(
                mBinding.getListModel());

        // addRelationIfNotExist returns list of newly created relations
        List<AbstractPropertyBinding> addedRelationsBinding = addRelationIfNotExist(
                mBinding.getListModel(), pContentSummaryList);

        modelAfter.addAll(pInsertAt, addedRelationsBinding);

        // Select the added relations
        int[] selection = new int[addedRelationsBinding.size()];
        for (int i = 0; i < selection.length; i++) {
            selection[i] = pInsertAt + i;
        }

        // The list keeps its editors while the edit writes the model, and is reset after each
        // apply.
        ContentSummaryListModificationEdit edit = new ContentSummaryListModificationEdit(
                mBinding.getListModel(), modelAfter, mComponentList.getSelectionModel(), selection) {
            @Override
            protected void set(List<AbstractPropertyBinding> values, int[] selection,
                    int anchorIndex, int leadIndex, boolean adjusting) {
                mComponentList.setKeepEditors(true);
                super.set(values, selection, anchorIndex, leadIndex, adjusting);
                mComponentList.setKeepEditors(false);
            }
        };
        // The edit is wrapped so that undoing or redoing it also shows the relations panel.
        DefaultUndoManager.getDefaultUndoManager(mBinding.getContext()).addEdit(
                new EnsureListIsVisibleUndoableEdit(edit));
    }

    /**
     * Wraps an edit and shows the relations panel after the edit is undone or redone.
     */
    private static class EnsureListIsVisibleUndoableEdit implements UndoableEdit {

        private final UndoableEdit mEdit;

        public EnsureListIsVisibleUndoableEdit(UndoableEdit pEdit) {
            mEdit = pEdit;
        }

        @Override
        public void undo() throws CannotUndoException {
            mEdit.undo();
            showRelationsPanels();
        }

        @Override
        public boolean canUndo() {
            return mEdit.canUndo();
        }

        @Override
        public void redo() throws CannotRedoException {
            mEdit.redo();
            showRelationsPanels();
        }

        @Override
        public boolean canRedo() {
            return mEdit.canRedo();
        }

        @Override
        public void die() {
            mEdit.die();
        }

        @Override
        public boolean addEdit(UndoableEdit pAnEdit) {
            return mEdit.addEdit(pAnEdit);
        }

        @Override
        public boolean replaceEdit(UndoableEdit pAnEdit) {
            return mEdit.replaceEdit(pAnEdit);
        }

        @Override
        public boolean isSignificant() {
            return mEdit.isSignificant();
        }

        @Override
        public String getPresentationName() {
            return mEdit.getPresentationName();
        }

        @Override
        public String getUndoPresentationName() {
            return mEdit.getUndoPresentationName();
        }

        @Override
        public String getRedoPresentationName() {
            return mEdit.getRedoPresentationName();
        }

        private void showRelationsPanels() {
            ContentStudio.getInstance().getToggleRelationsPanelAction()
                    .putValue(Action.SELECTED_KEY, Boolean.TRUE);
        }

        /**
         * exportDone uses this to check the type of the wrapped edit when deciding whether to
         * merge edits.
         */
        UndoableEdit getEdit() {
            return mEdit;
        }
    }

    /**
     * Its type marks an edit that added content summaries. exportDone looks for that type to
     * combine the source list's removal with the preceding add.
     */
    private class ContentSummaryListModificationEdit extends
            ListModificationEdit<AbstractPropertyBinding> {

        public ContentSummaryListModificationEdit(ArrayListListModel<AbstractPropertyBinding> pModel,
                List<AbstractPropertyBinding> pNewValues, ListSelectionModel pSelectionModel,
                int[] pNewSelection) {
            super(pModel, pNewValues, pSelectionModel, null, pNewSelection);
        }
    }

}
