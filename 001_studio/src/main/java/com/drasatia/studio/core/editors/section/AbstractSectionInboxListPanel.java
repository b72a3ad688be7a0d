package com.drasatia.studio.core.editors.section;

import com.drasatia.domain.Content;
import com.drasatia.domain.Link;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.binding.PropertyBindingValueEdit;
import com.drasatia.swing.application.DefaultUndoManager;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.undo.UndoableEdit;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public abstract class AbstractSectionInboxListPanel
{
	/**
	 * A unique selected property name.
	 */
	protected final static String SELECTED = "selected";

	protected final static ResourceMap RESOURCE_MAP = Application.getInstance().getContext().getResourceMap();

	protected final static Icon ARROW_ICON = RESOURCE_MAP.getIcon("com.drasatia.studio.icons.arrow");

	protected final static Icon ARROW_SELECTED_ICON = RESOURCE_MAP.getIcon("com.drasatia.studio.icons.arrow-selected");

	/**
	 * A unique section content property name.
	 */
	protected final static String SECTION_CONTENT = "sectionContent";

	/**
	 * A collection of button models serving inboxes in a section.
	 */
	protected final List<LinkButtonModel> mButtonModels = new ArrayList<LinkButtonModel>();

	/**
	 * Ignores value change event.
	 */
	protected boolean mIgnoreValueChangeEvent;

	/**
	 * A domain object property binding.
	 */
	protected AbstractPropertyBinding mContentUsageBinding;

	/**
	 * A domain object property binding.
	 */
	protected AbstractPropertyBinding mSectionBinding;

	/**
	 * An undoable UndoManager.
	 */
	protected DefaultUndoManager mUndoManager;

	/**
	 * A section content object.
	 */
	protected Content mSectionContent;

	private final PropertyChangeSupport mPropertyChangeSupport;

	private boolean mSelected;

	/**
	 * Sole constructor.
	 * 
	 * @param pSectionBinding
	 *            a section binding.
	 * @param pUndoManager
	 *            an undoManager.
	 * @param pContentUsageBinding
	 *            a content usage binding.
	 * @param pSectionContent
	 *            a section content.
	 */
	public AbstractSectionInboxListPanel(
			AbstractPropertyBinding pSectionBinding,
			DefaultUndoManager pUndoManager,
			AbstractPropertyBinding pContentUsageBinding,
			Content pSectionContent)
	{
		mUndoManager = pUndoManager;
		mContentUsageBinding = pContentUsageBinding;
		mSectionContent = pSectionContent;
		mSectionBinding = pSectionBinding;
		mPropertyChangeSupport = new PropertyChangeSupport(this);
	}

	/**
	 * Sets the selected flag and notifies the registered listeners.
	 * 
	 * @param pSelected a selected flag such true or false.
	 */
	public void setSelected(boolean pSelected)
	{
		// The new flag is assigned inside the argument list after the old one has been read as the
		// first argument, so listeners get both values. PropertyChangeSupport fires nothing when
		// the two flags are equal.
		mPropertyChangeSupport.firePropertyChange(SELECTED, mSelected,
				mSelected = pSelected);
	}

	/**
	 * Returns the selected flag.
	 * 
	 * @return true if selected, false otherwise.
	 */
	public boolean isSelected()
	{
		return mSelected;
	}

	/**
	 * Sets the section content and notifies the registered listeners.
	 * 
	 * @param pSectionContent a section content to be set for this class.
	 */
	public void setSectionContent(Content pSectionContent)
	{
		// The same in-argument assignment passes the previous and the new content to listeners. No
		// event fires when both are non-null and equal.
		mPropertyChangeSupport.firePropertyChange(SECTION_CONTENT,
				mSectionContent, mSectionContent= pSectionContent);
	}

	/**
	 * Registers a property onto this object.
	 * 
	 * @param propertyName a property name.
	 * @param listener a property change listener.
	 */
	public void addPropertyChangeListener(
		String propertyName, PropertyChangeListener listener)
	{
		mPropertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}
	

	/**
	 * Removes the previously registered property change listener.
	 * 
	 * @param propertyName a property name.
	 * @param listener a property change listener to be removed from property
	 *        support.
	 */
	public void removePropertyChangeListener(
		String propertyName, PropertyChangeListener listener)
	{
		mPropertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}
	
	/**
	 * Sets the domain value of the content usage binding based on the state of
	 * the {@link LinkButtonModel}. If the <code>'pAdd'</code> argument is true,
	 * it will add the URI to the list unless it is already there, else it will
	 * remove the URI from the list if it is there. A modification is recorded
	 * in the undo manager unless it is undoing or redoing.
	 * <p>
	 * 
	 * @param pButtonModel a LinkButtonModel that contains the URI to add / remove from the set.
	 * @param pAdd         a flag to indicate whether to add or remove the URI from the set.
	 * @return             true if any modification was made, false otherwise.
	 */
	@SuppressWarnings("unchecked")
	protected boolean setBindingValueIfNecessary(LinkButtonModel pButtonModel, boolean pAdd)
    {
	    final List<URI> oldValue = (List<URI>) mContentUsageBinding.getDomainValue();
	    // The domain value is copied so that oldValue stays unchanged, both for the size test
	    // below and as the "before" state of the undo edit.
	    final List<URI> currentValue = new ArrayList<URI>(oldValue);
	    final URI poolURI = pButtonModel.getLink().getHref();
	    
	    // The contains check keeps a URI from being added twice. A removal drops only the first
	    // occurrence.
	    if(pAdd && !currentValue.contains(poolURI))
		{
		    currentValue.add(poolURI);
		}
	    else if(!pAdd && currentValue.contains(poolURI))
	    {
	        currentValue.remove(poolURI);
	    }

		// At most one element was added or removed, so a change in size is enough to detect a
		// modification.
		if(currentValue.size() != oldValue.size())
		{
			// While this flag is set, SectionInboxUI.setComponentState returns early. The popup is
			// then not rebuilt while the binding notifies about this write.
			mIgnoreValueChangeEvent = true;

			mContentUsageBinding.setDomainValue(currentValue);

			mIgnoreValueChangeEvent = false;

			// No new edit is recorded while the manager is replaying an undo or redo.
			if (!mUndoManager.isUndoingOrRedoing())
		    {
		        mUndoManager.addEdit(new PropertyBindingValueEdit(
		                mContentUsageBinding, oldValue, currentValue));
		    }

            return true;
		}

        return false;
    }

	/**
	 * Removes the URIs of all inbox links of the button models from the
	 * binding value.
	 * 
	 * @return an undoable edit if the value is modified, null otherwise.
	 */
	@SuppressWarnings("unchecked")
    public UndoableEdit removeAll()
	{
		// This reads getValue, which ContentUsageBinding returns as an unmodifiable view, so the
		// list is copied before removing. The edit is returned rather than recorded, so the caller
		// must add it to an undo manager.
		final List<URI> oldValue = (List<URI>) mContentUsageBinding.getValue();
		final List<URI> newValue = new ArrayList<URI>(oldValue);

		for (LinkButtonModel listButtonModel : mButtonModels)
        {
			final Link link = listButtonModel.getLink();

			// The "none" entry has a null link and is skipped.
			if (link != null)
			{
				// Each model removes one occurrence of its URI.
				newValue.remove(link.getHref());
			}
        }

		if (oldValue.size() != newValue.size())
		{
			mContentUsageBinding.setValue(newValue);

			return new PropertyBindingValueEdit(
			        mContentUsageBinding, oldValue, newValue);
		}

		return null;
	}

	/**
	 * Returns resource text.
	 * 
     * @param pKey a key for a class property.
     * @param pArgs arguments to be substituted into the <code>pKey</code>
     *        resources item.
     * @return a resource item
     */
    protected static String getString(String pKey, Object ...pArgs)
    {
        return RESOURCE_MAP.getString(pKey, pArgs);
    }

	/**
	 * Represents Inbox link button model.
	 * 
	 */
	protected class LinkButtonModel extends JToggleButton.ToggleButtonModel
	{
		/**
		 * This is null for the "none" entry.
		 */
		private final Link mLink;
		
		/**
		 * Creates a new LinkButtonModel.
		 * 
		 * @param pLink an inbox link. 
		 */
		public LinkButtonModel(Link pLink)
		{
			mLink = pLink;
		}
		
		/**
		 * Gets a link of the button model.
		 *
		 * @return an inbox link.
		 */
		public Link getLink()
		{
			return mLink;
		}
	}
}
