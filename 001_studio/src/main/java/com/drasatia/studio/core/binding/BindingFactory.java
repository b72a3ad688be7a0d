/*
 * Builds editor bindings for content properties and ties each one to the undo manager found for
 * its context. createBindingFor and createDelegatingBindingFor choose a binding class from the
 * descriptor. addUndoHandlerToSimpleBinding then waits until the binding moves out of UNBOUND
 * before calling addUndoHandler. That method attaches the matching listener: document edit
 * listeners for document-typed and XHTML bindings, a value-change UndoHandler for other property
 * bindings, and a recursive pass for composites. Every change these handlers record is wrapped in
 * a FocusChangeEdit, which remembers where keyboard focus was so that undo and redo can bring that
 * place back into view and merge edits made there.
 */
package com.drasatia.studio.core.binding;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.ListPropertyDescriptor;
import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.SchedulePropertyDescriptor;
import com.drasatia.domain.SpecializedMapPropertyDescriptor;
import com.drasatia.domain.index.Group;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.binding.delegating.DelegatingDefaultPropertyBinding;
import com.drasatia.studio.core.binding.delegating.DelegatingXHTMLPropertyBinding;
import com.drasatia.studio.core.editors.tag.TagListPropertyBinding;
import com.drasatia.swing.ComponentList;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.binding.Binding;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.binding.CompositeBinding;
import com.realobjects.xml.core.model.dom.PSVIDocumentImplExt;
import com.realobjects.xml.core.model.dom.undo.UndoableEditGroup;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.Iterator;

import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import org.apache.commons.lang.Validate;

public class BindingFactory
{
    /**
     * Tests the descriptor in a fixed order, and the first match wins: list (TAGS gets a tag
     * binding), specialized map, map, Group type, XHTML string, JSON string, ContentSummary,
     * schedule, Date, then the default. A descriptor matching both specialized map and map gets
     * the specialized binding. A schedule descriptor whose type is Group, ContentSummary, or
     * String with one of those mime types takes the earlier branch.
     */
    public static AbstractPropertyBinding createBindingFor(ContentDescriptor pContentDescriptor,
                                                           PropertyDescriptor pPropertyDescriptor, final Object pContext)
    {
        AbstractPropertyBinding lBinding;

        final DefaultUndoManager lUndoManager = DefaultUndoManager.getDefaultUndoManager(pContext);
        if(pPropertyDescriptor instanceof ListPropertyDescriptor) {
            ListPropertyDescriptor lListPropertyDescriptor = (ListPropertyDescriptor) pPropertyDescriptor;
            if(lListPropertyDescriptor.equals(ContentDescriptorArchetypes.TAGS)) {
                lBinding = new TagListPropertyBinding(pContentDescriptor, lListPropertyDescriptor, pContext);
            }
            else {
                lBinding = new ListPropertyBinding(pContentDescriptor, lListPropertyDescriptor, pContext);
            }
        }
        else if(pPropertyDescriptor instanceof SpecializedMapPropertyDescriptor) {
            SpecializedMapPropertyDescriptor lMapPropertyDescriptor = (SpecializedMapPropertyDescriptor) pPropertyDescriptor;
            lBinding = new SpecializedMapPropertyBinding(pContentDescriptor, lMapPropertyDescriptor, pContext);
        }
        else if(pPropertyDescriptor instanceof MapPropertyDescriptor) {
            MapPropertyDescriptor lMapPropertyDescriptor = (MapPropertyDescriptor) pPropertyDescriptor;
            lBinding = new MapPropertyBinding(pContentDescriptor, lMapPropertyDescriptor, pContext);
        }
        else if(pPropertyDescriptor.getType().equals(Group.class)) {
            lBinding = new IndexPagePropertyBinding(pContentDescriptor, pPropertyDescriptor, pContext);
        }
        else if(pPropertyDescriptor.getType().equals(String.class) && "application/xhtml+xml".equals(pPropertyDescriptor.getMimetype())) {
            lBinding = new XHTMLPropertyBinding(pContentDescriptor, pPropertyDescriptor, pContext);
        }
        else if(pPropertyDescriptor.getType().equals(String.class) && "application/json".equals(pPropertyDescriptor.getMimetype())) {
            lBinding = new JSONPropertyBinding(pContentDescriptor, pPropertyDescriptor, pContext);
        }
        else if(pPropertyDescriptor.getType().equals(ContentSummary.class)) {
            // Binds against the summary descriptor when the content descriptor has one, and
            // otherwise against the content descriptor itself.
            lBinding = new ContentSummaryBinding(pContentDescriptor.getSummaryDescriptor() != null ?
                    pContentDescriptor.getSummaryDescriptor() : pContentDescriptor, pPropertyDescriptor, pContext);
        }
        else if(pPropertyDescriptor instanceof SchedulePropertyDescriptor) {
            SchedulePropertyDescriptor lSchedulePropDesc = (SchedulePropertyDescriptor) pPropertyDescriptor;
            lBinding = new SchedulePropertyBinding(pContentDescriptor, lSchedulePropDesc, pContext);
        }
        else if(pPropertyDescriptor.getType().equals(Date.class)) {
            lBinding = new DatePropertyBinding(pContentDescriptor, pPropertyDescriptor, pContext);
        }
        else {
            lBinding = new DefaultPropertyBinding(pContentDescriptor, pPropertyDescriptor, pContext);
        }
        // Nothing reaches the undo manager yet; registration happens later, when the binding's
        // state leaves UNBOUND.
        addUndoHandlerToSimpleBinding(lUndoManager, lBinding);

        return lBinding;
    }

    /**
     * Supports only String properties with mime type text/plain or application/xhtml+xml, and
     * throws IllegalArgumentException for anything else. The undo manager comes from the parent
     * binding's context, so child edits land in the same history as the parent's.
     */
    public static AbstractPropertyBinding createDelegatingBindingFor(ContentDescriptor pContentDescriptor,
                                                                     PropertyDescriptor pPropertyDescriptor, AbstractPropertyBinding pParentBinding)
    {
        AbstractPropertyBinding lBinding;

        final DefaultUndoManager lUndoManager = DefaultUndoManager.getDefaultUndoManager(pParentBinding.getContext());

        if(pPropertyDescriptor.getType().equals(String.class) && "text/plain".equals(pPropertyDescriptor.getMimetype())) {
            lBinding = new DelegatingDefaultPropertyBinding(pContentDescriptor, pPropertyDescriptor, pParentBinding);
        }
        else if(pPropertyDescriptor.getType().equals(String.class) && "application/xhtml+xml".equals(pPropertyDescriptor.getMimetype())) {
            // The XHTML case requires the parent to be an XHTMLPropertyBinding; any other parent
            // fails here with ClassCastException.
            lBinding = new DelegatingXHTMLPropertyBinding(pContentDescriptor, pPropertyDescriptor, pParentBinding.getContext(), (XHTMLPropertyBinding) pParentBinding);
        }
        else {
            throw new IllegalArgumentException("Delegating binding is supported for basic fields with 'text/plain' and 'application/xhtml+xml' mime-type only.");
        }
        addUndoHandlerToSimpleBinding(lUndoManager, lBinding);

        return lBinding;
    }

    private static void addUndoHandlerToSimpleBinding(final DefaultUndoManager pUndoManager, final AbstractPropertyBinding pBinding)
    {
        // Map, specialized map, list and ContentSummary bindings get no undo listener here. For
        // the rest, registration waits for a change from UNBOUND to any other state, because
        // addUndoHandler reads the binding's current value in its document cases.
        if(!(pBinding instanceof MapPropertyBinding) &&
                !(pBinding instanceof SpecializedMapPropertyBinding) &&
                !(pBinding instanceof ListPropertyBinding) &&
                !(pBinding instanceof ContentSummaryBinding)) {
            pBinding.addBindingListener(new BindingListener<Object>()
            {
                @Override
                public void bindingUpdated(BindingEvent<Object> pEvent)
                {
                    if(pEvent.getOldState() == BindingState.UNBOUND && pEvent.getNewState() != BindingState.UNBOUND) {
                        addUndoHandler((Binding<?>) pBinding, pUndoManager, new UndoHandler(pUndoManager));
                    }
                }
            });
        }
    }

    /**
     * Checks the binding kind in order. Composites recurse, so every child shares the one
     * pUndoHandler. Document-typed DefaultPropertyBinding and XHTMLPropertyBinding get an
     * UndoableEditHandler on their document. Any other AbstractPropertyBinding gets pUndoHandler
     * on its value property, and anything else throws IllegalArgumentException. Because the
     * document checks come first, those bindings never receive the value-change handler.
     */
    private static void addUndoHandler(Binding<?> pBinding, DefaultUndoManager pUndoManager, PropertyChangeListener pUndoHandler)
    {
        Validate.notNull(pUndoManager, "UndoManager may not be null.");
        Validate.notNull(pUndoHandler, "Undo handler may not be null.");
        Validate.notNull(pBinding, "Binding may not be null.");

        if(pBinding instanceof CompositeBinding) {
            CompositeBinding<?> lCompositeBinding = (CompositeBinding<?>) pBinding;

            for(Iterator<?> lIt = lCompositeBinding.iterator(); lIt.hasNext();) {
                Binding<?> lChildBinding = (Binding<?>) lIt.next();
                addUndoHandler(lChildBinding, pUndoManager, pUndoHandler);
            }
        }
        else if(pBinding instanceof DefaultPropertyBinding && ((DefaultPropertyBinding) pBinding).isTypeDocument()) {
            final DefaultPropertyBinding lBinding = (DefaultPropertyBinding) pBinding;

            final UndoableEditListener lUndoableEditListener = new UndoableEditHandler(pUndoManager);

            // A value that is not a Document, null included, gets nothing now; the value listener
            // below attaches the handler once a Document is set.
            if(lBinding.getValue() instanceof Document) {
                ((Document) lBinding.getValue()).addUndoableEditListener(lUndoableEditListener);
            }

            lBinding.addPropertyChangeListener("value", new PropertyChangeListener()
            {
                @Override
                public void propertyChange(PropertyChangeEvent pEvent)
                {
                    Object lOldDoc = pEvent.getOldValue();
                    Object lNewDoc = pEvent.getNewValue();

                    if(lOldDoc instanceof Document) {
                        ((Document) lOldDoc).removeUndoableEditListener(lUndoableEditListener);
                    }

                    // Removing before adding keeps a single registration when the new document
                    // already carries this listener, for example when the same Document is set
                    // again.
                    if(lNewDoc instanceof Document) {
                        ((Document) lNewDoc).removeUndoableEditListener(lUndoableEditListener);
                        ((Document) lNewDoc).addUndoableEditListener(lUndoableEditListener);
                    }
                }
            });
        }
        else if(pBinding instanceof XHTMLPropertyBinding) {
            final XHTMLPropertyBinding lBinding = (XHTMLPropertyBinding) pBinding;

            final UndoableEditListener lUndoableListener = new UndoableEditHandler(pUndoManager);

            // Expects the value to be a non-null PSVIDocumentImplExt when the binding leaves
            // UNBOUND; otherwise the cast or the call on it fails.
            PSVIDocumentImplExt lDocument = (PSVIDocumentImplExt) lBinding.getValue();
            lDocument.getUndoableEditManager().addUndoableEditListener(lUndoableListener);

            lBinding.addPropertyChangeListener("value", new PropertyChangeListener()
            {
                @Override
                public void propertyChange(PropertyChangeEvent pEvent)
                {
                    // Moves the single edit listener from the old document's edit manager to the
                    // new one, and skips a null on either side.
                    PSVIDocumentImplExt lOldDoc = (PSVIDocumentImplExt) pEvent.getOldValue();
                    PSVIDocumentImplExt lNewDoc = (PSVIDocumentImplExt) pEvent.getNewValue();

                    if(lOldDoc != null) {
                        lOldDoc.getUndoableEditManager().removeUndoableEditListener(lUndoableListener);
                    }

                    if(lNewDoc != null) {
                        lNewDoc.getUndoableEditManager().addUndoableEditListener(lUndoableListener);
                    }
                }
            });
        }
        else if(pBinding instanceof AbstractPropertyBinding) {
            AbstractPropertyBinding lBinding = (AbstractPropertyBinding) pBinding;
            lBinding.addPropertyChangeListener("value", pUndoHandler);
        }
        else {
            throw new IllegalArgumentException("Unable to register undo handler for binding. Unknown Binding implementation: " + pBinding.getClass());
        }
    }

    /**
     * Records value changes of plain property bindings as undoable edits that hold the old and new
     * value. The event source has to be an AbstractPropertyBinding for the cast below.
     */
    private static class UndoHandler implements PropertyChangeListener
    {
        private final DefaultUndoManager mUndoManager;

        public UndoHandler(DefaultUndoManager pUndoManager)
        {
            mUndoManager = pUndoManager;
        }

        @Override
        public void propertyChange(PropertyChangeEvent pEvent)
        {
            AbstractPropertyBinding lBinding = (AbstractPropertyBinding) pEvent.getSource();

            // Changes fired while the manager replays an undo or redo are not recorded, so
            // replaying does not push fresh edits onto the history.
            if(!mUndoManager.isUndoingOrRedoing()) {
                mUndoManager.addEdit(new FocusChangeEdit(new PropertyBindingValueEdit(lBinding, pEvent.getOldValue(), pEvent.getNewValue())));
            }
        }
    }

    /**
     * Wraps an edit together with the place that had focus when it was made. Undo and redo can
     * then show that place again, and later edits from the same place merge into one step.
     */
    private static class FocusChangeEdit extends AbstractUndoableEdit
    {
        private final Component mFocusOwnerWhenEdited;

        private UndoableEdit mEdit;

        /**
         * Index in a component list.
         * Only valid if the {@link #mFocusOwnerWhenEdited} component is a component list.
         */
        private final int mListIndex;

        private FocusChangeEdit(UndoableEdit pEdit)
        {
            // The owner is captured when the edit is recorded. Inside a ComponentList, the list
            // itself and the owner's index are kept; otherwise the owner is kept with index -1.
            // With no focus owner, getAncestorOfClass returns null, so the else branch stores a
            // null owner and no focus is restored later.
            Component lOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
            ComponentList lComponentList = (ComponentList) SwingUtilities.getAncestorOfClass(ComponentList.class, lOwner);
            if(lComponentList != null) {
                mFocusOwnerWhenEdited = lComponentList;
                mListIndex = lComponentList.getIndexOfComponent(lOwner);
            }
            else {
                mFocusOwnerWhenEdited = lOwner;
                mListIndex = -1;
            }

            mEdit = pEdit;
        }

        /** {@inheritDoc} */
        @Override
        public boolean addEdit(UndoableEdit pEdit)
        {
            // Per the UndoableEdit contract, returning true means the incoming edit was absorbed,
            // and that holds only when the inner edit absorbs the other's inner edit. Edits on
            // different rows of one ComponentList share the stored list as owner, so they can
            // merge.
            if(pEdit instanceof FocusChangeEdit) {
                FocusChangeEdit lEdit = (FocusChangeEdit) pEdit;
                // only coalesce an edit if it was made in the same component as this one, or both are group edits of the same kind.
                if(lEdit.mFocusOwnerWhenEdited == mFocusOwnerWhenEdited || isMarthaGroupEdit(lEdit)) {
                    return mEdit.addEdit(lEdit.mEdit);
                }
            }
            return false;
        }

        /** {@inheritDoc} */
        @Override
        public boolean isSignificant()
        {
            // Delegating lets the undo manager treat a wrapper exactly as significant as the edit
            // inside it.
            return mEdit.isSignificant();
        }

        private boolean isMarthaGroupEdit(FocusChangeEdit pEdit)
        {
            // True only when both inner edits have exactly the same class and that class is an
            // UndoableEditGroup; subclasses and mixed classes never match.
            return mEdit.getClass() == pEdit.mEdit.getClass() && mEdit instanceof UndoableEditGroup;
        }

        /** {@inheritDoc} */
        @Override
        public void undo() throws CannotUndoException
        {
            // super.undo() first checks and updates this wrapper's own state, and throws
            // CannotUndoException when undo is not allowed. The inner edit is undone only if it
            // reports that it can be.
            super.undo();
            if(mEdit != null && mEdit.canUndo()) {
                mEdit.undo();
            }
            transferFocusToComponent();
        }

        /** {@inheritDoc} */
        @Override
        public void redo() throws CannotRedoException
        {
            // Mirrors undo: the wrapper's state first, then the inner edit if it can redo, then
            // focus.
            super.redo();
            if(mEdit != null && mEdit.canRedo()) {
                mEdit.redo();
            }
            transferFocusToComponent();
        }

        private void transferFocusToComponent()
        {
            if(mFocusOwnerWhenEdited != null) {
                // ensure that the edited component is visible
                SwingHelper.requestVisible(mFocusOwnerWhenEdited, true);
                // Uses whatever component now sits at the stored index, which may differ if the
                // list changed after the edit was recorded.
                if(mListIndex >= 0) {
                    ComponentList lComponentList = (ComponentList) mFocusOwnerWhenEdited;
                    Component lComponent = lComponentList.getComponentByIndex(mListIndex);
                    lComponent.transferFocus();
                }
            }
        }
    }

    /**
     * Records significant document edits, skipping those made during undo or redo replay, and
     * wraps each one in a FocusChangeEdit so FocusChangeEdit.addEdit can merge edits from one
     * component.
     */
    private static class UndoableEditHandler implements UndoableEditListener
    {
        private final DefaultUndoManager mUndoManager;

        public UndoableEditHandler(DefaultUndoManager pUndoManager)
        {
            mUndoManager = pUndoManager;
        }

        @Override
        public void undoableEditHappened(UndoableEditEvent event)
        {
            if(event.getEdit().isSignificant() && !mUndoManager.isUndoingOrRedoing()) {
                mUndoManager.addEdit(new FocusChangeEdit(event.getEdit()));
            }
        }
    }

}
