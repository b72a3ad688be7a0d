package com.drasatia.studio.core.editors.section;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Binds the content usage, i.e. the list of URIs of the lists the edited
 * content is added to.
 * 
 */
public class ContentUsageBinding extends com.drasatia.studio.core.binding.DefaultPropertyBinding
{
	public static final com.drasatia.domain.PropertyDescriptor CONTENT_USAGE = new com.drasatia.domain.PropertyDescriptor("content-usage", List.class);

    private final com.drasatia.studio.editors.ContentEditor mEditor;

    /**
     * Creates a new ContentUsageBinding.
     * 
     * @param pPropertyEditorUI an UI to set binding onto.
     * @param pEditor an editor.
     */
    public ContentUsageBinding(com.drasatia.studio.editors.PropertyEditorUI pPropertyEditorUI, com.drasatia.studio.editors.ContentEditor pEditor)
    {
	    // The content descriptor and context are taken from the editor UI's own binding.
	    super(pPropertyEditorUI.getBinding().getContentDescriptor(), CONTENT_USAGE, pPropertyEditorUI.getBinding().getContext());

    	mEditor = pEditor;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public void rebind(Object pBean)
    {
    	final List<URI> oldBean = (List<URI>) getBean();
    	final List<URI> newBean = (List<URI>) pBean;
		
		// isEqualCollection ignores order but counts duplicates. A list holding the same URIs in
		// another order does not rebind.
		if (!CollectionUtils.isEqualCollection(oldBean, newBean))
    	{
    		super.rebind(pBean);
    	}
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public void readImpl(Object pBean) throws Exception
    {    
    	// A copy is stored so that later changes to the bound value do not touch the list passed
    	// in.
    	super.setValueNoBindingEvent(new ArrayList<URI>((List<URI>) pBean));
    }

    /**
     * {@inheritDoc}
     * <p>
     * The given value is merged with the bound value before it is set.
     * <p>
     * 
     * @param pValue an actual value to try to set.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void setValueNoBindingEvent(Object pValue)
    {	
    	// The incoming value is merged against the bound bean. URIs are matched by equals and
    	// identified by their string form.
    	final List<URI> baseValue = (List<URI>) getBean();
    	final List<URI> currentValue = (List<URI>) pValue;
    	
    	// trying to merge both items where they might have changed on different states.
    	final List<URI> mergedItems = com.drasatia.studio.core.util.DiffUtil.getMergedItems(
    		baseValue, currentValue, new com.drasatia.studio.core.util.DiffUtil.EqualsComparator<URI>() {
    			@Override
    			public boolean isEqual(URI pA, URI pB)
    			{
    				return pA.equals(pB);
    			}
    		}, new com.drasatia.studio.core.util.DiffUtil.IDExtractor<URI>() {
    			@Override
    			public Object getID(URI pInput)
    			{
    		        return pInput.toString();
    			}
        		
        	});
    	
    	super.setValueNoBindingEvent(mergedItems);
    }
    
    /**
     * Saves to back end.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void write()
    {
    	try
        {
	        final List<URI> actualValue = new ArrayList<URI>((List<URI>) getBean());
	        final List<URI> editedValue = (List<URI>) getDomainValue();
	        final URI contentURI = com.drasatia.studio.core.ContentStudio.getInstance()
	        	.getContentService().getContentURI(mEditor.getContent());
	        // subtract respects cardinality. With actual [a] and edited [a, b], added is [b] and
	        // removed is empty.
	        final Collection added = CollectionUtils.subtract(editedValue, actualValue);
	        final Collection removed = CollectionUtils.subtract(actualValue, editedValue);

	        if(added.size() > 0)
    		{
    			// Added and removed URIs go to separate tasks. The last argument is false for the
    			// added set and true for the removed set.
    			new UpdateListPoolTask((List) added, contentURI, false).execute();
    		}
	        
	        if(removed.size() > 0)
    		{
    			new UpdateListPoolTask((List) removed, contentURI, true).execute();
    		}

	        // make the saved value the original state.
			rebind(editedValue);

	        // Events are suppressed while the state is reset after the save, then turned back on.
	        setIgnoreEvents(true);
	        setStateAfterRead();
	        setIgnoreEvents(false);
        }
        catch(Exception ex)
        {
	        ex.printStackTrace();
        }
    }

    /**
     * Returns an unmodifiable view of the usage list.
     * <p>
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object getValue()
    {
    	Object value = super.getValue();
    	
    	if (value instanceof List)
    	{
    		final List<URI> uris = (List<URI>) value;
    		
    		// Callers get a read-only view and must copy it before changing it, as removeAll does.
    		return Collections.unmodifiableList(uris);
    	}

    	return value;
    }
}
