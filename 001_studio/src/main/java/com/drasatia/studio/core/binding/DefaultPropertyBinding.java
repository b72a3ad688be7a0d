package com.drasatia.studio.core.binding;

import com.drasatia.domain.ContentBase;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.MIMEType;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.module.Module;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.swing.DocumentAdapter;
import com.drasatia.swing.binding.BindingState;

import java.awt.ComponentOrientation;
import java.awt.font.TextAttribute;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.Locale;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import org.apache.commons.lang.StringUtils;

/**
 * This class represents a bound property of a {@link ContentBase content bean}.
 */
public class DefaultPropertyBinding extends AbstractPropertyBinding
{

  //~ Instance fields --------------------------------------------------------------------------------------------------
 
  private Object mDomainValue;

  //~ Constructors -----------------------------------------------------------------------------------------------------
  
  /**
   * Default constructor.
   * 
   * @param pContentDescriptor
   *          the content descriptor.
   * @param pPropertyDescriptor
   *          the content property.
   * @param pContext the context.
   */
  public DefaultPropertyBinding(ContentDescriptor pContentDescriptor, PropertyDescriptor pPropertyDescriptor,
      Object pContext)
  {
    super(pContentDescriptor, pPropertyDescriptor, pContext);
  }

  //~ Methods ----------------------------------------------------------------------------------------------------------
  
  @Override
  public boolean isEmpty()
  {
    Object value = getValue();
    
    // Documents, Strings and Collections are checked for content only when the bean is a
    // ContentBase. Otherwise only null counts as empty, so "" on another bean is not empty.
    if (getBean() instanceof ContentBase)
    {
      if (isTypeDocument() && value instanceof Document)
      {
        Document document = (Document) value;
        return document.getLength() == 0;      	
      }
      else if (value instanceof String)
      {
      	return StringUtils.isEmpty((String) value);
      }
      else if (value != null && Collection.class.isAssignableFrom(value.getClass()))
      {
        return ((Collection) value).isEmpty();
      }
    }
    return value == null;
  }

  /**
   * Reads the value of the property in the bean. If the property is a document type then it will create a
   * {@link Document} object that can be put in a swing text component.
   *
   * @param pBean the bean (content) that this binding will target.
   * @throws Exception if something goes wrong.
   */
  @Override
  public void readImpl(Object pBean) throws Exception
  {
    setValueNoBindingEvent(convertToValue(pBean));    
  }

  /**
   * Put the property back into the bean.
   *
   * @param pBean the bean (content) that this binding will target.
   * @throws Exception if something goes wrong.
   */
  @Override
  public void writeImpl(Object pBean) throws Exception
  {
    if (pBean instanceof ContentBase)
    {
      ContentBase contentBase = (ContentBase) pBean;
      Object value = getDomainValue();
      contentBase.setProperty(getPropertyDescriptor(), value);
    }
  }

  protected boolean isTypeDocument()
  {
  	// An html editor disables Document wrapping even for text MIME types, so the value stays a
  	// plain object.
  	if (isWebEditorEnabled())
  	{
  		return false;
  	}
  	else if (getPropertyDescriptor().getType().equals(String.class))
    {
      // A Document is used only for String properties whose MIME type is non-null and included in
      // TEXT_ALL.
      return getPropertyDescriptor().getMimetype() != null
          && MIMEType.TEXT_ALL.includes(MIMEType.valueOf(getPropertyDescriptor().getMimetype()));
    }
    return false;
  }

  /**
   * Test if the web editor is enabled or not. This will be true if the property has a UI "editor" module whose
   * "type" attribute is "html".<br>
   * If the value is true then {@link #isTypeDocument()} will always return false.  
   * @return true if the binding should use the web editor.
   */
  private boolean isWebEditorEnabled()
  {
		Module module = getPropertyDescriptor().getModule(Module.UI_MODULE_NAMESPACE, "editor");
		if ( (module != null) && 
			 (module.getAttributes().get("type") != null) )
		{
    		String type = (String) module.getAttributes().get("type");
	    	// The match is exact and case-sensitive, so "HTML" does not enable the web editor.
	    	if ( StringUtils.isNotBlank(type) && type.equals("html") )
    		{
    			return true;
    		}
		}
		return false;
  }

  /**
   * Retrieves the value that was set in this binding. In the case of {@link Document document type binding} it will
   * return the text of that document.
   *
   * @return for Document types it will return the text of the document. For all other types it will return the value
   *         as it was set {@link #setValue(Object)}.
   */
  @Override
  public Object getDomainValue()
  {
    if (getValue() instanceof Document)
    {
      Document doc = (Document) getValue();
      try
      {
        // The whole text is returned. The range 0..length is the document's own extent, so a
        // BadLocationException is treated as an Error.
        return doc.getText(0, doc.getLength());
      }
      catch (BadLocationException ex)
      {
        throw new Error(ex);
      }
    }
    return getValue();
  }

  protected void setDomainValueImpl(Object pValue)
  {
    // A PlainDocument is updated in place, so components showing it see the change; null becomes
    // "". Other values go through setValue.
    if (getValue() instanceof PlainDocument)
    {
      PlainDocument doc = (PlainDocument) getValue();
      String text = pValue == null ? "" : pValue.toString();
      try
      {
        doc.replace(0, doc.getLength(), text, null);
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        // This local shadows the field and holds the previous domain value for the event.
        Object mDomainValue = this.mDomainValue;
        this.mDomainValue = text;
        propertyChangeSupport.firePropertyChange("domainValue", mDomainValue, text);
      }
      catch (BadLocationException ex)
      {
        throw new Error(ex);
      }
    }
    else
    {
      setValue(pValue);
    }
  }

  protected Object convertToValue(Object pBean)
  {
    if (pBean instanceof ContentBase)
    {
      ContentBase content = (ContentBase) pBean;
      Object value = content.getProperty(getPropertyDescriptor());
      // A property of a ContentBase is read from the bean; any other bean is itself treated as the
      // raw value.
      if (isTypeDocument())
      {
        value = createDocument(value);
      }
      return value;
    }
    if (isTypeDocument())
    {
      return createDocument(pBean);
    }
    return pBean;
  }

  protected PlainDocument createDocument(Object pValue)
  {
    // A null value falls back to the descriptor's default value, or to "" when there is none.
    String text = toText(pValue);
    // The current document is reused when there is one, so a read updates the text without
    // replacing the Document that components hold.
    PlainDocument document = getDocument();
    try
    {
      updateDocument(document.getText(0, document.getLength()), text, document);
    }
    catch (BadLocationException ex)
    {
      throw new Error(ex);
    }

    return document;
  }

  private String toText(Object pValue)
  {
    if (pValue == null) {
      Object defaultValue = getPropertyDescriptor().getDefaultValue();
      if (defaultValue == null) {
        return "";
      }
      return defaultValue.toString();
    }
    return pValue.toString();
  }

  /**
   * Updates the Document with the given pChangedText if it is changed from pCurrentText.
   * @param pCurrentText the existing text.
   * @param pChangedText the new text.
   * @param pDocument the document.
   * @throws BadLocationException .
   */
  protected void updateDocument(String pCurrentText, String pChangedText, PlainDocument pDocument)
                         throws BadLocationException
  {
    // only touch the document when the text actually differs
    if (!pChangedText.equals(pCurrentText))
    {
      // Replace is used only when there is existing text; an empty document gets insertString
      // instead.
      if (!StringUtils.isEmpty(pCurrentText))
      {
        pDocument.replace(0, pDocument.getLength(), pChangedText, null);
      }
      else
      {
        pDocument.insertString(0, pChangedText, null);
      }
    }
  } 

  /**
   * Creates, or returns the current, {@link Document} for this binding.
   * <p/>
   * Sets up right-to-left ordering if the default locale uses right-to-left ordering.
   *
   * @return a document.
   */
  protected PlainDocument getDocument()
  {
    if (getValue() instanceof PlainDocument)
    {
      return (PlainDocument) getValue();
    }
    PlainDocument doc = new PlainDocument();
    // The document still ends up empty after the insert and remove. A BadLocationException here is
    // only printed, not thrown.
    if (!ComponentOrientation.getOrientation(Locale.getDefault()).isLeftToRight())
    {
      doc.putProperty(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_RTL);
      try
      {
        doc.insertString(0, " ", null);
        doc.remove(0, doc.getLength());
      }
      catch (BadLocationException ex)
      {
        ex.printStackTrace();
      }
    }
    // The listener is added only when a document is created. Reused documents already have it, so
    // it is never added twice.
    doc.addDocumentListener(getStateModifierListener());
    return doc;
  }

  /**
   * Edits of the {@link Document} held by this binding do not by themselves move the binding out of
   * {@link BindingState#BOUND_UNEDITED BOUND_UNEDITED}.
   * <p>
   * The returned document listener updates the binding state on every edit and fires a "domainValue" change.
   *
   * @return a document listener instance.
   */
  protected DocumentListener getStateModifierListener()
  {
    return new DocumentAdapter()
    {
      protected void editHappened(DocumentEvent pDocumentEvent)
      {
        // Edits made while events are ignored neither change the state nor fire an event.
        if (!isIgnoreEvents())
        {
          setState(isValid() ? BindingState.BOUND_EDITED_VALID : BindingState.BOUND_EDITED_INVALID);
          // The field is assigned inside the argument list, so the event's old value is the
          // previous text and its new value is the current one.
          getPropertyChangeSupport().firePropertyChange("domainValue", mDomainValue,
              mDomainValue = getDomainValue());
        }
      }
    };
  }
}
