package com.drasatia.studio.core.action;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentReference;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.binding.ContentSummaryBinding;
import com.drasatia.studio.core.binding.ListPropertyBinding;
import com.drasatia.studio.core.binding.PropertyBindingValueEdit;
import com.drasatia.studio.core.dnd.ContentSummaryTransferable;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.binding.Binding;
import com.drasatia.swing.binding.CompositeBinding;
import com.drasatia.swing.columnlist.ColumnList;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.undo.UndoableEdit;

import org.apache.commons.lang.Validate;

/**
 * This is the action for adding relations in the view to the content currently
 * in the view. The action will become enabled if there are bindings in the view
 * that accepts content. The action will not be
 * enabled if the user has not made a selection in the {@code ResultList} or
 * when there is no editor active in Active Editor container.
 * <p>
 * If there is one, and only one, binding in the view on which content can be
 * added, then invoking this action will add the result to that binding. If
 * there are multiple, more than one, bindings in the view, a dialog box is
 * displayed which allows the user to select on which binding the content will
 * be added.
 * 
 */
public class AddRelationsAction extends
        AbstractAddContentAction<ListPropertyBinding, ContentSummary> {

    /**
     * The selected values in this list must be ContentReference instances.
     */
    private final ColumnList mResultList;

    /**
     * Constructor. This action will listen for selection changes in the passed
     * {@code ResultList} .This action will also listen for changes of active
     * editor in the {@code ContentEditorContainer}. If one or the other state
     * changes, this will be reflected in the enabled state of the action.
     * 
     * @param pResultList
     *            the {@code ResultList} that holds the selection of content to
     *            add.
     */
    public AddRelationsAction(ColumnList pResultList) {
        super("com.drasatia.studio.core.action.AddRelationsAction");
        Validate.notNull(pResultList, "ResultList may not be null");
        mResultList = pResultList;
        // Selection changes re-evaluate the enabled state. Editor and session changes are handled
        // by the base class.
        mResultList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(final ListSelectionEvent pEvent) {
                updateEnabledState();
            }
        });
    }

    @Override
    protected ColumnList getComponent() {
        return mResultList;
    }

    @Override
    protected boolean isSelectionEmpty() {
        return mResultList.isSelectionEmpty();
    }

    @Override
    protected List<ContentSummary> getSelectedItems() {
        List<ContentSummary> items;
        try {
            // Each selected value is cast to ContentReference. Any failure, including a bad cast
            // or a failed conversion, is logged and yields null. An empty selection also yields
            // null.
            Object[] selectedValues = mResultList.getSelectedValues();
            if (selectedValues != null && selectedValues.length > 0) {
                ContentReference[] contentReferences = new ContentReference[selectedValues.length];
                for (int i = 0; i < selectedValues.length; i++) {
                    contentReferences[i] = (ContentReference) selectedValues[i];
                }
                // The references are converted to ContentSummary objects through the
                // transferable's CONTENT_SUMMARY_LIST flavor.
                ContentSummaryTransferable contentSummaryTransferable = new ContentSummaryTransferable(
                        contentReferences);
                items = (List<ContentSummary>) contentSummaryTransferable
                        .getTransferData(ContentSummaryTransferable.CONTENT_SUMMARY_LIST);
            } else {
                items = null;
            }
        } catch (Exception e) {
            mLogger.log(Level.WARNING,
                    "Error while getting selected content summaries", e);
            items = null;
        }
        return items;
    }

    /**
     * Accepts only list bindings whose descriptor is a content summary list. The inline relations
     * property is skipped even when it matches. The result is never null, and an empty list
     * disables the action.
     */
    @Override
    protected List<ListPropertyBinding> getBindings(
            final CompositeBinding<Object> pRootBinding) {
        List<ListPropertyBinding> bindings = new ArrayList<ListPropertyBinding>();
        Binding<Object> binding;
        PropertyDescriptor propertyDescriptor;
        for (Iterator iterator = pRootBinding.iterator(); iterator.hasNext();) {
            binding = (Binding<Object>) iterator.next();
            if (binding instanceof ListPropertyBinding) {
                ListPropertyBinding listPropertyBinding = (ListPropertyBinding) binding;
                propertyDescriptor = listPropertyBinding
                        .getPropertyDescriptor();
                // Exclude the Inline Relations property
                if (ContentDescriptorArchetypes.INLINE_RELATIONS.getName()
                        .equals(propertyDescriptor.getName())) {
                    continue;
                }
                if (ContentDescriptor
                        .isContentSummaryList(propertyDescriptor)) {
                    bindings.add(listPropertyBinding);
                }
            }
        }
        return bindings;
    }

    @Override
    protected void addItemsToBinding(final List<ContentSummary> pSelectedItems,
            final ListPropertyBinding pBinding) {
        // The copy, not the bound list itself, is stored as the undo edit's old value.
        List<AbstractPropertyBinding> oldValue = (List<AbstractPropertyBinding>) pBinding.getValue();
        if (oldValue != null) {
            oldValue = new ArrayList<AbstractPropertyBinding>(oldValue);
        }
        List<AbstractPropertyBinding> newValue;
        // Duplicates are detected by the href of each content link. For example, if the existing
        // relations hold A and B and the user selects B and C, only C is added.
        List<URI> existingRelations = new ArrayList<URI>();
        if (oldValue != null) {
            ContentSummary contentSummary;
            for (AbstractPropertyBinding binding : oldValue) {
                // Every existing element's domain value must be a ContentSummary.
                contentSummary = (ContentSummary) binding.getDomainValue();
                existingRelations
                        .add(contentSummary.getContentLink().getHref());
            }
        }

        List<AbstractPropertyBinding> newRelations = new ArrayList<AbstractPropertyBinding>();

        ContentSummaryBinding contentSummaryBinding;
        for (ContentSummary contentSummary : pSelectedItems) {
            // Avoid duplicates!
            if (!existingRelations.contains(contentSummary.getContentLink()
                    .getHref())) {
                // Each new element binding uses the list's element descriptor and shares the list
                // binding's context.
                contentSummaryBinding = new ContentSummaryBinding(pBinding
                        .getContentDescriptor(),
                        pBinding.getPropertyDescriptor().getElementDescriptor(),
                        pBinding.getContext());
                contentSummaryBinding.bind(contentSummary);
                newRelations.add(contentSummaryBinding);
            }
        }

        // When every selected item is already related, no edit is recorded and the value is left
        // untouched.
        if (!newRelations.isEmpty()) {
            newValue = new ArrayList<AbstractPropertyBinding>();
            if (oldValue != null) {
                newValue.addAll(oldValue);
            }
            newValue.addAll(newRelations);
            // The new value is the old elements followed by the new ones, in selection order. The
            // edit is registered with the context's undo manager before the value is set.
            UndoableEdit edit = new PropertyBindingValueEdit(pBinding,
                    oldValue, newValue);
            DefaultUndoManager.getDefaultUndoManager(pBinding.getContext())
                    .addEdit(edit);
            pBinding.setValue(newValue);
        }
    }

}
