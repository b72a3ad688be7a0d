/*
 * Binds an XHTML property that, while inherited, mirrors the body of a parent XHTML binding's DOM
 * document and stores null as its domain value. setParent attaches a property listener to the
 * parent binding and a DOM listener to the parent's document; when the parent's document is
 * replaced, the listeners are moved to the new document by calling setParent again. While
 * inherited, each parent DOM event copies the parent body into this binding's own document, and a
 * first user edit of that copy runs a SwitchToInheritedModeAction that makes the property locally
 * owned. setInherited keeps the undo manager and the user-edit listener in step with the flag.
 */
package com.drasatia.studio.core.binding.delegating;

import com.drasatia.domain.ContentBase;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.binding.DelegatingBinding;
import com.drasatia.studio.core.action.SwitchToInheritedModeAction;
import com.drasatia.studio.core.binding.XHTMLPropertyBinding;
import com.drasatia.studio.core.editors.xhtml.XHTMLEditorUtil;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.binding.BindingState;
import com.realobjects.xml.core.model.dom.PSVIDocumentImplExt;
import com.realobjects.xml.sourceloader.XHTMLToolkit;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.w3c.dom.Document;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * This class implements the behaviour of an XHTMLBinding that can be rolled. It is initialised with a parent binding.
 * When rolled it behaves like a ordinary {@link XHTMLPropertyBinding}. When not rolled it becomes a copy of the parent
 * binding, and it returns null as the value of the domain object property that it is bound to.
 */
public class DelegatingXHTMLPropertyBinding extends XHTMLPropertyBinding implements DelegatingBinding<Object> {

    /**
     * Source of the body copied while inherited; replaced only through setParent.
     */
    private XHTMLPropertyBinding mParentBinding;

    private PropertyChangeListener mParentListener;

    private boolean mInherited;

    public DelegatingXHTMLPropertyBinding(ContentDescriptor aContentDescriptor, PropertyDescriptor somePropertyDescriptor,
                                          Object aContext, XHTMLPropertyBinding aParentBinding) {
        super(aContentDescriptor, somePropertyDescriptor, aContext);
        // Reacts only to "value" changes: the DOM listener leaves the old parent document, and
        // setParent with the same parent reattaches listeners to the new one.
        mParentListener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent anEvent) {
                if ("value".equals(anEvent.getPropertyName())) {
                    PSVIDocumentImplExt previousValue = (PSVIDocumentImplExt)anEvent.getOldValue();
                    if (previousValue != null) {
                        removeDOMListeners(previousValue, mParentDOMListener);
                    }
                    PSVIDocumentImplExt newValue = (PSVIDocumentImplExt)anEvent.getNewValue();
                    if (newValue != null) {
                        setParent(mParentBinding);
                    }
                }
            }
        };
        setParent(aParentBinding);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readImpl(Object aBean) throws Exception {
        // A ContentBase without a value for this property, or a null bean, makes the binding
        // inherited.
        super.readImpl(aBean);
        if (aBean instanceof ContentBase) {
            setInherited(((ContentBase)aBean).getProperty(getPropertyDescriptor()) == null);
        } else {
            setInherited(aBean == null);
        }
    }

    /**
     * Declared after the constructor but initialised before its body runs, so setParent there can
     * already attach it.
     */
    private final EventListener mParentDOMListener = new EventListener() {

        @Override
        public void handleEvent(Event anEvent) {
            if (isInherited() && !isIgnoreEvents()) {
                Document parentValue = mParentBinding.getValue();
                PSVIDocumentImplExt currentDoc = (PSVIDocumentImplExt)getValue();
                // Both own listeners are detached during the copy so replacing the body is neither
                // treated as a user edit nor passed on as this binding's change.
                removeDOMListeners(currentDoc, mUserEditListener);
                removeDOMListeners(currentDoc, mDOMListener);
                replaceBodyNode(currentDoc, XHTMLToolkit.getBody(parentValue));
                addDOMListeners(currentDoc, mDOMListener);
                addDOMListeners(currentDoc, mUserEditListener);
            }
        }
    };

    /**
     * 
     * Listens to user edits(other than those actions that switch the rolling mode) and starts the switch of mode
     * (inherited -> rolled)
     * 
     */
    private final EventListener mUserEditListener = new EventListener() {

        @Override
        public void handleEvent(Event anEvent) {
            // Events are ignored while the action runs so its own DOM changes do not re-enter this
            // listener.
            if (isInherited() && !isIgnoreEvents()) {
                setIgnoreEvents(true);
                SwitchToInheritedModeAction action = new SwitchToInheritedModeAction(DelegatingXHTMLPropertyBinding.this,
                        getParentBinding().getPropertyDescriptor(),
                        DefaultUndoManager.getDefaultUndoManager(getContext())) {

                    @Override
                    protected Object getValueForSwitchOfMode() {
                        return XHTMLEditorUtil.getBodyXML(DelegatingXHTMLPropertyBinding.this.getValue());
                    }
                };
                // Passing false asks the action to leave inherited mode, taking the edited body as
                // the new local value.
                action.switchMode(false, XHTMLEditorUtil.getBodyXML(getValue()));
                setIgnoreEvents(false);
            }
        }
    };

    /**
     * Detaches both listeners from the old parent and its document before attaching them to the
     * new one.
     */
    private void setParent(XHTMLPropertyBinding someParentBinding) {
        if (mParentBinding != null) {
            mParentBinding.removePropertyChangeListener(mParentListener);
            PSVIDocumentImplExt parentDocument = (PSVIDocumentImplExt)mParentBinding.getValue();
            if (parentDocument != null) {
                removeDOMListeners(parentDocument, mParentDOMListener);
            }
        }
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        AbstractPropertyBinding oldValue = mParentBinding;
        mParentBinding = someParentBinding;
        pcs.firePropertyChange("parent", oldValue, mParentBinding);

        if (mParentBinding != null) {
            mParentBinding.addPropertyChangeListener(mParentListener);
            PSVIDocumentImplExt parentDocument = (PSVIDocumentImplExt)mParentBinding.getValue();
            if (parentDocument != null) {
                addDOMListeners(parentDocument, mParentDOMListener);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isInherited() {
        return mInherited;
    }

    @SuppressWarnings("boxing")
    private void setInherited(boolean inherited) {
        // Returns early while no parent is set, so the flag stays false until the constructor has
        // assigned one.
        if (mParentBinding == null) { // Binding not initialised yet

            return;
        }
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        boolean oldValue = mInherited;
        mInherited = inherited;
        pcs.firePropertyChange("inherited", oldValue, inherited);

        PSVIDocumentImplExt thisDocument = (PSVIDocumentImplExt)getValue();

        // Undo is disabled while inherited so copying the parent body is not recorded as an
        // undoable edit.
        thisDocument.getUndoableEditManager().setEnabled(!isInherited());
        // The user-edit listener is only reattached when inherited with a parent document, so
        // edits of an owned value never trigger a mode switch.
        removeDOMListeners(thisDocument, mUserEditListener);
        Document parentDoc = mParentBinding.getValue();
        if (isInherited() && parentDoc != null) {
            replaceBodyNode(thisDocument, XHTMLToolkit.getBody(parentDoc));
            addDOMListeners((PSVIDocumentImplExt)getValue(), mUserEditListener);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDomainValue() {
        return isInherited() ? null : super.getDomainValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDomainValueImpl(Object aValue) {
        // The flag is set first: a null value makes the property inherited and copies the parent
        // body, and only a non-null value is stored locally.
        setInherited(aValue == null);
        if (!isInherited()) {
            super.setDomainValueImpl(aValue);
        }
        setState(isValid() ? BindingState.BOUND_EDITED_VALID : BindingState.BOUND_EDITED_INVALID);
    }

    /**
     * Don't update in inherited mode
     */
    @Override
    protected void setValueNoBindingEvent(Object value) {
        // Local values are dropped while inherited so the mirrored parent body stays in place.
        if (!isInherited()) {
            super.setValueNoBindingEvent(value);
        }
    }

    public AbstractPropertyBinding getParentBinding() {
        return mParentBinding;
    }
}
