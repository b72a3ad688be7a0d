package com.drasatia.studio.core.binding;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.PropertyDescriptor;

/**
 * Binding class for properties of type {@link java.util.Date}.
 * <p>
 * The validity of the binding can be set explicitly by the editing component; when it is set to invalid, the binding
 * is invalid regardless of the default validation.
 */
public class DatePropertyBinding extends DefaultPropertyBinding
{

  //~ Instance fields --------------------------------------------------------------------------------------------------
 
  private boolean mValid = true;
  
  //~ Constructors -----------------------------------------------------------------------------------------------------
  
  /**
   * Creates a new DatePropertyBinding.
   */
  public DatePropertyBinding(ContentDescriptor pContentDescriptor, PropertyDescriptor pPropertyDescriptor,
      Object pContext)
  {
    super(pContentDescriptor, pPropertyDescriptor, pContext);
  }

  //~ Methods ----------------------------------------------------------------------------------------------------------
  
  @Override
  protected boolean isValid()
  {
    // An explicit invalid flag overrides the default validation; while the flag is true, the
    // default validation decides.
    return mValid ? super.isValid() : false;
  }

  /**
   * This only stores the flag. It stays in force until it is set again and is consulted the next
   * time isValid() is called.
   */
  public void setValid(boolean valid)
  {
    mValid = valid;
  }
}
