/*
 * Edits a list-valued tag property by copying the tag bindings held by a ListPropertyBinding into
 * a GroupedPanelList that groups tags by scheme. The panels come from the controller's factory. A
 * "value" event from the binding refills the display, and a "readOnly" event toggles whether the
 * display is enabled. addTag and removeTag change the binding's list model and register an undo
 * edit that holds copies of the list from before and after the change, so undo and redo restore
 * whole lists.
 */
package com.drasatia.studio.core.tagging;

import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.TagRelation;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.binding.BindingFactory;
import com.drasatia.studio.core.binding.ListPropertyBinding;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.swing.GroupedPanelList;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.application.DefaultUndoManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import org.apache.commons.lang.Validate;

public class TagViewUI implements UIInitSequence, PropertyEditorUI {
    private final ListPropertyBinding mBinding;
    private final TagViewUIController mController;
    private GroupedPanelList<AbstractPropertyBinding> mGroupedSingleTagViewList;
    /**
     * True only while setValueFromBinding refills the display, so "value" events that arrive
     * during the refill don't start a nested refill.
     */
    private boolean mIgnoreEvents;

    /**
     * Creates a TagViewUI to be used when a relation is of the tagging kind.
     * 
     * @param pBinding
     *            a list property binding to be used to store the tags.
     * @param pController
     *            a controller to handle events
     */
    public TagViewUI(final ListPropertyBinding pBinding, final TagViewUIController pController) {
        Validate.notNull(pBinding, "must specify a binding");
        Validate.notNull(pController, "must specify a controller");
        mBinding = pBinding;
        mController = pController;
        SwingHelper.initialize(this);
    }

    public void initModels() {

    }

    public void initCommands() {
        // empty

    }

    public void initComponents() {
        mGroupedSingleTagViewList = new GroupedPanelList<AbstractPropertyBinding>(
                mController.getTagViewUIsFactory(), new GroupedPanelList.Grouper<AbstractPropertyBinding>() {
                    public String determineGroup(AbstractPropertyBinding pModelObject) {
                        // Casts every bean to TagRelation, so the list must hold only tag
                        // bindings; tags with the same scheme share a group.
                        return ((TagRelation) pModelObject.getBean()).getScheme();
                    }
                });
    }

    public void initListeners() {
        mBinding.addPropertyChangeListener(
                "value", new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        if (!mIgnoreEvents) {
                            setValueFromBinding();
                        }
                    }
                });
        mBinding.addPropertyChangeListener(
                "readOnly", new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        setStateFromBinding();
                    }
                });
    }

    public void initLayout() {
        // none
    }

    public void initState() {
        setValueFromBinding();
        setStateFromBinding();

    }

    public JComponent getRootComponent() {
        // TagViewUI is not itself a component; the grouped list is what callers place on screen.
        return mGroupedSingleTagViewList;
    }

    public void dispose() {
    }

    public PropertyDescriptor getPropertyDescriptor() {
        return mBinding.getPropertyDescriptor();
    }

    public AbstractPropertyBinding getBinding() {
        return mBinding;
    }

    private void setStateFromBinding() {
        mGroupedSingleTagViewList.setEnabled(!mBinding.isReadOnly());
    }

    private void setValueFromBinding() {
        mIgnoreEvents = true;
        mGroupedSingleTagViewList.getListModel().clear();
        // Clear and addAll replace the displayed contents with the binding's current elements, in
        // order.
        mGroupedSingleTagViewList.getListModel().addAll(mBinding.getListModel());
        mIgnoreEvents = false;
    }

    public void addTag(TagRelation pTag) {
        // Each tag gets its own element binding, built from the list's element descriptor and
        // context; the list holds these bindings rather than the tags themselves.
        AbstractPropertyBinding binding =
                BindingFactory.createBindingFor(mBinding.getContentDescriptor(), mBinding
                        .getPropertyDescriptor().getElementDescriptor(), mBinding.getContext());
        binding.bind(pTag);

        // Checkpoint for undo.
        final ArrayList<AbstractPropertyBinding> oldValues =
                new ArrayList<AbstractPropertyBinding>(mBinding.getListModel());

        // Emulate addition and create new checkpoint.
        final ArrayList<AbstractPropertyBinding> newValues =
                new ArrayList<AbstractPropertyBinding>(mBinding.getListModel());
        // Example: with [a, b] in the model, oldValues is [a, b] and newValues is [a, b, t], where
        // t is the new binding.
        newValues.add(binding);

        // Explicitly add the element to the binding's model.
        mBinding.getListModel().add(binding);

        // The edit is registered after the add is applied; undo then restores [a, b] and redo
        // restores [a, b, t].
        UndoableEdit edit = createUndoableEdit(oldValues, newValues);
        DefaultUndoManager.getDefaultUndoManager(mBinding.getContext()).addEdit(edit);
    }

    public void removeTag(TagRelation pTag) {
        // Checkpoint for undo.
        final ArrayList<AbstractPropertyBinding> oldValues =
                new ArrayList<AbstractPropertyBinding>(mBinding.getListModel());

        // Emulate removal and create new checkpoint.
        final ArrayList<AbstractPropertyBinding> newListElements =
                new ArrayList<AbstractPropertyBinding>(mBinding.getListModel());
        // Only the first binding whose bean equals pTag is removed. Breaking right after remove
        // stops the for-each from continuing over a list it just changed, which can throw
        // ConcurrentModificationException.
        for (AbstractPropertyBinding binding : newListElements) {
            if (pTag.equals(binding.getBean())) {
                newListElements.remove(binding);
                break;
            }
        }

        // If no bean equals pTag, newListElements matches oldValues and an edit that changes
        // nothing is still recorded.
        UndoableEdit edit = createUndoableEdit(oldValues, newListElements);
        DefaultUndoManager.getDefaultUndoManager(mBinding.getContext()).addEdit(edit);

        mBinding.getListModel().clear();
        mBinding.getListModel().addAll(newListElements);
    }

    private UndoableEdit createUndoableEdit(final ArrayList<AbstractPropertyBinding> pOldValues,
            final ArrayList<AbstractPropertyBinding> pNewValues) {
        UndoableEdit edit = new AbstractUndoableEdit() {
            @Override
            public void undo() throws CannotUndoException {
                // super.undo and super.redo throw if the edit is not in an undoable or redoable
                // state, before the list is touched.
                super.undo();
                mBinding.getListModel().clear();
                // Undo and redo replace the whole model with the snapshot list captured when the
                // edit was made, so later changes to the model are overwritten, not merged.
                mBinding.getListModel().addAll(pOldValues);
            }

            @Override
            public void redo() throws CannotRedoException {
                super.redo();
                mBinding.getListModel().clear();
                mBinding.getListModel().addAll(pNewValues);
            }
        };
        return edit;
    }
}
