/*
 * Binds one domain property whose value can be inherited from a parent binding, either as a plain
 * editor document or as a non-document value. The constructor builds one parent listener suited to
 * that kind and setParent attaches it, so edits or value changes in the parent are re-fired from
 * this binding only while mInherited is true. readImpl and setDomainValueImpl decide the inherited
 * flag: a null domain value means inherited, anything else means locally owned. While inherited,
 * getValue reads through to the parent, while getDomainValue, document updates and
 * setValueNoBindingEvent do nothing local, so the bean stores null.
 */
package com.drasatia.studio.core.binding.delegating;

import com.drasatia.domain.ContentBase;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.binding.DelegatingBinding;
import com.drasatia.studio.core.binding.DefaultPropertyBinding;
import com.drasatia.swing.DocumentAdapter;
import com.drasatia.swing.binding.BindingState;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import org.apache.commons.lang.StringUtils;

/**
 * A binding to a property of the domain object that can inherit its value from a parent binding. While the property
 * is inherited, <code>getValue</code> returns the value of the parent binding (or the parent property's default value
 * when the parent value is blank) and <code>getDomainValue</code> returns null. Changes in the parent binding are
 * forwarded as property change events while inherited.
 */
public class DelegatingDefaultPropertyBinding extends DefaultPropertyBinding implements DelegatingBinding<Object> {

    /**
     * Binding whose value is shown while inherited; set only through setParent.
     */
    private AbstractPropertyBinding mParentBinding;

    /**
     * Used only for non-document properties; forwards every parent property event while inherited.
     */
    private PropertyChangeListener mParentListener;

    /**
     * The parent's current editor document, tracked so its listener can be moved when the parent
     * swaps documents.
     */
    private Document mParentDocument;

    private DocumentListener mParentDocumentListener;

    private boolean mInherited = false;

    /**
     * This binding's own editor document, cached on the first getDocument call so it can be
     * restored when leaving inherited mode.
     */
    private PlainDocument mOriginalDocument = null;

    /**
     * Creates a document to be bound to a property of a domain object.
     * 
     * @param someContentDescriptor
     *            the descriptor containing the property to be bound
     * @param somePropertyDescriptor
     *            the descriptor of the property to be bound
     * @param someParentBinding
     *            the binding whose value is used while the property is inherited
     */
    public DelegatingDefaultPropertyBinding(ContentDescriptor someContentDescriptor,
                                            PropertyDescriptor somePropertyDescriptor,
                                            AbstractPropertyBinding someParentBinding) {
        super(someContentDescriptor, somePropertyDescriptor, someParentBinding.getContext());
        // Exactly one of the two parent listeners is created, depending on whether the property is
        // edited through a document.
        if (isTypeDocument()) {
            mParentDocumentListener = new DocumentAdapter() {

                protected void editHappened(DocumentEvent aDocumentEvent) {
                    if (isInherited()) {
                        try {
                            Document doc = aDocumentEvent.getDocument();
                            // The whole parent text is sent as the new "value", with null as the
                            // old value, so listeners always see a change.
                            String documentString = doc.getText(0, doc.getLength());
                            DelegatingDefaultPropertyBinding.this.getPropertyChangeSupport().firePropertyChange(
                                "value", null, documentString);
                        } catch (BadLocationException ex) {
                            throw new Error(ex);
                        }
                    }
                }
            };
        } else {
            mParentListener = new PropertyChangeListener() {

                @Override
                public void propertyChange(final PropertyChangeEvent anEvt) {
                    if (isInherited()) {
                        DelegatingDefaultPropertyBinding.this.getPropertyChangeSupport().firePropertyChange(anEvt);
                    }
                }
            };
        }
        setParent(someParentBinding);
    }

    /**
     * Detaches from the previous parent before attaching to the new one, and announces the swap as
     * a "parent" property change.
     */
    private void setParent(AbstractPropertyBinding someParentBinding) {
        if (isTypeDocument() && mParentDocument != null) {
            mParentDocument.removeDocumentListener(mParentDocumentListener);
        } else if (mParentBinding != null) {
            mParentBinding.removePropertyChangeListener(mParentListener);
        }
        AbstractPropertyBinding oldParent = mParentBinding;
        mParentBinding = someParentBinding;
        getPropertyChangeSupport().firePropertyChange("parent", oldParent, mParentBinding);
        if (mParentBinding != null) {
            if (isTypeDocument()) {
                // For document properties the parent's value is its editor document, so edits are
                // observed on the document itself.
                mParentDocument = (Document)mParentBinding.getValue();
                if (mParentDocument != null) {
                    mParentDocument.addDocumentListener(mParentDocumentListener);
                }
            } else {
                mParentBinding.addPropertyChangeListener(mParentListener);
            }

            if (isTypeDocument()) {
                // Follows the parent replacing its document: the edit listener moves to the new
                // document; any non-document value change is re-fired from this binding.
                mParentBinding.addPropertyChangeListener("value", new PropertyChangeListener() {

                    @Override
                    public void propertyChange(PropertyChangeEvent anEvent) {
                        if (mParentDocument != null && anEvent.getNewValue() instanceof Document) {
                            mParentDocument.removeDocumentListener(mParentDocumentListener);
                        }
                        if (anEvent.getNewValue() instanceof Document) {
                            mParentDocument = (Document)anEvent.getNewValue();
                            mParentDocument.addDocumentListener(mParentDocumentListener);
                        } else {
                            getPropertyChangeSupport().firePropertyChange(anEvent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Read the property from a bean, setting its value into the cached value.
     * 
     * @param aBean
     *            The bean to read the property from.
     */
    @Override
    public void readImpl(Object aBean) throws Exception {
        // The second read runs after the inherited flag is set, so the overridden updateDocument
        // and setValueNoBindingEvent act with the new flag and skip local updates when the bean
        // holds no value.
        super.readImpl(aBean);
        if (aBean instanceof ContentBase) {
            // A ContentBase counts as inherited exactly when it has no value for this property;
            // any other bean only when it is null.
            setInherited(((ContentBase)aBean).getProperty(getPropertyDescriptor()) == null);
        } else {
            setInherited(aBean == null);
        }
        super.readImpl(aBean);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Overwritten to cache the original editor document that was created by the superclass.
     */
    @Override
    protected PlainDocument getDocument() {
        // Later calls return the same document even if the superclass would create another.
        if (mOriginalDocument == null) {
            mOriginalDocument = super.getDocument();
        }
        return mOriginalDocument;
    }

    /**
     * {@inheritDoc}
     * <p>
     * The editor document will not be updated if the property corresponding to this binding is inherited.
     */
    @Override
    @SuppressWarnings("boxing")
    protected void updateDocument(String currentPropertyValue, String newPropertyValue, PlainDocument aDocument)
        throws BadLocationException {
        if (!isInherited()) {
            super.updateDocument(currentPropertyValue, newPropertyValue, aDocument);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isInherited() {
        return mInherited;
    }

    /**
     * Fires "inherited" on every call; PropertyChangeSupport suppresses the event when old and new
     * flag are equal.
     */
    private void setInherited(boolean inherited) {
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        boolean oldValue = mInherited;
        mInherited = inherited;
        pcs.firePropertyChange("inherited", oldValue, inherited);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty() {
        // An inherited property always counts as empty, whatever the parent shows.
        return isInherited() ? true : super.isEmpty();
    }

    @Override
    public Object getValue() {
        if (isInherited()) {
            // Reads the parent document text when one is tracked; otherwise the parent value is
            // cast to String, so non-document parents must hold strings.
            if (isTypeDocument() && mParentDocument != null) {
                try {
                    String parentValue = mParentDocument.getText(0, mParentDocument.getLength());
                    parentValue = getDefaultValue(parentValue);
                    return parentValue;
                } catch (BadLocationException ex) {
                    throw new Error(ex);
                }
            } else {
                return getDefaultValue((String)mParentBinding.getValue());
            }
        } else {
            return super.getValue();
        }
    }

    /**
     * Use the default value of the parent binding's property when the parent value is blank
     */
    private String getDefaultValue(String parentValue) {
        // Example: parent value "   " with default "n/a" gives "n/a"; parent "abc" is returned
        // unchanged whatever the default.
        String defaultValue = (String)mParentBinding.getPropertyDescriptor().getDefaultValue();

        if (StringUtils.isBlank(parentValue) && StringUtils.isNotBlank(defaultValue)) {
            parentValue = defaultValue;
        }
        return parentValue;
    }

    @Override
    public Object getDomainValue() {
        return isInherited() ? null : super.getDomainValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDomainValueImpl(Object aValue) {
        // Example: inherited and aValue "abc" gives SWITCH_TO_NORMAL; owned and aValue null gives
        // SWITCH_TO_INHERITED; all other combinations keep the mode.
        SwitchingState switchMode = SwitchingState.NO_SWITCH;
        if (isInherited() && aValue != null) {
            switchMode = SwitchingState.SWITCH_TO_NORMAL;
        } else if (!isInherited() && aValue == null) {
            switchMode = SwitchingState.SWITCH_TO_INHERITED;
        }

        // When leaving inherited mode getValue would still return the parent's text, so the cached
        // own document is used instead; it is null if getDocument was never called, and then the
        // value is set directly.
        Object theDocument = switchMode == SwitchingState.SWITCH_TO_NORMAL ? mOriginalDocument : getValue();
        if (theDocument instanceof PlainDocument) {
            try {
                PlainDocument doc = (PlainDocument)theDocument;

                String text = aValue == null ? "" : aValue.toString();
                // The document is only replaced when its text differs, which avoids an edit event
                // for an unchanged value.
                if (!text.equals(doc.getText(0, doc.getLength()))) {
                    doc.replace(0, doc.getLength(), text, null);
                }
                // setValue runs while the old flag is still in place, before setInherited flips it
                // below.
                if (switchMode == SwitchingState.SWITCH_TO_NORMAL) {
                    setValue(theDocument);
                } else if (switchMode == SwitchingState.SWITCH_TO_INHERITED) {
                    setValue(aValue);
                }
            } catch (BadLocationException ex) {
                throw new Error(ex);
            }
        } else {
            setValue(aValue);
        }
        // A null value means inherited, matching the rule used by readImpl.
        setInherited(aValue == null);
        setState(isValid() ? BindingState.BOUND_EDITED_VALID : BindingState.BOUND_EDITED_INVALID);
    }

    /**
     * Don't update in inherited mode
     */
    @Override
    protected void setValueNoBindingEvent(Object value) {
        // Local values are dropped while inherited so the parent's value is not copied into this
        // binding.
        if (!isInherited()) {
            super.setValueNoBindingEvent(value);
        }
    }

    public AbstractPropertyBinding getParentBinding() {
        return mParentBinding;
    }

    @Override
    protected DocumentListener getStateModifierListener() {
        return new DocumentAdapter() {

            // Edits in inherited mode or while events are ignored leave the binding state
            // untouched.
            protected void editHappened(DocumentEvent aDocumentEvent) {
                if (!isIgnoreEvents() && !isInherited()) {
                    setState(DelegatingDefaultPropertyBinding.this.isValid() ? BindingState.BOUND_EDITED_VALID
                            : BindingState.BOUND_EDITED_INVALID);
                }
            }
        };
    }

    /**
     * Direction of a mode change computed in setDomainValueImpl from the current flag and whether
     * the new value is null.
     */
    enum SwitchingState {
        NO_SWITCH, SWITCH_TO_INHERITED, SWITCH_TO_NORMAL
    }
}
