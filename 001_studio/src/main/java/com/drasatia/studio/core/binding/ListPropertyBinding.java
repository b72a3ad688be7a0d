/*
 * Keeps one child binding per element of a list property in a Swing list model, plus a selection
 * model that views can share. Reading a bean (content, plain list or null) rebuilds the model,
 * reusing child bindings whose bean is the same object and creating the rest through
 * BindingFactory. The selection is captured by item before the rebuild and restored afterwards.
 * Any change to the model re-registers the element listener on each child, recomputes this
 * binding's state and republishes the model as the value, while child events only recompute state.
 */
package com.drasatia.studio.core.binding;

import com.drasatia.domain.ContentBase;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ListPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.swing.ArrayListListModel;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.binding.BindingStateHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A list binding.<p>
 * 
 * This class implements the Iterable interface, the iterator of which iterates
 * the bindings within the list.
 */
public class ListPropertyBinding extends AbstractPropertyBinding
                                 implements Iterable<AbstractPropertyBinding> {
    
    /**
     * Holds the element bindings, not the domain elements; every change to it reaches handleChange
     * through the listener added in the constructor.
     */
    private final ArrayListListModel<AbstractPropertyBinding> mListModel;
    /**
     * A single listener instance is shared by all children, so the remove-then-add in
     * ensureListenersAreRegisteredForAllBindings leaves at most one registration per child.
     */
    private final ElementBindingListener mElementBindingListener = new ElementBindingListener();
    /**
     * Indices in this model refer to positions in mListModel, so readInternal must restore them
     * after it rebuilds the model.
     */
    private final ListSelectionModel mSelectionModel = new DefaultListSelectionModel();
    
    public ListPropertyBinding (ContentDescriptor pContentDescriptor,
                                ListPropertyDescriptor pPropertyDescriptor,
                                Object pContext) {
        super(pContentDescriptor, pPropertyDescriptor, pContext);

        mListModel = new ArrayListListModel<AbstractPropertyBinding>();
        // Additions, removals and content changes are all handled the same way, through
        // handleChange.
        mListModel.addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent pE) {
                handleChange();
            }
            public void intervalRemoved(ListDataEvent pE) {
                handleChange();
            }
            public void contentsChanged(ListDataEvent pE) {
                handleChange();
            }
        });
    }
    
    private void handleChange() {
        // While events are ignored, model changes update neither the state nor the stored value.
        if (!isIgnoreEvents()) {
            // Listeners come first so that newly added children report their changes, then state
            // is derived from the children, then the value is stored.
            ensureListenersAreRegisteredForAllBindings();
            decideState();
            // Passing the model itself makes setValueNoBindingEvent take its equal branch and
            // store a copy.
            setValueNoBindingEvent(mListModel);
        }
    }

    public ListPropertyDescriptor getPropertyDescriptor() {
        return (ListPropertyDescriptor)super.getPropertyDescriptor();
    }

    /**
     * Ensures that all bindings in the list model have the binding listener
     * registered.
     */
    private void ensureListenersAreRegisteredForAllBindings() {
        for (AbstractPropertyBinding elementBinding : mListModel) {
            // Removing before adding keeps already listening children, such as those reused by
            // readInternal, from being registered twice.
            elementBinding.removeBindingListener(mElementBindingListener);
            elementBinding.addBindingListener(mElementBindingListener);
        }
    }
    
    protected void setValueNoBindingEvent(Object pValue) {
        List<AbstractPropertyBinding> value = (List<AbstractPropertyBinding>)pValue;
        // An argument equal to the model, for instance the model itself, is stored as a copy so
        // the stored value does not change with the live model.
        if (mListModel.equals(value)) {
            super.setValueNoBindingEvent(value != null
                                             ? new ArrayListListModel<AbstractPropertyBinding>(value)
                                             : null);
        } else {
            // Replacing the content fires list events, so handleChange runs and, unless events are
            // ignored, calls back here with the model, which then takes the copy branch.
            mListModel.clear();
            if (value != null) {
                mListModel.addAll(value);
            }
        }
    }

    protected void onUnbind() {
        // The removal event routes through handleChange, so state and value follow the now empty
        // model.
        mListModel.clear();
    }

    public void readImpl(Object pBean) throws Exception {
        readInternal(pBean, false);
    }

    /**
     * pSendBindingEvent only decides whether the final value is stored with setValue or with
     * setValueNoBindingEvent.
     */
    private void readInternal(Object pBean, boolean pSendBindingEvent) {
        // Read from pBean, create bindings and add them to the list. Reuse
        // existing bindings whose bean is unchanged.
        Selection selection = storeSelection();
        
        // Mark the selection model as adjusting while the bindings are cleared
        // and recreated. At the end of this method, the selection is restored
        // again.
        mSelectionModel.setValueIsAdjusting(true);
        try {
            // The old bindings are copied before the model is cleared so they can be matched
            // against the new elements and reused.
            ArrayList<AbstractPropertyBinding> oldBindings =
                new ArrayList<AbstractPropertyBinding>(mListModel);
            mListModel.clear();

            List list;
            if (pBean instanceof ContentBase) {
                list = (List)((ContentBase)pBean).getProperty(getPropertyDescriptor());
            } else if (pBean instanceof List) {
                list = (List)pBean;
            } else if (pBean == null) {
                // A null bean reads as an empty list, so the model ends up empty.
                list=new ArrayList();
            }else {
                throw new IllegalArgumentException(
                    "Bean has to be either Content, List or null: " + pBean.getClass().getName());
            }

            // A content property may hold null, in which case the model stays empty.
            if (list != null) {
                PropertyDescriptor elementDescriptor =
                    getPropertyDescriptor().getElementDescriptor();
                for (Object element : list) {
					
                    AbstractPropertyBinding elementBinding = null;
                    // Reuse matches the bean by identity; the contains check stops one old binding
                    // from serving two elements, e.g. for [a, a] with one old binding for a, the
                    // first a reuses it and the second gets a new binding.
                    for (AbstractPropertyBinding oldBinding : oldBindings) {
                        if (oldBinding.getBean() == element
							&& !mListModel.contains(oldBinding)) {
                            elementBinding  = oldBinding;
                            // A reused binding re-reads its bean, so changes inside the same
                            // object show up.
                            elementBinding.read();
                        }
                    }
					
                    if (elementBinding == null) {
                        elementBinding =
								BindingFactory.createBindingFor(getContentDescriptor(),
																elementDescriptor,
                                                                getContext());
						// The listener is added before bind, so any binding event raised while
						// binding already reaches this list.
						elementBinding.addBindingListener(mElementBindingListener);
		                elementBinding.bind(element);	
						
                    }
                    // The list's read-only flag is pushed to every element, both new and reused.
                    elementBinding.setReadOnly(isReadOnly());
                    // Each add fires intervalAdded and thus runs handleChange.
                    mListModel.add(elementBinding);
                }
            }
            
            // Restoring inside the adjusting block lets selection listeners treat the clear and
            // the refill as one change that ends when adjusting is switched off.
            restoreSelection(selection);
        } finally {
            // The flag is reset even when an unsupported bean type throws.
            mSelectionModel.setValueIsAdjusting(false);
        }
        if (pSendBindingEvent) {
            setValue(mListModel);
        } else {
            setValueNoBindingEvent(mListModel);
        }
    }
    
    /**
     * Records the selection as bound objects rather than indices, because indices shift when the
     * model is rebuilt; only reused bindings, being the same objects, can be found again.
     */
    private Selection storeSelection() {
        int leadSelectionIndex = mSelectionModel.getLeadSelectionIndex();
        int anchorSelectionIndex = mSelectionModel.getAnchorSelectionIndex();

        Object lead = null;
        Object anchor = null;
        
        // With an empty model, any indices left in the selection model from an earlier list are
        // treated as no selection.
        if (mListModel.isEmpty()) {
            leadSelectionIndex = -1;
            anchorSelectionIndex = -1;
        }
        
        List<Object> leadSelectionInterval = new ArrayList<Object>();
        if (!isOutOfBounds(leadSelectionIndex)) {
            // An anchor out of range falls back to the lead, which gives a one-item interval.
            if (isOutOfBounds(anchorSelectionIndex)) {
                anchorSelectionIndex = leadSelectionIndex;
            }
            // Copies the items between lead and anchor in list order, e.g. lead 4 and anchor 2
            // give the items at 2, 3 and 4. The copy keeps them after the model is cleared.
            leadSelectionInterval.addAll(getInterval(leadSelectionIndex,
                                                     anchorSelectionIndex));
            lead = mListModel.get(leadSelectionIndex);
            anchor = mListModel.get(anchorSelectionIndex);
        }
            
        List<Object> selectedItems = new ArrayList<Object>();
        for (int i = 0; i < mListModel.size(); i++) {
            if (mSelectionModel.isSelectedIndex(i)) {
                selectedItems.add(mListModel.get(i));
            }
        }
        
        return new Selection(selectedItems, lead, anchor, leadSelectionInterval);
    }
    
    /**
     * Returns the inclusive range between two indices in either order, as a subList view of the
     * model.
     */
    private List<AbstractPropertyBinding> getInterval(int pIndexA, int pIndexB) {
        if (mListModel.isEmpty()) {
            return Collections.emptyList();
        } else {
            // The +1 is needed because subList excludes its end index.
            return mListModel.subList(Math.min(pIndexB, pIndexA),
                                      Math.max(pIndexB, pIndexA) + 1);
        }
    }
    
    private boolean isOutOfBounds(int pIndex) {
        return pIndex < 0 || pIndex >= mListModel.getSize();
    }
    
    /**
     * Adds to the existing selection, so items that are no longer in the model are skipped.
     */
    private void restoreSelection(Selection pSelection) {
        for (Object selectedItem : pSelection.getSelected()) {
            int indexOf = mListModel.indexOf(selectedItem);
            if (indexOf > -1) {
                mSelectionModel.addSelectionInterval(indexOf, indexOf);
            }
        }

        List<Object> leadSelectionInterval = pSelection.getLeadInterval();
        if (!leadSelectionInterval.isEmpty()) {
            int indexOfLeadSelection = mListModel.indexOf(pSelection.getLead());
            // If the lead item is gone, the selected items stay selected but lead and anchor are
            // not set.
            if (isOutOfBounds(indexOfLeadSelection)) {
                return;
            }
            int indexOfAnchorSelection = mListModel.indexOf(pSelection.getAnchor());
            if (isOutOfBounds(indexOfAnchorSelection)) {
                indexOfAnchorSelection = indexOfLeadSelection;
            }
            
            // When the items between lead and anchor differ from the stored ones, the anchor
            // collapses to the lead. For example, stored [b, c, d] against a new order b, x, c, d
            // selects only the lead.
            if (indexOfAnchorSelection != indexOfLeadSelection) {
                if (!leadSelectionInterval.equals(getInterval(indexOfLeadSelection,
                                                              indexOfAnchorSelection))) {
                    // The interval has changed - discard the anchor index,
                    // select a single item.
                    indexOfAnchorSelection = indexOfLeadSelection;
                }
            }

            mSelectionModel.setAnchorSelectionIndex(indexOfAnchorSelection);
            mSelectionModel.setLeadSelectionIndex(indexOfLeadSelection);
        }
    }
    
    public void writeImpl(Object pBean) throws Exception {
        // Only content beans are written to; lists and other beans are left untouched.
        if (pBean instanceof ContentBase) {
            ((ContentBase)pBean).setProperty(getPropertyDescriptor(), getDomainValue());
        }
    }

    /**
     * Builds a new list on each call and drops null domain values, so it can be shorter than the
     * model.
     */
    public Object getDomainValue() {
        List<Object> elements = new ArrayList<Object>();
        for (AbstractPropertyBinding elementBinding : mListModel) {
            Object domainValue = elementBinding.getDomainValue();
            if (domainValue != null) {
                elements.add(domainValue);
            }
        }
        return elements;
    }
    
    protected void setDomainValueImpl(Object pValue) {
        try {
            // The value is read as a bean (content, list or null) and the result is stored with a
            // binding event.
            readInternal(pValue, true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    public void setStateAfterRead() {
        // Children are settled before this binding's own state.
        for (AbstractPropertyBinding elementBinding : mListModel) {
            elementBinding.setStateAfterRead();
        }
        super.setStateAfterRead();
    }

    /**
     * Stops at the first child whose state is invalid and prints its index to standard output.
     * Otherwise it passes all child domain values to the descriptor, nulls included, unlike
     * getDomainValue.
     */
    protected boolean isValid() {
	    List<Object> elements = new ArrayList<Object>();
        for (int index = 0; index < mListModel.size(); index++) {
            AbstractPropertyBinding elementBinding = mListModel.get(index);
            if (!elementBinding.getState().isValid()) {
                System.out.println(String.format(
                    "List property \"%s\": invalid child \"%s\" with type %s. " +
                    "Index = %s",
                    getPropertyDescriptor().getName(),
                    elementBinding.getPropertyDescriptor().getName(),
                    elementBinding.getPropertyDescriptor().getType().getName(),
                    index
					)
				);
                return false;
            }
	        elements.add(elementBinding.getDomainValue());
        }
        return getPropertyDescriptor().isValid(elements);
    }
    
    /**
     * True if any child is modified or this binding's own state is a modification.
     */
    public boolean isModified() {
        for (AbstractPropertyBinding elementBinding : mListModel) {
            if (elementBinding.isModified()) {
				return true;
            }
        }
        return getState().isModification();
    }
    
    private void decideState() {
        BindingState state = getStateFromChildBindingAndOwnState();
        // After a change to the list, an unedited result is raised to edited-valid, so adding or
        // removing elements counts as an edit.
        if (state == BindingState.BOUND_UNEDITED) {
            state = BindingState.BOUND_EDITED_VALID;
        }
        setState(state);
    }
    
    /**
     * Collects the distinct child states plus this binding's own state derived from isValid and
     * isModified, then lets the helper pick the most significant one.
     */
    private BindingState getStateFromChildBindingAndOwnState() {
        Set<BindingState> possible = new HashSet<BindingState>();
        for (AbstractPropertyBinding elementBinding : mListModel) {
            possible.add(elementBinding.getState());
        }
        possible.add(
            BindingStateHelper.getBindingStateFromValidAndModified(isValid(),
                                                                   isModified()));
        return BindingStateHelper.selectMostSignificantState(possible);
    }
    
    public ArrayListListModel<AbstractPropertyBinding> getListModel() {
        return mListModel;
    }
    
    public boolean isEmpty() {
        return mListModel.isEmpty();
    }
    
    public void setReadOnly(boolean pReadOnly) {
        // The flag is applied to this binding and to every current child; children added later get
        // it in readInternal.
        super.setReadOnly(pReadOnly);
        for (AbstractPropertyBinding propertyBinding : mListModel) {
            propertyBinding.setReadOnly(pReadOnly);
        }
    }

    /**
     * <code>Iterator</code> implementation, iterating the list bindings (not
     * the elements in the list of the current value).
     */
    public Iterator<AbstractPropertyBinding> iterator() {
        // Iterates the live model of element bindings.
        return getListModel().iterator();
    }
    
    public ListSelectionModel getSelectionModel() {
        return mSelectionModel;
    }

    /**
     * Recomputes state only, with no upgrade of an unedited state and no republishing of the
     * value, unlike handleChange.
     */
    private class ElementBindingListener implements BindingListener<Object> {
        public void bindingUpdated(BindingEvent<Object> pEvent) {
            if (!isIgnoreEvents()) {
                setState(getStateFromChildBindingAndOwnState());
				
            }
        }
    }
    
    /**
     * Holds a captured selection; the lists are kept as passed in.
     */
    private static class Selection {
        private final List<Object> mSelected;
        private final List<Object> mLeadInterval;
        private final Object mLead;
        private final Object mAnchor;
        
        public Selection(List<Object> pSelected,
                         Object pLead,
                         Object pAnchor,
                         List<Object> pLeadInterval) {
            mSelected = pSelected;
            mLead = pLead;
            mAnchor = pAnchor;
            mLeadInterval = pLeadInterval;
        }
        public List<Object> getSelected() {
            return mSelected;
        }
        public List<Object> getLeadInterval() {
            return mLeadInterval;
        }
        public Object getLead() {
            return mLead;
        }
        public Object getAnchor() {
            return mAnchor;
        }
    }
    
}
