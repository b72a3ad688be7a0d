/*
 * Binds a ContentSummary property, taken either from the summary itself or from a Content bean, to
 * a composite of child bindings built from the summary descriptor's "COM.DRASATIA.DEFAULT"
 * property group. The first read while unbound creates the children, binds them to the summary
 * and, if the summary status is not Ok, starts a background task on the "secondary" task service
 * that fetches the linked content, syncs the summary and reads again. Read-only state combines the
 * composite's flag with the tracked summary status, which a "status" listener keeps current.
 * Writes apply the children to a copy of the current summary and sync that copy into the target
 * bean.
 */
package com.drasatia.studio.core.binding;

import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.ContentSummary.Status;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.PropertyGroup;
import com.drasatia.module.Module;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.tasks.GetContentTask;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.binding.Binding;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.binding.BindingStateHelper;
import com.drasatia.swing.binding.CompositeBinding;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationContext;
import org.jdesktop.application.TaskService;

/**
 * Binding class for {@link ContentSummary} properties.
 */
public class ContentSummaryBinding extends AbstractPropertyBinding
{
  //~ Instance fields --------------------------------------------------------------------------------------------------
 
  private CompositeBinding<Object> mRootBinding = new CompositeBinding<Object>();

  /**
   * Last status seen on the bound summary; any value other than Ok makes isReadOnly return true.
   */
  private Status mContentSummaryStatus = null;

  /**
   * Keeps mContentSummaryStatus in step with the summary's "status" property and fires "readOnly",
   * so a task failure that sets Failed turns the bound editors read-only.
   */
  private final PropertyChangeListener mContentSummaryStatusChangeListener = new PropertyChangeListener() {
    
    public void propertyChange(PropertyChangeEvent pEvent)
    {
      // Captured before the status changes so the event carries the previous read-only value.
      boolean wasReadOnly = isReadOnly();
      mContentSummaryStatus = (Status) pEvent.getNewValue();
      getPropertyChangeSupport().firePropertyChange("readOnly", wasReadOnly, isReadOnly());
    }
  };
  
  //~ Constructors -----------------------------------------------------------------------------------------------------
 
  /**
   * Default constructor.
   * 
   * @param pContentDescriptor
   *          the content descriptor
   * @param pPropertyDescriptor
   *          the property descriptor
   * @param pContext the context.
   */
  public ContentSummaryBinding(ContentDescriptor pContentDescriptor, PropertyDescriptor pPropertyDescriptor,
      Object pContext)
  {
    super(pContentDescriptor, pPropertyDescriptor, pContext);
  }

  //~ Methods ----------------------------------------------------------------------------------------------------------
 
  @Override
  public boolean isEmpty()
  {
    return mRootBinding.isEmpty();
  }

  /**
   * Accepts the summary itself or a Content holding it under this binding's property descriptor;
   * any other bean type leaves the summary null. Children are created only while the state is
   * UNBOUND, so later reads reuse them and only refresh the value.
   */
  @Override
  public void readImpl(Object pBean) throws Exception
  {
    Validate.notNull(pBean);

    ContentSummary contentSummary = null;

    if (pBean instanceof ContentSummary)
    {
      contentSummary = (ContentSummary) pBean;
    }
    else if (pBean instanceof Content)
    {
      Content content = (Content) pBean;
      contentSummary = (ContentSummary) content.getProperty(getPropertyDescriptor());
    }

    if (getState() == BindingState.UNBOUND)
    {
      createChildBindings(contentSummary);
      mRootBinding.bind(contentSummary);
    }

    setValueNoBindingEvent(contentSummary);
  }

  @Override
  public ContentSummary getValue()
  {
    return (ContentSummary) super.getValue();
  }

  /**
   * When both the old and the new value are non-null, the new data is synced into the existing
   * instance, so children bound to that instance see the update; otherwise mValue is replaced. The
   * children are then reread, and the state becomes the most significant of their state and this
   * binding's own state.
   */
  @Override
  protected void setValueNoBindingEvent(Object pValue)
  {
    ContentSummary old = null;

    if (getValue() != null)
    {
      // A copy is needed because sync mutates the current instance in place; without it the old
      // and new values of the "value" event would be the same object.
      old = new ContentSummary(getValue());
    }

    if (pValue != null && getValue() != null)
    {
      getValue().sync((ContentSummary) pValue);
    }
    else
    {
      mValue = pValue;
    }

    mRootBinding.read();

    setState(BindingStateHelper.selectMostSignificantState(mRootBinding.getState(), getState()));

    getPropertyChangeSupport().firePropertyChange("value", old, mValue);
  }

  /**
   * For a null summary nothing is bound and the status counts as Ok, so the binding is not
   * read-only on that account.
   */
  private void createChildBindings(ContentSummary pContentSummary)
  {
    if (pContentSummary != null)
    {
      ContentDescriptor summaryDescriptor = pContentSummary.getDescriptor();

      PropertyGroup propertyGroup = summaryDescriptor.getPropertyGroup("COM.DRASATIA.DEFAULT");

      if (propertyGroup != null)
      {
        for (PropertyDescriptor propertyDescriptor : propertyGroup.getPropertyDescriptors())
        {

          AbstractPropertyBinding childBinding = BindingFactory.createBindingFor(summaryDescriptor, propertyDescriptor,
              getContext());
          
          mRootBinding.addBinding(childBinding);
        }
      }

      // Any child update recomputes this binding's state from the children.
      mRootBinding.addBindingListener(new BindingListener<Object>() {
        public void bindingUpdated(BindingEvent<Object> pEvent)
        {
          decideState();
        }
      });

      mContentSummaryStatus = pContentSummary.getStatus();
      pContentSummary.addPropertyChangeListener("status", mContentSummaryStatusChangeListener);
      // A summary that is not Ok is refreshed asynchronously; until the task succeeds and calls
      // setReadOnly(false), isReadOnly stays true.
      if (mContentSummaryStatus != Status.Ok)
      {
      	SyncTask syncTask = new SyncTask(pContentSummary);
      	Application application = Application.getInstance();
      	ApplicationContext context = application.getContext();
      	TaskService taskService = context.getTaskService("secondary");
      	syncTask.execute(taskService);
      }
    }
    else mContentSummaryStatus = Status.Ok;
  }

  /**
   * Collects the distinct child states and keeps the most significant one, ignoring this binding's
   * own state, unlike setValueNoBindingEvent.
   */
  private void decideState()
  {
    Set<BindingState> set = new HashSet<BindingState>();

    for (Iterator iterator = mRootBinding.iterator(); iterator.hasNext();)
    {
      Binding<Object> binding = (Binding<Object>) iterator.next();
      set.add(binding.getState());
    }
    setState(BindingStateHelper.selectMostSignificantState(set));
  }

  /**
   * The children write into a copy, so the summary they are bound to is not altered by building
   * the domain value; returns null when there is no summary.
   */
  @Override
  public ContentSummary getDomainValue()
  {
    ContentSummary summary = getValue();
    if (summary != null)
    {
      ContentSummary domainValue = new ContentSummary(summary);
      mRootBinding.writeTo(domainValue); 
      return domainValue;      
    }
    return null;
  }

  /**
   * A Content without a summary gets a fresh one; an existing summary, inside a Content or passed
   * directly, is updated in place through sync. Other bean types are ignored.
   */
  @Override
  public void writeImpl(Object pBean) throws Exception
  { 
    if (pBean instanceof Content)
    {
      Content content = (Content) pBean;
      ContentSummary summary = (ContentSummary) content.getProperty(getPropertyDescriptor());
      if (summary == null)
      {
        // no previous summary, create new one
        content.setProperty(getPropertyDescriptor(), getDomainValue());
      }
      else
      {
        // update previous summary
        summary.sync(getDomainValue());
      }
    }
    
    if (pBean instanceof ContentSummary)
    {
      ContentSummary summary = (ContentSummary) pBean;
      summary.sync(getDomainValue());
    }
  }

  /**
   * A child in either invalid state makes this binding invalid before the inherited check runs.
   */
  @Override
  protected boolean isValid()
  {
    for (Iterator iterator = mRootBinding.iterator(); iterator.hasNext();)
    {
      Binding<Object> binding = (Binding<Object>) iterator.next();
      if (binding.getState() == BindingState.BOUND_EDITED_INVALID ||
          binding.getState() == BindingState.BOUND_UNEDITED_INVALID)
      {
        return false;        
      }
    }
    return super.isValid();
  }

  /**
   * A content summary binding is read only when the root binding is read only or the summary status is not ok.
   * @return true if the binding is read only.
   */
  @Override
  public boolean isReadOnly()
  {
    return mRootBinding.isReadOnly() || mContentSummaryStatus != Status.Ok;
  }

  /**
   * Changes only the composite flag, so with status Failed, setReadOnly(false) leaves isReadOnly
   * true; old and new are then equal and PropertyChangeSupport fires no event.
   */
  @Override
  public void setReadOnly(boolean pReadOnly)
  {
    boolean oldValue = isReadOnly();
    mRootBinding.setReadOnly(pReadOnly);
    boolean newValue = isReadOnly();
    getPropertyChangeSupport().firePropertyChange("readOnly", oldValue, newValue);
  }

  /**
   * Builds a new list each call, in composite iteration order, leaving out children marked hidden.
   */
  public List<AbstractPropertyBinding> getChildBindings()
  {
    List<AbstractPropertyBinding> bindings = new ArrayList<AbstractPropertyBinding>();
    for ( Object element : mRootBinding )
    {
    	AbstractPropertyBinding binding = (AbstractPropertyBinding) element;
			if ( !isHiddenField(binding) )
			{
				bindings.add(binding);
			}
    }
    return bindings;
  }

  /**
	 * Determine if the field for the specified binding is to be treated as
	 * hidden in the UI
	 * 
	 * @param binding
	 *          binding whose field to test
	 * @return true if the binding is to be treated as hidden
	 */
	private boolean isHiddenField(AbstractPropertyBinding binding)
	{
		// A field is hidden when its descriptor has a UI-namespace module found under "hidden"
		// whose element name equals "hidden", ignoring case.
		Module hiddenElement = binding
				.getPropertyDescriptor()
				.getModule(Module.UI_MODULE_NAMESPACE, "hidden");
		
		return	( hiddenElement != null ) && 
				( hiddenElement.getElementName().equalsIgnoreCase( "hidden" ) );
	}

	//~ Inner Classes ----------------------------------------------------------------------------------------------------
  
  /**
   * Task class that will try to sync a ContentSummary instance with a Content instance fetched through the content
   * link of the summary.
   */
  private class SyncTask extends GetContentTask
  {

    private final ContentSummary mContentSummary;

    /**
     * Default constructor that will create the task that will try to get the content for the content summary.
     * 
     * @param pContentSummary
     *          the content summary to sync with. Parameter may not be <code>null</code>.
     */
    public SyncTask(ContentSummary pContentSummary)
    {
      // The summary must have a content link, since its href and title are read here.
      super(pContentSummary.getContentLink().getHref(), pContentSummary.getContentLink().getTitle());
      mContentSummary = pContentSummary;
    }

    /**
     * Syncs the summary with the fetched content and its URI, then rereads and clears read-only
     * while the undo manager ignores edits, so the refresh is not recorded as a user edit; the
     * previous flag is restored in finally even if read throws.
     */
    @Override
    protected void succeeded(Content pContent)
    {
      super.succeeded(pContent);
      mContentSummary.sync(pContent, getContentService().getContentURI(pContent));
      DefaultUndoManager undoManager = getUndoManager();
      boolean ignoreEdits = undoManager.isIgnoreEdits();
      try
      {
      	undoManager.setIgnoreEdits(true);
        read();
        setReadOnly(false);
      }
      finally
      {
        undoManager.setIgnoreEdits(ignoreEdits);
      }
    }

    /**
     * Failure and cancellation both mark the summary Failed, which through the status listener
     * keeps the binding read-only.
     */
    @Override
    protected void failed(Throwable pCause)
    {
      super.failed(pCause);
      mContentSummary.setStatus(Status.Failed);
    }

    @Override
    protected void cancelled()
    {
      super.cancelled();
      mContentSummary.setStatus(Status.Failed);
    }
  }

  
  /**
   * The undo manager is looked up by this binding's context.
   */
  private DefaultUndoManager getUndoManager()
  {
  	return DefaultUndoManager.getDefaultUndoManager(getContext());
  }
}
