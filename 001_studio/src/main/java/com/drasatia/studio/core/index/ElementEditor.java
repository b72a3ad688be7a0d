/*
 * Holds the shared editing logic for element properties. It copies the edited property for undo,
 * builds the options binding from the parent area's option descriptor, and writes edited values
 * back into a root group. writeTo finds the matching property in the given root group by the
 * original element's path. If found, it syncs the bindings, writes element fields through
 * writeToImpl and writes options into that property's map. Otherwise each binding writes to its
 * own bound target. Subclasses supply copyElement and may extend writeToImpl.
 */
package com.drasatia.studio.core.index;

import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.Property;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.index.AreaDescriptor;
import com.drasatia.domain.index.Element;
import com.drasatia.domain.index.Group;
import com.drasatia.studio.core.binding.MapPropertyBinding;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.binding.Binding;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.undo.UndoManager;

/**
 * Base class for element editors, which is the base class for
 * {@link GroupEditor} and {@link TeaserEditor}.
 *
 * @param <T> type of element being edited (either group or teaser, so far)
 */
public abstract class ElementEditor<T extends Element> extends AbstractNodeEditor<Property<T>> {

	public ElementEditor(
			final IndexPageTreeModel pModel, 
			final Property<T> pProperty, 
			final UndoManager pUndoManager, 
			final ResourceRecorder pResourceRecorder, 
			final PropertyEditorFactory pPropertyEditorFactory) {

		super(pModel, pProperty, pUndoManager, pPropertyEditorFactory, pResourceRecorder);
	}

	public T getOriginal() {
		return mOriginalValue.getValue();
	}

	@Override
	protected List<PropertyDescriptor> createPropertyDescriptors() {
		return Collections.emptyList();
	}

    /**
     * Override to supply an own descriptor for the options property:
     */
    @Override
    protected MapPropertyBinding createOptionsBinding() {
        // Requires the original element to have a parent area, because the option descriptor comes
        // from that area's descriptor.
        final AreaDescriptor areaDescriptor = mOriginalValue.getValue().getParent().getDescriptor();
        final MapPropertyDescriptor optionsDescriptor = areaDescriptor.getOptionPropertyDescriptor();
        return createFakeMapPropertyBinding(mOriginalValue, optionsDescriptor);
    }

    @Override
    protected Property<T> copyValue(final Property<T> pValue) {
        // The element is copied and the options are put into a new HashMap, so edits to the copy's
        // map do not reach the original map; a null options map would make the HashMap constructor
        // throw.
        return new Property<T>(copyElement(pValue.getValue()), new HashMap<>(pValue.getOptions()));
    }	


	protected abstract T copyElement(T pValue);

	@Override
	protected void addUndoableEdit() {
		// The tree model is told about the change at the node's path first. The undo edit then
		// records the old value, a copy of the current state and the live property itself.
		mModel.valueForPathChanged(mModel.getPathToRootAsTreePath(mOriginalValue), mOriginalValue);
		mUndoManager.addEdit(new PropertyElementEdit<T>(mOldValue, 
                copyValue(mOriginalValue), mOriginalValue, mModel));
	}

	@Override
	public void writeTo(
			final Group pRootGroup, 
			final boolean pIgnoreInvalid) {

		// The path computed from the original element locates the corresponding writable property
		// inside pRootGroup.
		final List<Integer> path = extractPathToOriginalElement(getOriginal());
		final Property<Element> qualifiedElement = findWritableProperty(pRootGroup, path);

		if(qualifiedElement != null) {
		    // Bindings are synced before any values are read from them for writing.
		    syncBinding();
			
			final T value = (T) qualifiedElement.getValue();
			writeToImpl(value, pIgnoreInvalid);
			if(mOptionsBinding != null) {
				mOptionsBinding.writeTo(qualifiedElement.getOptions(), pIgnoreInvalid);
			}
		} 
        else {
		    // With no matching property in the root group, each binding writes on its own.
		    final List<Binding> bindings = getAllBindings();
		    for (Binding binding : bindings) {
                binding.write();		        
            }
		}		
	}
	
	/**
	 * Does nothing by default; subclasses override it to write element-specific bindings into the
	 * located element.
	 */
	protected void writeToImpl(
	        final T pElement, 
	        final boolean pIgnoreInvalid) {
	    
	}

}
