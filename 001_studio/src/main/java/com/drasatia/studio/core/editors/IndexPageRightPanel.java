/*
 * Builds the right-hand side of the index page editor: an editor for the node selected in the tree
 * fills the upper cell, and a page options button for the root group's options sits below it. A
 * tree selection listener disposes the previous node editor and creates one that matches the
 * selected node. It then plugs that editor's bindings into a mediator binding registered with the
 * content editor's root binding, so read, write and read-only changes reach whichever editor is
 * current. Root group options live in their own property binding, which copies option maps between
 * the content, a group and a private map. The button opens a dialog on a group built from the root
 * group and stores the accepted options back. The button's enabled state is recomputed whenever
 * read-only flags or the root group descriptor change.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.domain.Content;
import com.drasatia.domain.ContentBase;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.Property;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.index.Area;
import com.drasatia.domain.index.Element;
import com.drasatia.domain.index.Group;
import com.drasatia.domain.index.GroupDescriptor;
import com.drasatia.domain.index.ListTeaser;
import com.drasatia.domain.index.Teaser;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.binding.MapPropertyBinding;
import com.drasatia.studio.core.index.AbstractIndexPageNode;
import com.drasatia.studio.core.index.AreaEditor;
import com.drasatia.studio.core.index.GroupEditor;
import com.drasatia.studio.core.index.IndexPageTreeModel;
import com.drasatia.studio.core.index.ListTeaserEditor;
import com.drasatia.studio.core.index.NodeEditor;
import com.drasatia.studio.core.index.TeaserEditor;
import com.drasatia.studio.core.locking.LockManager;
import com.drasatia.studio.editors.ContentEditorContainer;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.binding.AbstractBinding;
import com.drasatia.swing.binding.Binding;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.binding.BindingStateHelper;
import com.drasatia.swing.layout.VerticalLayout;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.jdesktop.application.Application;

class IndexPageRightPanel extends EditorPanel implements Disposable {

    /**
     * Editor for the currently selected tree node. It is null when nothing suitable is selected.
     * It is replaced and disposed on every selection change that is not ignored, and again in
     * dispose.
     */
    private NodeEditor mNodeEditor;
    /**
     * Registered with the root binding and handed to the tree UI. It forwards to the bindings of
     * whichever node editor is current.
     */
    private MediatorBinding mFakeBinding;

    private RootGroupOptionsBinding mRootGroupOptionsBinding;
    private JButton mRootGroupOptionsButton;
    private Action mShowRootOptionsAction;

    private final IndexPagePropertyEditorUI mTreeUI;
    /**
     * Child of the content editor's recorder. Each node editor gets its own child of it, and
     * dispose releases everything through disposeAll.
     */
    private final ResourceRecorder mResourceRecorder;
    /**
     * Its value is cast to GroupDescriptor when deciding whether the root group has options.
     */
    private final AbstractPropertyBinding mRootGroupBinding;

    private JLabel mPageLabel;
    /**
     * Lead path of the last handled selection. It is used to ignore repeated events for the same
     * path and to ask the tree UI whether that path is enabled.
     */
    private TreePath mPath;

    public IndexPageRightPanel(
            final IndexPageContentEditor pIndexPageContentEditor,
            final IndexPagePropertyEditorUI pTreeUI,
            final AbstractPropertyBinding pRootGroupBinding) {
        super(pIndexPageContentEditor);
        mTreeUI = pTreeUI;
        mRootGroupBinding = pRootGroupBinding;
        mResourceRecorder = getContentEditor().getResourceRecorder()
                .createChild();
        SwingHelper.initialize(this);
    }

    @Override
    protected void registerLocks(LockManager pLockManager) {
        // Uses the options binding created in initListeners and the label created in
        // createPageOptionsPanel, so both of those must have run before locks are registered.
        getContentEditor().registerPropertyLockController(
                "com.drasatia.index-page.root-group.options",
                mRootGroupOptionsBinding, mPageLabel);
    }

    public void initModels() {
    }

    public void initCommands() {
        // Must run before initListeners, which attaches this action to the button.
        mShowRootOptionsAction = new ShowRootOptionsAction();
    }

    public void initComponents() {
        mRootGroupOptionsButton = new JButton(getString("rootGroupOptions"));
        // Stays disabled until refreshRootGroupOptionsUI finds options and a writable state.
        mRootGroupOptionsButton.setEnabled(false);
    }

    public void initListeners() {
        // A read-only change on the whole content affects both the node editor and the page
        // options button.
        getContentEditor().getRootBinding().addPropertyChangeListener(
                "readOnly", new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent pEvent) {
                        setComponentState();
                        refreshRootGroupOptionsUI();
                    }
                });

        // Adding the mediator to the root binding lets content-level read and write reach the
        // current node editor without re-registering on every selection.
        mFakeBinding = new MediatorBinding();
        getContentEditor().getRootBinding().addBinding(mFakeBinding);
        mTreeUI.setNodeEditorBinding(mFakeBinding);

        // The content is passed as context, so reads resolve through the ContentBase branch of
        // toOptions.
        mRootGroupOptionsBinding = new RootGroupOptionsBinding(
                getContentEditor().getContentDescriptor(),
                mTreeUI.getPropertyDescriptor(),
                getContentEditor().getContent());
        getContentEditor().getRootBinding().addBinding(
                mRootGroupOptionsBinding);
        mRootGroupOptionsButton.addActionListener(mShowRootOptionsAction);

        // A different root group descriptor may add or remove option properties, so the button
        // state is rechecked.
        mRootGroupBinding.addPropertyChangeListener("value",
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent pEvent) {
                        refreshRootGroupOptionsUI();
                    }
                });

        mRootGroupOptionsBinding.addPropertyChangeListener("readOnly",
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent pEvent) {
                        refreshRootGroupOptionsUI();
                    }
                });

        // One shared listener recomputes the node editor's read-only state when tree editability
        // or the read-only areas change.
        PropertyChangeListener listener = new PropertyChangeListener() {

            @Override
            public void propertyChange(final PropertyChangeEvent pEvent) {
                setComponentState();
            }
        };

        mTreeUI.getTree().addPropertyChangeListener("editable", listener);
        mTreeUI.getBinding().addPropertyChangeListener("readOnlyAreas",
                listener);
    }

    private void refreshRootGroupOptionsUI() {
        // All three conditions must hold. For example, a descriptor with two option properties but
        // a read-only options binding (as a lock might set it) leaves the button disabled.
        mRootGroupOptionsButton
                .setEnabled(isRootGroupHavingOptions()
                        && !getContentEditor().getRootBinding().isReadOnly()
                        && !mRootGroupOptionsBinding.isReadOnly());
    }

    /**
     * Returns true only when the descriptor exists, has an options descriptor, and that options
     * descriptor lists at least one child property. A null or empty list gives false.
     */
    private boolean isRootGroupHavingOptions() {
        boolean hasOptions = false;
        GroupDescriptor rootGroupDescriptor = (GroupDescriptor) mRootGroupBinding
                .getValue();
        if (rootGroupDescriptor != null
                && rootGroupDescriptor.getOptionsDescriptor() != null) {
            List<PropertyDescriptor> childPropDesc = rootGroupDescriptor
                    .getOptionsDescriptor().getChildPropertyDescriptors();
            if (childPropDesc != null && !childPropDesc.isEmpty()) {
                hasOptions = true;
            }
        }
        return hasOptions;
    }

    private void setComponentState() {
        // Before the first selection, or when the selection produced no editor, there are no child
        // bindings to toggle.
        if (mNodeEditor == null || mPath == null) {
            return;
        }

        // The editor is writable only if the content is writable, the tree is editable and the
        // tree UI enables this particular path. A path in a read-only area, for example, yields
        // read-only.
        boolean enabled = !getContentEditor().getRootBinding().isReadOnly()
        && mTreeUI.getTree().isEditable() && mTreeUI.isEnabled(mPath);

        // The mediator passes the flag on to every node editor binding currently attached.
        mFakeBinding.setReadOnly(!enabled);
    }

    private JPanel createPageOptionsPanel() {
        mPageLabel = new JLabel(getString("pageOptions"));
        mPageLabel.setHorizontalTextPosition(JLabel.LEFT);
        mPageLabel.setFont(mPageLabel.getFont().deriveFont(Font.BOLD));

        CellConstraints cellConstraints = new CellConstraints();

        // Stacks the bold label above the button row with a 2-pixel gap.
        JPanel pageOptionsPanel = new JPanel(new VerticalLayout(2, false));
        pageOptionsPanel.add(mPageLabel);

        // Two columns: a 2dlu indent, then the button at its default width.
        PanelBuilder rootGroupPanelBuilder = new PanelBuilder(new FormLayout(
                "2dlu, f:d:n", "f:p:g"));
        rootGroupPanelBuilder.add(mRootGroupOptionsButton,
                cellConstraints.xy(2, 1));

        pageOptionsPanel.add(rootGroupPanelBuilder.getPanel());
        return pageOptionsPanel;
    }

    public void initLayout() {
        CellConstraints cc = new CellConstraints();
        // One column and three rows. The growing row 1 holds the node editor, row 2 is a 4dlu gap,
        // and row 3 holds the page options at preferred height.
        setLayout(new FormLayout("f:0:g", "f:0:g, 4dlu, p"));
        JPanel pagePanel = new JPanel(new BorderLayout());
        // A light grey top line separates the page options from the node editor above.
        pagePanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY),
                Borders.DLU2_BORDER));

        JPanel pageOptionsPanel = this.createPageOptionsPanel();

        pagePanel.add(pageOptionsPanel, BorderLayout.SOUTH);
        add(pagePanel, cc.xy(1, 3));

        final JTree tree = mTreeUI.getTree();

        tree.getSelectionModel().addTreeSelectionListener(
                new TreeSelectionListener() {

                    @Override
                    public void valueChanged(final TreeSelectionEvent e) {
                        TreePath path = e.getNewLeadSelectionPath();
                        // A repeated event for the same lead path keeps the current editor instead
                        // of disposing and rebuilding it.
                        if (path != null && path.equals(mPath)) {
                            return;
                        }
                        // The old editor is removed and disposed before any new one is built, even
                        // when the new path is null.
                        if (mNodeEditor != null) {
                            IndexPageRightPanel.this.remove(mNodeEditor
                                    .getRootComponent());
                            mNodeEditor.dispose();
                            mNodeEditor = null;
                        }

                        Binding<Object> valueBinding = null;
                        MapPropertyBinding optionsBinding = null;
                        MapPropertyBinding groupOptionsBinding = null;

                        // An editor is only built for exactly one selected row. With no selection
                        // or several selected rows, mNodeEditor stays null and the mediator is
                        // cleared below.
                        if (path != null
                                && tree.getSelectionRows() != null
                                && tree.getSelectionRows().length == 1) {

                            AbstractIndexPageNode<?> node = (AbstractIndexPageNode<?>) path
                                    .getLastPathComponent();
                            IndexPageTreeModel model = (IndexPageTreeModel) tree
                                    .getModel();
                            // All node editors share the undo manager of this content.
                            DefaultUndoManager undoManager = DefaultUndoManager
                                    .getDefaultUndoManager(getContentEditor()
                                            .getContent());

                            PropertyEditorFactory propertyEditorFactory = getContentEditor()
                                    .getContainer().getPropertyEditorFactory();

                            // Teaser and group nodes carry a Property of an Element, while area
                            // nodes carry the Area itself.
                            if (node.isTeaserNode() || node.isGroupNode()) {
                                @SuppressWarnings("unchecked")
                                Property<? extends Element> selectedProperty = (Property<? extends Element>) node
                                        .getNodeValue();
                                Element selectedElement = selectedProperty
                                        .getValue();
                                // An element without a parent gets no editor, so the panel stays
                                // empty for it.
                                if (selectedElement.getParent() != null) {
                                    // The ListTeaser test comes before the Teaser test. Because
                                    // instanceof matches subtypes, a ListTeaser that is also a
                                    // Teaser would otherwise get the plain teaser editor.
                                    if (selectedElement instanceof ListTeaser) {
                                        @SuppressWarnings("unchecked")
                                        Property<ListTeaser> property = (Property<ListTeaser>) selectedProperty;
                                        mNodeEditor = new ListTeaserEditor(
                                                model,
                                                property,
                                                undoManager,
                                                mResourceRecorder
                                                        .createChild(),
                                                propertyEditorFactory);
                                    } else if (selectedElement instanceof Teaser) {
                                        @SuppressWarnings("unchecked")
                                        Property<Teaser> property = (Property<Teaser>) selectedProperty;
                                        mNodeEditor = new TeaserEditor(model,
                                                property, undoManager,
                                                mResourceRecorder
                                                        .createChild(),
                                                propertyEditorFactory);
                                    } else if (selectedElement instanceof Group
                                            && ((Element) selectedProperty
                                                    .getValue()).getParent() != null) {
                                        @SuppressWarnings("unchecked")
                                        Property<Group> property = (Property<Group>) selectedProperty;
                                        mNodeEditor = new GroupEditor(model,
                                                property, undoManager,
                                                mResourceRecorder
                                                        .createChild(),
                                                propertyEditorFactory);

                                        // Only a group editor supplies a group options binding;
                                        // for other editors it stays null and the mediator
                                        // detaches any earlier one.
                                        groupOptionsBinding = ((GroupEditor) mNodeEditor)
                                                .getGroupOptionsBinding();
                                    }
                                }
                            } else if (node.isAreaNode()) {
                                Area area = (Area) node.getNodeValue();
                                mNodeEditor = new AreaEditor(model, area,
                                        undoManager,
                                        mResourceRecorder.createChild(),
                                        propertyEditorFactory);
                            }
                        }

                        // The new editor goes into the growing row 1. Passing its bindings, or
                        // nulls, to the mediator also detaches the previous editor's bindings.
                        if (mNodeEditor != null) {
                            valueBinding = mNodeEditor.getRootBinding();
                            optionsBinding = mNodeEditor.getOptionsBinding();
                            IndexPageRightPanel.this.add(mNodeEditor
                                    .getRootComponent(), cc.xy(1, 1));
                        }
                        mFakeBinding.setBindings(valueBinding, optionsBinding,
                                groupOptionsBinding);
                        revalidate();
                        repaint();
                        // mPath is updated before setComponentState, which then applies the
                        // read-only state for the new path.
                        mPath = path;
                        setComponentState();
                    }
                });
    }

    private String getString(final String pName) {
        // The key is prefixed with the runtime class name, so "pageOptions" is looked up as that
        // name followed by ".pageOptions".
        return Application.getInstance().getContext().getResourceMap()
                .getString(getClass().getName() + "." + pName);
    }

    public void initState() {
    }

    @Override
    public JComponent getRootComponent() {
        return this;
    }

    @Override
    public IndexPageContentEditor getContentEditor() {
        return (IndexPageContentEditor) super.getContentEditor();
    }

    public AbstractBinding<Object> getBinding() {
        // Returns the root group options binding, not the mediator.
        return mRootGroupOptionsBinding;
    }

    /**
     * Has no bean of its own, so bind, unbind and getBean do nothing. read, write and setReadOnly
     * fan out to up to three child bindings, and it listens to each child to mirror its state.
     */
    private class MediatorBinding extends AbstractBinding<Object> implements
            BindingListener<Object> {

        private Binding<Object> mValueBinding;
        private MapPropertyBinding mOptionsBinding;
        private MapPropertyBinding mGroupOptionsBinding;

        public void bindingUpdated(
                final BindingEvent<Object> pEvent) {
            // Takes the state of whichever child fired last rather than a combination, filtered
            // through setState's invalid-to-valid mapping.
            setState(pEvent.getNewState());
        }

        @Override
        public void bind(final Object pBean) {
        }

        @Override
        public Object unbind() {
            return null;
        }

        @Override
        public Object getBean() {
            return null;
        }

        @Override
        public void read() {
            if (mValueBinding != null) {
                mValueBinding.read();
            }
            if (mOptionsBinding != null) {
                mOptionsBinding.read();
            }
            if (mGroupOptionsBinding != null) {
                mGroupOptionsBinding.read();
            }
            // After reading, the state is reset to unedited whatever the children reported.
            setState(BindingState.BOUND_UNEDITED);
        }

        @Override
        public void write() {
            if (mValueBinding != null) {
                mValueBinding.write();
            }
            if (mOptionsBinding != null) {
                mOptionsBinding.write();
            }
            if (mGroupOptionsBinding != null) {
                mGroupOptionsBinding.write();
            }
            // After writing, the state is likewise reset to unedited.
            setState(BindingState.BOUND_UNEDITED);
        }

        @Override
        public void writeTo(final Object pBean) {
            writeTo(pBean, false);
        }

        public void writeTo(
                final Object pBean, boolean pIgnoreInvalid) {
            // Looks up the content's INDEX_PAGE property as a Group and lets the node editor write
            // into it. With no editor this does nothing. pIgnoreInvalid is passed through
            // unchanged.
            if (mNodeEditor != null) {
                Content content = (Content) pBean;
                Group rootGroup = (Group) content
                        .getProperty(ContentDescriptorArchetypes.INDEX_PAGE);
                mNodeEditor.writeTo(rootGroup, pIgnoreInvalid);
            }
        }

        public void setValueBinding(
                final Binding<Object> pBinding) {
            // The listener is removed from the old binding before the new one is stored, so a
            // replaced binding no longer drives the mediator's state. Passing the same binding
            // removes and then re-adds it.
            if (mValueBinding != null) {
                mValueBinding.removeBindingListener(this);
            }
            mValueBinding = pBinding;
            if (mValueBinding != null) {
                mValueBinding.addBindingListener(this);
            }
        }

        public void setOptionsBinding(
                final MapPropertyBinding pBinding) {
            if (mOptionsBinding != null) {
                mOptionsBinding.removeBindingListener(this);
            }
            mOptionsBinding = pBinding;
            if (mOptionsBinding != null) {
                mOptionsBinding.addBindingListener(this);
            }
        }

        private void setGroupOptionsBinding(
                final MapPropertyBinding pBinding) {
            if (mGroupOptionsBinding != null) {
                mGroupOptionsBinding.removeBindingListener(this);
            }
            mGroupOptionsBinding = pBinding;
            if (mGroupOptionsBinding != null) {
                mGroupOptionsBinding.addBindingListener(this);
            }
        }

        public void setBindings(
                final Binding<Object> pValueBinding,
                final MapPropertyBinding pOptionsBinding,
                final MapPropertyBinding pGroupOptionsBinding) {
            setValueBinding(pValueBinding);
            setOptionsBinding(pOptionsBinding);
            setGroupOptionsBinding(pGroupOptionsBinding);
            // The state is only seeded from the children while the mediator is unbound. The most
            // significant of the three child states is used, and a null child counts as UNBOUND.
            if (getState() == BindingState.UNBOUND) {
                setState(BindingStateHelper.selectMostSignificantState(
                        pValueBinding != null ? pValueBinding.getState()
                                : BindingState.UNBOUND,
                        pOptionsBinding != null ? pOptionsBinding.getState()
                                : BindingState.UNBOUND,
                        pGroupOptionsBinding != null ? pGroupOptionsBinding
                                .getState() : BindingState.UNBOUND));
            }
        }

        // Invalid states of the node editor are reported as their valid counterparts.
        @Override
        protected void setState(BindingState pState) {
            // For example, BOUND_UNEDITED_INVALID becomes BOUND_UNEDITED, while every state not
            // listed passes through unchanged.
            switch (pState) {
            case BOUND_EDITED_INVALID:
                pState = BindingState.BOUND_EDITED_VALID;
                break;
            case BOUND_UNEDITED_INVALID:
                pState = BindingState.BOUND_UNEDITED;
                break;
            }
            super.setState(pState);
        }

        @Override
        public void setReadOnly(final boolean pReadOnly) {
            // Only the bindings attached at the time of the call are updated. After a selection
            // change, setComponentState applies the flag to the new ones.
            super.setReadOnly(pReadOnly);
            if (mValueBinding != null) {
                mValueBinding.setReadOnly(pReadOnly);
            }
            if (mOptionsBinding != null) {
                mOptionsBinding.setReadOnly(pReadOnly);
            }
            if (mGroupOptionsBinding != null) {
                mGroupOptionsBinding.setReadOnly(pReadOnly);
            }
        }
    }

    @Override
    public void dispose() {
        if (mNodeEditor != null) {
            // The editor is disposed first; the mediator then drops its listeners from the
            // editor's bindings, and finally every recorded resource is released.
            mNodeEditor.dispose();
            mNodeEditor = null;
        }
        mFakeBinding.setBindings(null, null, null);
        mResourceRecorder.disposeAll();
    }

    private class ShowRootOptionsAction extends AbstractAction {

        @Override
        public void actionPerformed(final ActionEvent e) {

            ContentEditorContainer editorContainer = getContentEditor()
                    .getContainer();

            JFrame mainFrame = editorContainer.getApplication().getMainFrame();

            // A new Group is built from the root group, and writeTo fills that group's options map
            // with the binding's current value. The dialog edits this group.
            Group group = new Group(getRootGroup());
            mRootGroupOptionsBinding.writeTo(group);
            GroupOptionsDialog groupOptionDialog = new GroupOptionsDialog(mainFrame,
                    new Property<Group>(group), mResourceRecorder,
                    editorContainer.getPropertyEditorFactory());

            groupOptionDialog.setVisible(true);

            // On cancel the binding is left unchanged; otherwise the group's options map becomes
            // the binding's new value.
            if (!groupOptionDialog.isCanceled()) {
                mRootGroupOptionsBinding.setValue(group.getOptions());
            }
        }
    }

    private Group getRootGroup() {
        @SuppressWarnings("unchecked")
        AbstractIndexPageNode<Property<Group>> pageNode = (AbstractIndexPageNode<Property<Group>>) mTreeUI
                .getTree().getModel().getRoot();
        return (Group) pageNode.getNodeValue().getValue();
    }
    
    /**
     * Holds the root group options as a Map from option name to value.
     */
    private class RootGroupOptionsBinding extends AbstractPropertyBinding {

        public RootGroupOptionsBinding(
                final ContentDescriptor pContentDescriptor,
                final PropertyDescriptor pPropertyDescriptor, Object pContext) {
            super(pContentDescriptor, pPropertyDescriptor, pContext);
        }

        @Override
        public boolean isEmpty() {
            // A null map and an empty map both count as empty.
            Map<String, Object> value = getValue();
            return (value == null) || (value.isEmpty());
        }

        @Override
        protected boolean isValid() {
            // Validity is never checked, so this binding never reports an invalid state.
            return true;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Map<String, Object> getValue() {
            return (Map<String, Object>) super.getValue();
        }
        
        private Map<String, Object> toOptions(final Object pBean) {
            // A ContentBase is resolved to its property for this binding's descriptor, and that
            // value is resolved again. For example, content leads to its root group, which leads
            // to the group's options map.
            if (pBean instanceof ContentBase) {
                ContentBase contentBase = (ContentBase) pBean;
                return toOptions(contentBase.getProperty(getPropertyDescriptor()));
            } 
            // A Group is resolved to its options, which are resolved again.
            if (pBean instanceof Group) {
                Group group = (Group) pBean;                
                return toOptions(group.getOptions());
            } 
            // A Map is used as it is. Any other bean, including null, gives null.
            if (pBean instanceof Map) {
                return (Map<String, Object>) pBean;
            }
            return null;
        }

        @Override
        public void readImpl(Object pBean) throws Exception {
            Map<String, Object> options = toOptions(pBean);
            // Reading copies the map into a new LinkedHashMap, keeping insertion order, so later
            // edits in the binding leave the bean's map alone until write.
            setValueNoBindingEvent(options == null ? null : new LinkedHashMap<String, Object>(options));
        }

        @Override
        public void writeImpl(Object pBean) throws Exception {
            // Writing changes the bean's existing map in place by clearing it and adding the
            // current value. A bean that yields no map is left alone, and a null value leaves the
            // target map empty.
            Map<String, Object> options = toOptions(pBean);
            if (options != null) {
                options.clear();
                Map<String, Object> value = getValue();
                if (value != null) {
                    options.putAll(value);
                }
            }
        }
    }
}
