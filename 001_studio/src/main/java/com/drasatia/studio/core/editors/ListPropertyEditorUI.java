/*
 * Edits a list-valued property as a vertical stack of rows, one per element binding. The
 * ComponentList shares the binding's list and selection models and calls createComponent for each
 * element. That wraps an editor from the PropertyEditorFactory in a ListElementUI row with a drag
 * handle and a delete button. Add, delete and drag-move never change the model in this code. Each
 * copies the element list, changes the copy, and passes a ListModificationEdit from
 * ComponentList.createEdit to the context's undo manager. Listeners on the binding, the model and
 * the global focus manager keep enabled state, row stripes, row selection and selection color in
 * step.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.domain.ListPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.binding.BindingFactory;
import com.drasatia.studio.core.binding.ListPropertyBinding;
import com.drasatia.studio.core.dnd.InternalTransferable;
import com.drasatia.studio.core.editors.xhtml.XHTMLEditorUI;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ArrayListListModel;
import com.drasatia.swing.ComponentList;
import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.Platform;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.application.ListModificationEdit;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.dnd.DefaultTransferHandler;
import com.drasatia.swing.layout.VerticalLayout;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.lang.Validate;

/**
 * Visual component which visualizes a list-of-properties. A vertical
 * {@link ComponentList} is populated with enclosed property editors.
 */
public class ListPropertyEditorUI implements PropertyEditorUI,
        ComponentList.ComponentFactory {
    /**
     * Passed to every element editor built in createComponent and emptied with disposeAll in
     * dispose.
     */
    protected final ResourceRecorder mResourceRecorder;

    /**
     * Supplies the list model, selection model, state, read-only flag, descriptors and context
     * that every action here reads.
     */
    private final ListPropertyBinding mBinding;
    /**
     * Created with this object as its ComponentFactory, so each model element becomes a row
     * through createComponent.
     */
    private final ComponentList mComponentList;

    /**
     * Null until initCommands runs; setComponentState dereferences it, so initCommands must run
     * before initState.
     */
    private AddAction mAddAction;

    /**
     * Null until initComponents runs, which must precede initLayout and setComponentState.
     */
    private JButton mAddButton;

    private JPanel mPanel;
    private final PropertyEditorFactory mPropertyEditorFactory;
    private final KeyboardFocusManager mFocusManager;
    /**
     * Kept in a field so dispose can remove this exact instance from the application-wide focus
     * manager.
     */
    private PropertyChangeListener mFocusListener;

    public ListPropertyEditorUI(final ListPropertyBinding pBinding,
            final ResourceRecorder pResourceRecorder,
            final PropertyEditorFactory pPropertyEditorFactory) {
        // Validate.notNull throws IllegalArgumentException, so a missing dependency fails before
        // any field is assigned.
        Validate.notNull(pBinding, "Binding may not be null.");
        Validate.notNull(pResourceRecorder,
                "Property editor recorder may not be null");
        Validate.notNull(pPropertyEditorFactory,
                "Property editor factory may not be null");
        mPropertyEditorFactory = pPropertyEditorFactory;
        mBinding = pBinding;
        mResourceRecorder = pResourceRecorder;
        // The anonymous subclass also counts XHTMLEditorUI rows as text components, alongside
        // whatever the base class already accepts.
        mComponentList = new ComponentList(this) {
            @Override
            protected boolean isTextComponent(final Component pComponent) {
                return super.isTextComponent(pComponent)
                        || pComponent instanceof XHTMLEditorUI;
            }
        };

        // The manager is captured once so the listener is added to and removed from the same
        // instance.
        mFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // Called last, after every final field is set, because the init methods read those fields.
        SwingHelper.initialize(this);
    }

    public void initModels() {
        // Ignore View Model
    }

    public void initCommands() {
        mAddAction = new AddAction();
    }

    public void initComponents() {
        mPanel = new JPanel();

        // Sharing the binding's models means a selection made in the list is the binding's
        // selection, and the reverse.
        mComponentList.setModel(mBinding.getListModel());
        mComponentList.setMinimumSize(new Dimension(0, 0));
        mComponentList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        mComponentList.setSelectionModel(mBinding.getSelectionModel());
        // With INSERT drop mode, the drop location is a gap between rows, and importData reads it
        // as an insert index.
        mComponentList.setTransferHandler(new CustomTransferHandler());
        mComponentList.setDragEnabled(true);
        mComponentList.setDropMode(DropMode.INSERT);
        mComponentList.setVisibleRowCount(0);
        // The list itself never takes focus; focus goes into the row editors instead.
        mComponentList.setFocusable(false);

        mAddButton = new JButton(mAddAction);
    }

    public void initListeners() {
        mBinding.addPropertyChangeListener("readOnly",
                new PropertyChangeListener() {
                    public void propertyChange(final PropertyChangeEvent pEvent) {
                        setComponentState();
                    }
                });

        mBinding.addBindingListener(new BindingListener<Object>() {
            @Override
            public void bindingUpdated(final BindingEvent<Object> pEvent) {
                setComponentState();
            }
        });

        // When a row is removed, its wrapped editor is disposed; old values that are not
        // ListElementUI rows are ignored.
        mComponentList
                .addPropertyChangeListener("editorRemoved",
                        new PropertyChangeListener() {
                            @Override
                            public void propertyChange(
                                    final PropertyChangeEvent evt) {
                                if (evt.getOldValue() instanceof ListElementUI) {
                                    final ListElementUI comp = (ListElementUI) evt
                                            .getOldValue();
                                    comp.getPropertyEditorUI().dispose();
                                }
                            }
                        });

        // On every selection change, each row recomputes its selected flag from its current index
        // rather than from the event's range.
        mComponentList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(final ListSelectionEvent pEvent) {
                final Component[] components = mComponentList.getComponents();
                for (final Component component : components) {
                    if (component instanceof ListElementUI) {
                        final ListElementUI elementUI = (ListElementUI) component;
                        final int index = mComponentList
                                .getIndexOfComponent(elementUI);
                        elementUI.setSelected(mComponentList
                                .isSelectedIndex(index));
                    }
                }
            }
        });

        // Any insert, removal or content change can shift row positions, so all stripe colors are
        // recomputed.
        mBinding.getListModel().addListDataListener(new ListDataListener() {
            public void intervalAdded(final ListDataEvent pEvent) {
                updateIndices();
            }

            public void intervalRemoved(final ListDataEvent pEvent) {
                updateIndices();
            }

            public void contentsChanged(final ListDataEvent pEvent) {
                updateIndices();
            }
        });

        // A focus owner inside the list gives the selection the look-and-feel color, and focus
        // elsewhere gives light gray. A null new owner leaves the color unchanged.
        mFocusListener = new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent pEvent) {
                final Component component = (Component) pEvent.getNewValue();
                if (component != null) {
                    final boolean focused = SwingUtilities.isDescendingFrom(
                            component, mComponentList);
                    mComponentList
                            .setSelectionBackground(focused ? UIManager
                                    .getColor("List.selectionBackground")
                                    : Color.LIGHT_GRAY);
                }
            }
        };

        mFocusManager.addPropertyChangeListener(
                "permanentFocusOwner",
                mFocusListener);
    }

    public void initState() {
        setComponentState();
    }

    /**
     * The list sits above the add button in a vertical layout. The button is left-aligned and
     * drawn without a filled content area.
     */
    public void initLayout() {
        mPanel.setBorder(Borders.EMPTY_BORDER);
        mPanel.setLayout(new VerticalLayout());

        mPanel.add(mComponentList);

        mAddButton.setBorder(Borders.DLU2_BORDER);
        mAddButton.setContentAreaFilled(false);
        mAddButton.setHorizontalAlignment(SwingConstants.LEFT);
        mAddButton.setOpaque(true);
        mPanel.add(mAddButton);

        mComponentList.setOpaque(false);
        mComponentList.setAlternateBackground(UIManager
                .getColor("List.alternateBackground"));
        mComponentList.setBorder(Borders.EMPTY_BORDER);
    }

    public JComponent getRootComponent() {
        return mPanel;
    }

    /**
     * Creates a new Component that represents a List Element.
     */
    public JComponent createComponent(final Object pModelObject) {
        final AbstractPropertyBinding binding = (AbstractPropertyBinding) pModelObject;
        final PropertyEditorUI propertyEditor = mPropertyEditorFactory
                .createPropertyEditor(binding, mResourceRecorder);
        final int index = mComponentList.getIndexInModel(pModelObject);
        final ListElementUI elementUI = new ListElementUI(propertyEditor);
        elementUI.setIndex(index);
        return elementUI;
    }

    public PropertyDescriptor getPropertyDescriptor() {
        return mBinding.getPropertyDescriptor();
    }

    public AbstractPropertyBinding getBinding() {
        return mBinding;
    }

    /**
     * Removes every listener registered under "editorRemoved" on the list, not only the one added
     * in initListeners. It then detaches the focus listener and disposes all recorded resources.
     */
    public void dispose() {
        for (final PropertyChangeListener listener : mComponentList
                .getPropertyChangeListeners("editorRemoved")) {
            mComponentList.removePropertyChangeListener(
                    "editorRemoved", listener);
        }

        mFocusManager.removePropertyChangeListener(
                "permanentFocusOwner",
                mFocusListener);

        mResourceRecorder.disposeAll();
    }

    /**
     * Editing is allowed only when the binding is bound and not read-only. An UNBOUND binding is
     * disabled whatever its read-only flag says. The result is applied to the list, every row,
     * dragging, the add action and the add button's cursor.
     */
    private void setComponentState() {
        final boolean enabled = mBinding.getState() != BindingState.UNBOUND
                && !mBinding.isReadOnly();
        mComponentList.setEnabled(enabled);
        for (final Component editorComponent : mComponentList.getComponents()) {
            if (editorComponent instanceof ListElementUI) {
                final ListElementUI elementUI = (ListElementUI) editorComponent;
                elementUI.setEnabled(enabled);
            }
        }
        mComponentList.setDragEnabled(enabled);

        mAddAction.setEnabled(enabled);
        mAddButton
                .setCursor(enabled ? Cursor
                        .getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor
                        .getDefaultCursor());
    }

    /**
     * Example: with rows at indices 0, 1 and 2, removing row 0 moves the others to 0 and 1, so
     * their stripe colors swap.
     */
    private void updateIndices() {
        for (final Component component : mComponentList.getComponents()) {
            if (component instanceof ListElementUI) {
                final int index = mComponentList.getIndexOfComponent(component);
                // Skip components that are not found in the list.
                if (index != -1) {
                    ((ListElementUI) component).setIndex(index);
                }
            }
        }
    }

    /**
     * UI Component which represents a list element.
     */
    private class ListElementUI extends JComponent {
        /**
         * "enabled" comes from JComponent.setEnabled, and "selected" and "hover" come from the
         * setters below. A change to any of them refreshes the row's state.
         */
        private final List<String> BOUND_PROPERTIES = Arrays.asList(
                "enabled", "selected", "hover");

        private final PropertyEditorUI mPropertyEditorUI;
        private final JComponent mEditorComponent;

        private VerticalDragHandleUI mDragHandleUI;
        private JComponent mDeleteButton;

        private boolean mSelected;
        private boolean mHover;

        /**
         * The drag handle goes on the west side. In the right panel, the editor fills a growing
         * first column and the delete control sits in a fixed 24px column, centered and aligned to
         * the top. The fields are assigned before initListeners and setComponentState, which read
         * them.
         */
        public ListElementUI(final PropertyEditorUI pPropertyEditorUI) {
            mPropertyEditorUI = pPropertyEditorUI;
            mEditorComponent = pPropertyEditorUI.getRootComponent();

            mDragHandleUI = new VerticalDragHandleUI();
            mDeleteButton = createButton(new DeleteAction(mEditorComponent));

            final JPanel leftPanel = new JPanel();
            final JPanel rightPanel = new JPanel();

            setOpaque(false);
            leftPanel.setOpaque(false);
            rightPanel.setOpaque(true);

            setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
            final CellConstraints cellConstraints = new CellConstraints();

            leftPanel.setLayout(new BorderLayout());
            leftPanel.add(mDragHandleUI.getRootComponent(),
                    BorderLayout.CENTER);

            rightPanel.setLayout(new FormLayout("f:0dlu:g, 24px", "f:d"));
            rightPanel.add(mEditorComponent, cellConstraints.xy(1, 1));

            rightPanel.add(mDeleteButton,
                    cellConstraints.xy(2, 1, CellConstraints.CENTER,
                            CellConstraints.TOP));

            setLayout(new BorderLayout());
            add(leftPanel, BorderLayout.WEST);
            add(rightPanel, BorderLayout.CENTER);

            initListeners();
            setComponentState();
        }

        /**
         * Even indices use the text area background and odd indices use the list's alternate
         * background. Index 3, for example, gets the alternate color.
         */
        public void setIndex(final int pIndex) {
            final Color background = pIndex % 2 == 0 ? UIManager
                    .getColor("TextArea.background") : mComponentList
                    .getAlternateBackground();
            setBackground(background);
        }

        private void initListeners() {
            addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(final PropertyChangeEvent pEvent) {
                    if (BOUND_PROPERTIES.contains(pEvent.getPropertyName())) {
                        setComponentState();
                    }
                }
            });

            // The hover value arrives as a Boolean and is unboxed into setHover, which fires the
            // "hover" change.
            SwingHelper.addMouseHoverListener(this, "hover",
                    new PropertyChangeListener() {
                        public void propertyChange(
                                final PropertyChangeEvent pEvent) {
                            setHover((Boolean) pEvent.getNewValue());
                        }
                    });
        }

        /**
         * On Windows the button is wrapped in a non-floating transparent toolbar. The returned
         * component, which becomes mDeleteButton, can therefore be that toolbar rather than the
         * button.
         */
        private JComponent createButton(final Action pAction) {
            final JButton button = com.drasatia.swing.ComponentFactory.getInstance().createButton(
                    pAction);
            button.setOpaque(false);
            button.setFocusable(false);
            button.setContentAreaFilled(false);
            button.setBorder(Borders.EMPTY_BORDER);

            if (Platform.get() == Platform.Windows) {
                final JToolBar bar = new JToolBar();
                bar.setFloatable(false);
                bar.setOpaque(false);
                bar.add(button);
                return bar;
            } else {
                return button;
            }
        }

        /**
         * The "enabled" change fired by super.setEnabled triggers setComponentState only when the
         * value actually changes.
         */
        @Override
        public void setEnabled(final boolean pEnabled) {
            super.setEnabled(pEnabled);
            mEditorComponent.setEnabled(pEnabled);
            mDeleteButton.setEnabled(pEnabled);
        }

        /**
         * AddAction relies on this override to move focus from a new row into its editor.
         */
        @Override
        public boolean requestFocusInWindow() {
            // A non-focusable editor passes focus on to the next component.
            if (mEditorComponent.isFocusable()) {
                return mEditorComponent.requestFocusInWindow();
            } else {
                mEditorComponent.transferFocus();
                return false;
            }
        }

        /**
         * The color is also pushed to both inner panels and the editor. The right panel is opaque,
         * so it shows the stripe; the left panel is not.
         */
        @Override
        public void setBackground(final Color pBackground) {
            super.setBackground(pBackground);
            for (final Component component : getComponents()) {
                component.setBackground(pBackground);
            }
            mEditorComponent.setBackground(pBackground);
        }

        public PropertyEditorUI getPropertyEditorUI() {
            return mPropertyEditorUI;
        }

        /**
         * The drag handle is updated even when the value does not change, whereas the "selected"
         * listener fires only on a real change.
         */
        public void setSelected(final boolean pSelected) {
            final boolean mSelected = this.mSelected;
            this.mSelected = pSelected;
            firePropertyChange("selected", mSelected, pSelected);
            mDragHandleUI.setSelected(pSelected);
        }

        public void setHover(final boolean pHover) {
            final boolean mHover = this.mHover;
            this.mHover = pHover;
            firePropertyChange("hover", mHover, pHover);
        }

        /**
         * The delete control is visible only while the row is enabled and is either selected or
         * hovered.
         */
        private void setComponentState() {
            mDragHandleUI.setSelected(mSelected);
            mDeleteButton.setVisible(isEnabled() && (mSelected || mHover));
        }

        /**
         * Action which deletes an entry in the list-property editor.
         */
        private class DeleteAction extends ConfiguredAction {
            private final JComponent mEditor;

            public DeleteAction(final JComponent pEditor) {
                super(
                        "com.drasatia.studio.core.editors.ListPropertyEditorUI.deleteAction");
                mEditor = pEditor;
            }

            /**
             * Removes, by position, the entry at the index the list reports for this row's editor
             * component. It then selects the last remaining entry. Example: deleting the middle of
             * three entries leaves two, so the selection becomes {1}.
             */
            @Override
            public void actionPerformed(final ActionEvent pEvent) {
                final ArrayList<AbstractPropertyBinding> newListElements = new ArrayList<AbstractPropertyBinding>(
                        mBinding.getListModel());
                newListElements.remove(mComponentList.getIndexOfComponent(mEditor));

                final int[] selection = { newListElements.size() - 1 };

                final ListModificationEdit<AbstractPropertyBinding> edit = ComponentList
                        .createEdit(mComponentList,
                                mBinding.getListModel(), newListElements,
                                mComponentList.getSelectionModel(), selection);
                DefaultUndoManager.getDefaultUndoManager(mBinding.getContext())
                        .addEdit(edit);
            }
        }
    }

    /**
     * TransferHandler for moving List property elements within a panel.
     */
    private class CustomTransferHandler extends DefaultTransferHandler {
        /**
         * Set by createTransferable and cleared in exportDone, so it holds the dragged values only
         * while this list's own drag is in progress.
         */
        private Object[] mExportedValues;
        /**
         * The id is unique to each handler instance, so the derived flavor matches only
         * transferables this handler created.
         */
        private final String mInternalTransferId = new UID().toString()
                .replaceAll("[-:]", "");
        private final DataFlavor mInternalTransferFlavor = InternalTransferable
                .getFlavor(mInternalTransferId);

        /**
         * Only drag-and-drop is accepted, never clipboard paste, and only as a MOVE carrying this
         * handler's own flavor. Drags from other components are refused.
         */
        @Override
        public boolean canImport(final TransferSupport pSupport) {
            if (!pSupport.isDrop()) {
                return false;
            }

            pSupport.setShowDropLocation(true);

            switch (pSupport.getDropAction()) {
                case TransferHandler.MOVE:
                    return pSupport.isDataFlavorSupported(mInternalTransferFlavor);
                default:
                    return false;
            }
        }

        /**
         * The selected values are captured when the drag starts. With nothing selected the method
         * returns null and no drag begins.
         */
        @Override
        protected Transferable createTransferable(final JComponent pComponent) {
            Transferable transferable = null;
            if (pComponent == mComponentList) {
                mExportedValues = mComponentList.getSelectedValues();
                if (mExportedValues.length > 0) {
                    transferable = new InternalTransferable(mInternalTransferId);
                }
            }
            return transferable;
        }

        @Override
        public int getSourceActions(final JComponent pComponent) {
            return TransferHandler.MOVE;
        }

        /**
         * Reports success even when no exported values were present and nothing moved.
         */
        @Override
        public boolean importData(final TransferSupport pSupport) {
            int insertAt = ((JList.DropLocation) pSupport.getDropLocation()).getIndex();

            if (mExportedValues != null) {
                moveSectionRelation(insertAt);
            }

            // Scroll the lead selection into view.
            mComponentList.ensureIndexIsVisible(mComponentList
                    .getLeadSelectionIndex());

            return true;
        }

        /**
         * Example: list A,B,C,D, drag B (index 1) to gap 3. Removing B gives A,C,D, and since 3 >
         * 1 the insert point becomes 2. Inserting gives A,C,B,D and selection {2}. Dragging C to
         * gap 0 gives C,A,B,D, because 0 is not greater than 2.
         */
        private void moveSectionRelation(int pInsertAt) {
            try {
                // The flag is set only while the edit is built and registered, and the finally
                // block resets it even if something throws.
                mComponentList.setKeepEditors(true);

                final List<AbstractPropertyBinding> listElementsAfterImport = new ArrayList<AbstractPropertyBinding>(mBinding.getListModel());
                final ArrayListListModel<AbstractPropertyBinding> model = mBinding.getListModel();

                // Remove the moved values from the list.
                for (final Object exportedValue : mExportedValues) {
                    final AbstractPropertyBinding draggedListElements = (AbstractPropertyBinding) exportedValue;
                    // Each index is looked up in the already-shortened copy, so every insert-point
                    // adjustment is relative to the list after earlier removals.
                    final int index = listElementsAfterImport.indexOf(draggedListElements);
                    listElementsAfterImport.remove(index);

                    // A removal before the insert position shifts it
                    // back by one.
                    if (pInsertAt > index) {
                        pInsertAt--;
                    }
                }

                // Insert the moved values at the insert position.
                for (final Object exportedValue : mExportedValues) {
                    // Post-increment keeps the moved values contiguous and in their exported
                    // order.
                    listElementsAfterImport.add(pInsertAt++,
                            (AbstractPropertyBinding) exportedValue);
                }

                // Positions are looked up again after the move, so the moved entries stay
                // selected.
                final int[] selection = new int[mExportedValues.length];
                for (int i = 0; i < selection.length; i++) {
                    selection[i] = listElementsAfterImport
                            .indexOf(mExportedValues[i]);
                }

                final ListModificationEdit<AbstractPropertyBinding> edit = ComponentList
                        .createEdit(mComponentList, model,
                                listElementsAfterImport,
                                mComponentList.getSelectionModel(), selection);
                DefaultUndoManager.getDefaultUndoManager(mBinding.getContext())
                        .addEdit(edit);
            } finally {
                mComponentList.setKeepEditors(false);
            }
        }

        /**
         * Clears the snapshot whether the export succeeded or not, so a later drop without a fresh
         * drag moves nothing.
         */
        @Override
        protected void exportDone(final JComponent pSource,
                final Transferable pData, final int pAction) {
            mExportedValues = null;
        }
    }

    /**
     * Adds a new list element to the {@link ComponentList}.
     */
    private class AddAction extends ConfiguredAction {
        public AddAction() {
            super("com.drasatia.studio.core.editors.ListPropertyEditorUI.AddAction");
        }

        /**
         * The new element binding is built from the content descriptor and the property's element
         * descriptor. This requires getPropertyDescriptor to return a ListPropertyDescriptor,
         * otherwise the cast fails. The new element is appended and selected.
         */
        public void actionPerformed(final ActionEvent pEvent) {
            final ArrayList<AbstractPropertyBinding> newListElements = new ArrayList<AbstractPropertyBinding>(
                    mBinding.getListModel());
            final AbstractPropertyBinding newBinding = BindingFactory
                    .createBindingFor(
                            mBinding.getContentDescriptor(),
                            ((ListPropertyDescriptor) getPropertyDescriptor()).getElementDescriptor(),
                            mBinding.getContext());
            newListElements.add(newBinding);
            // The new binding is bound to a null value before it becomes part of any edit.
            newBinding.bind((Object) null);

            final int[] selection = { newListElements.size() - 1 };
            final ListModificationEdit<AbstractPropertyBinding> edit = ComponentList
                    .createEdit(mComponentList,
                            mBinding.getListModel(), newListElements,
                            mComponentList.getSelectionModel(), selection);
            DefaultUndoManager.getDefaultUndoManager(mBinding.getContext())
                    .addEdit(edit);

            // Focus on newly added Property Editor.
            mComponentList.getComponentByIndex(selection[0])
                    .requestFocusInWindow();
        }
    }
}
