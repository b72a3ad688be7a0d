/*
 * Builds and tracks the property editors of one content item: their bindings, editor components
 * and labels. createPropertyBinding makes at most one binding per property name and adds it to a
 * shared root composite binding, which getPropertyBinding searches. An inherited text field gets a
 * binding that delegates to its parent field's binding, and a plain-text field with a default
 * value gets a delegating wrapper. createPropertyEditor then asks the factory for the UI, adds
 * up/down focus navigation to text editors, fills in a tooltip and creates a label whose colour
 * and text follow the binding's state. Editors and labels stay in one map until disposeAll, and
 * the nested action moves focus to the neighbouring text editor when the caret can go no further.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.domain.Constraint;
import com.drasatia.domain.ContentBase;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.constraint.CharacterCounter;
import com.drasatia.domain.constraint.MaximumCharacterConstraint;
import com.drasatia.domain.constraint.MaximumCharacterXHTMLConstraint;
import com.drasatia.module.Module;
import com.drasatia.module.ModuleUtil;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.binding.DelegatingBinding;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.binding.BindingFactory;
import com.drasatia.studio.core.editors.constraint.CharacterCountUI;
import com.drasatia.studio.core.editors.xhtml.XHTMLEditorUI;
import com.drasatia.studio.core.editors.xhtml.XHTMLPropertyEditorUI;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.Platform;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.binding.Binding;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.binding.CompositeBinding;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Helper class for creating {@link PropertyEditorUI}s.
 * 
 */
public class PropertyEditorSupport {

    /**
     * Read once from the look and feel; if the key is not defined this is null, and the labels
     * then take their parent's foreground in the default state.
     */
    private static final Color LABEL_FOREGROUND = UIManager.getColor( "PropertyEditorUI.labelForeground" );

    /**
     * Composite binding containing ALL bindings created by this support class.
     */
    private final CompositeBinding<Object> mRootBinding;

    /**
     * Maps each editor created here to its label; createPropertyLabel fills it, and a HashMap
     * gives no order to the lookups by name.
     */
    private final Map<PropertyEditorUI, JLabel> mPropertyEditorUIs;

    /**
     * May be null, in which case no editor gets the title styling.
     */
    private final PropertyDescriptor mTitleDescriptor;

    private final ContentBase mContent;
    
    /**
     * Passed to BindingFactory for every binding that does not delegate to a parent; the
     * four-argument constructor uses the content itself.
     */
    private final Object mUndoContext;

    private final ResourceRecorder mResourceRecorder;

    private final PropertyEditorFactory mPropertyEditorFactory;

    /**
     * Uses the content as its own undo context.
     */
    public PropertyEditorSupport( ContentBase pContent, PropertyDescriptor pTitleDescriptor,
            ResourceRecorder pResourceRecorder, PropertyEditorFactory pPropertyEditorFactory ) {
        
        this( pContent, pContent, pTitleDescriptor, pResourceRecorder, pPropertyEditorFactory );
    }
    
    public PropertyEditorSupport(ContentBase pContent, Object pUndoContext, PropertyDescriptor pTitleDescriptor,
            ResourceRecorder pResourceRecorder, PropertyEditorFactory pPropertyEditorFactory) {

        Validate.notNull( pContent, "Content base may not be null" );
        Validate.notNull( pUndoContext, "Content base may not be null" );
        Validate.notNull( pResourceRecorder, "PropertyEditor recorder may not be null" );
        Validate.notNull( pPropertyEditorFactory, "PropertyEditor factory may not be null" );

        mPropertyEditorFactory = pPropertyEditorFactory;
        mTitleDescriptor = pTitleDescriptor;
        mContent = pContent;
        mUndoContext = pUndoContext;
        // Starts empty and is filled only through createPropertyBinding, including the parent
        // bindings it creates recursively.
        mRootBinding = new CompositeBinding<Object>();
        mResourceRecorder = pResourceRecorder;
        mPropertyEditorUIs = new HashMap<PropertyEditorUI, JLabel>();
    }

    /**
     * Returns the binding already registered under this property name if one exists, so calling
     * twice for the same name yields the same binding and registers nothing new.
     */
    public AbstractPropertyBinding createPropertyBinding(PropertyDescriptor pPropertyDescriptor) {

        Validate.notNull( pPropertyDescriptor, "PropertyDescriptor may not be null" );

        AbstractPropertyBinding binding = getPropertyBinding( pPropertyDescriptor.getName() );
        if (binding == null) {
            AbstractPropertyBinding parentBinding = null;

            // Inheritance is only honoured for String properties whose mimetype is plain text or
            // XHTML; for any other property the inherits-from module is ignored.
            final String mimeType = pPropertyDescriptor.getMimetype();
            if (pPropertyDescriptor.getType().equals( String.class )
                    && ("text/plain".equals( mimeType ) || "application/xhtml+xml"
                            .equals( mimeType ))) {

                Module inheritanceModule = pPropertyDescriptor
                        .getModule( ModuleUtil.UI_MODULE_NAMESPACE, "inherits-from" );

                if (inheritanceModule != null &&
                    !StringUtils.isBlank( inheritanceModule.getContent() )) {
                    
                    // Recursive: the parent field's binding is created or fetched the same way and
                    // registered first. A module naming no existing property yields a null
                    // descriptor, which the recursive call rejects with its null check.
                    parentBinding = createPropertyBinding( mContent.getDescriptor()
                            .getPropertyDescriptor( inheritanceModule.getContent() ) );
                }
            }

            if (parentBinding != null) {

                binding = BindingFactory.createDelegatingBindingFor( mContent.getDescriptor(),
                        pPropertyDescriptor, parentBinding );

            } else {

                binding = BindingFactory.createBindingFor( mContent.getDescriptor(),
                        pPropertyDescriptor, mUndoContext );
            }

            // Applied to both branches, but it only ever wraps the non-delegating result; the
            // wrapped binding is what gets registered and returned.
            binding = createDefaultValueBinding( binding );
            mRootBinding.addBinding( binding );
        }

        return binding;
    }
    
    
    /**
     * Wraps a plain-text String binding that has a default value in a delegating binding over
     * itself, using the same content and property descriptors; for example a text/plain title with
     * a default becomes a DelegatingBinding whose parent is the original binding. Bindings that
     * already delegate, and all other types or mimetypes, are returned unchanged.
     */
    private AbstractPropertyBinding createDefaultValueBinding(AbstractPropertyBinding pParentBinding) {
        
        if (!(pParentBinding instanceof DelegatingBinding) &&
             
                pParentBinding.getPropertyDescriptor().getType() == String.class &&
                pParentBinding.getPropertyDescriptor().getDefaultValue() != null &&
                "text/plain".equals( pParentBinding.getPropertyDescriptor().getMimetype() )){
            
            return BindingFactory.createDelegatingBindingFor( 
                    pParentBinding.getContentDescriptor(),
                    pParentBinding.getPropertyDescriptor(), 
                    pParentBinding );
        }
        
        return pParentBinding;
    }

    public PropertyEditorUI createPropertyEditor(AbstractPropertyBinding pBinding) {

        Validate.notNull( pBinding, "AbstractPropertyBinding may not be null" );

        // 1. create the UI
        final PropertyEditorUI editorUI = mPropertyEditorFactory.createPropertyEditor(
                pBinding, mResourceRecorder);
        
        // For XHTML editors this is the text component currently in use rather than the root, so
        // the text checks and tooltip apply to the part that takes input.
        final JComponent component = getEditorComponent( editorUI );

        // Only text editors, plain or XHTML, get the focus navigation and the background listener;
        // other editors keep their default keys.
        if (isTextComponent( component )) {
            // 2a. enhance keyboard shortcuts
            installKeyboardNavigation( component );

            // 2b. install the background change listener
            new BackgroundChangeListener( editorUI, pBinding );
        }

        // The XHTML source view is a separate text area, so it gets the same up/down handling as
        // the current component.
        if (editorUI instanceof XHTMLPropertyEditorUI) {

            final XHTMLPropertyEditorUI xhtmlPropertyEditorUI = (XHTMLPropertyEditorUI) editorUI;
            installKeyboardNavigation( xhtmlPropertyEditorUI.getXHTMLSourceEditorUI()
                    .getSourceTextArea() );
        }

        // A tooltip already set by the editor is kept; otherwise the property description is used,
        // limited to 400 characters.
        if (StringUtils.isBlank( component.getToolTipText() )) {
            component.setToolTipText(getToolTipText(editorUI.getPropertyDescriptor()));
        }

        // createPropertyLabel also records the editor and its label, so the map ends up with the
        // same entry either way.
        mPropertyEditorUIs.put( editorUI, createPropertyLabel( editorUI ) );

        // The title descriptor is compared with equals, so only the editor for that exact property
        // gets the larger title font.
        if (mTitleDescriptor != null && mTitleDescriptor.equals( editorUI.getPropertyDescriptor() )) {
            styleTitlePropertyEditorUI( editorUI );
        }
        
        return editorUI;
    }

    private String getToolTipText( PropertyDescriptor propertyDescriptor ) {
        return SwingHelper.limitToolTipText(propertyDescriptor.getDescription(), 400 );
    }

    /**
     * Returns TRUE if the property has the expert element
     */
    public boolean isExpertProperty(PropertyDescriptor pPropertyDescriptor) {

        // Only the presence of the module counts; its content is not read.
        final Module expertModeElement = pPropertyDescriptor.getModule( Module.UI_MODULE_NAMESPACE, "expert" );
        return expertModeElement != null;
    }

    /**
     * Wraps whatever action the component already binds to plain up and down in an
     * UpDownMoveFocusAction, so the caret still moves normally and focus only changes at the edge.
     * A key with no binding in the focused input map is left alone.
     */
    private void installKeyboardNavigation(JComponent pComponent) {
        final KeyStroke upKey = KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 );

        final Object up = pComponent.getInputMap( JComponent.WHEN_FOCUSED ).get( upKey );
        if (up != null) {
            SwingHelper.bindAction( new UpDownMoveFocusAction( true, pComponent.getActionMap().get(
                    up ) ), pComponent, upKey, JComponent.WHEN_FOCUSED );
        }

        final KeyStroke downKey = KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 );

        final Object down = pComponent.getInputMap( JComponent.WHEN_FOCUSED ).get( downKey );
        if (down != null) {
            SwingHelper.bindAction( new UpDownMoveFocusAction( false, pComponent.getActionMap().get(
                    down ) ), pComponent, downKey, JComponent.WHEN_FOCUSED );
        }

        // The keystrokes are mapped to the action name "none", replacing the component's own
        // bindings for them: control with up or down on the Mac, control with Home or End
        // elsewhere.
        if (Platform.get() == Platform.Mac) {
            // disable ctrl+up and ctrl+down
            pComponent.getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, KeyEvent.CTRL_DOWN_MASK ), "none" );
            pComponent.getInputMap().put( 
                    KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, KeyEvent.CTRL_DOWN_MASK ), "none" );
            
        } else {
            // disable ctrl+home and ctrl+end = move caret to the beginning/end of text
            pComponent.getInputMap().put( 
                    KeyStroke.getKeyStroke( KeyEvent.VK_HOME, KeyEvent.CTRL_DOWN_MASK ), "none" );

            pComponent.getInputMap().put( 
                    KeyStroke.getKeyStroke( KeyEvent.VK_END, KeyEvent.CTRL_DOWN_MASK ), "none" );
        }
    }

    /**
     * Only a root that is a text component gets the font, derived by FontUtil from the property
     * and the look and feel's TextArea font; subclasses can override this to style the title
     * differently.
     */
    protected void styleTitlePropertyEditorUI( PropertyEditorUI pTitlePropertyEditorUI ) {

        final JComponent c = pTitlePropertyEditorUI.getRootComponent();
        if (c instanceof JTextComponent) {

            final JTextComponent textComponent = (JTextComponent) c;
            textComponent.setFont( FontUtil.getFontForTextProperty( pTitlePropertyEditorUI
                    .getPropertyDescriptor(), UIManager.getFont( "TextArea.font" ), true ) );
        }
    }

    /**
     * Convenience form: fetches or creates the binding for the descriptor first, so repeated calls
     * reuse one binding.
     */
    public PropertyEditorUI createPropertyEditor(PropertyDescriptor pPropertyDescriptor) {

        return createPropertyEditor( createPropertyBinding( pPropertyDescriptor ) );
    }

    /**
     * Creates the label and registers it in the editor map, replacing any earlier label for the
     * same editor. The listeners added here keep the label in step with the binding: invalid state
     * shows red, a valid modification blue, otherwise the default colour.
     */
    public JLabel createPropertyLabel(PropertyEditorUI pPropertyEditorUI) {

        Validate.notNull( pPropertyEditorUI, "PropertyEditorUI may not be null" );

        final PropertyDescriptor propertyDescriptor = pPropertyEditorUI.getPropertyDescriptor();

        final String title = getPropertyTitle( propertyDescriptor );
        // Computed once here so the inherited listener can switch between the two texts without
        // looking them up again.
        final String inheritedTitle = getInheritedPropertyTitle( propertyDescriptor );

        final JLabel label = new JLabel( title, SwingConstants.LEFT );

        // Puts the text to the left of any icon the label may get.
        label.setHorizontalTextPosition( SwingConstants.LEFT );
        label.setForeground( LABEL_FOREGROUND );
        // The name is the property name plus ".label", for example "title.label", so the label can
        // be found by name in the component tree.
        label.setName( propertyDescriptor.getName() + ".label" );
        label.setLabelFor( pPropertyEditorUI.getRootComponent() );

        pPropertyEditorUI.getBinding().addBindingListener( new BindingListener<Object>() {

            public void bindingUpdated(BindingEvent<Object> pEvent) {

                final BindingState state = pEvent.getNewState();
                label.setForeground( state.isValid() ? (state.isModification() ? Color.BLUE
                        : LABEL_FOREGROUND) : Color.RED );
            }
        } );

        // when double click on the label, select the contents of the field and
        // transfer the focus
        label.addMouseListener( new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {

                // Looked up at click time, so for XHTML editors the click reaches whichever text
                // component is current then.
                final JComponent component = getEditorComponent(pPropertyEditorUI);

                if (SwingHelper.isLeftSingleClick(e)) {

                    component.requestFocusInWindow();
                    
                } else if (SwingHelper.isLeftDoubleClick(e)) {
                    
                    component.requestFocusInWindow();
                    if (component instanceof JTextComponent) {
                        
                        final JTextComponent textComponent = (JTextComponent) component;
                        textComponent.selectAll();
                        
                    } else if (component instanceof XHTMLEditorUI) {
                        
                        final XHTMLEditorUI textComponent = (XHTMLEditorUI) component;
                        // XHTMLEditorUI is not a JTextComponent, so selection goes through its
                        // "select-all" action, called with a null event.
                        textComponent.getActionMap().get("select-all").actionPerformed(null);
                    }
                }
            }
        } );

        // When the binding fires "inherited" with true the label shows the inherited title, and
        // with false the normal one; the new value is cast to Boolean, so a null value would fail.
        pPropertyEditorUI.getBinding().addPropertyChangeListener( "inherited",
                new PropertyChangeListener() {

                    public void propertyChange(PropertyChangeEvent pEvent) {

                        label.setText( ((Boolean) pEvent.getNewValue()).booleanValue() ? inheritedTitle
                                : title );
                    }
                } );

        mPropertyEditorUIs.put( pPropertyEditorUI, label );
        return label;
    }

    /**
     * Both callers use this to reach the part of the editor that takes focus and typing.
     */
    private JComponent getEditorComponent( PropertyEditorUI pPropertyEditorUI ) {
        if (pPropertyEditorUI instanceof XHTMLPropertyEditorUI) {
            final XHTMLPropertyEditorUI xhtmlPropertyEditorUI = (XHTMLPropertyEditorUI) pPropertyEditorUI;
            return xhtmlPropertyEditorUI.getCurrentTextComponent();
        }

        return pPropertyEditorUI.getRootComponent();
    }

    public AbstractPropertyBinding getPropertyBinding(String pPropertyName) {

        Validate.notNull( pPropertyName, "Property name may not be null" );
        return getPropertyBinding( getRootBinding(), pPropertyName );
    }

    /**
     * Depth-first search of the composite: nested composites are searched in iteration order and
     * the first binding whose descriptor name equals the name is returned, or null if none
     * matches. Children that are neither property nor composite bindings are skipped.
     */
    @SuppressWarnings("unchecked")
    private AbstractPropertyBinding getPropertyBinding(CompositeBinding<?> pCompositeBinding,
            String pPropertyName) {

        AbstractPropertyBinding matchingPropertyBinding = null;

        for (Iterator iterator = pCompositeBinding.iterator(); iterator.hasNext();) {

            Binding<?> childBinding = (Binding<?>) iterator.next();
            if (childBinding instanceof AbstractPropertyBinding) {

                final AbstractPropertyBinding childPropertyBinding = (AbstractPropertyBinding) childBinding;
                if (!childPropertyBinding.getPropertyDescriptor().getName().equals( pPropertyName )) {
                    continue;
                }

                matchingPropertyBinding = childPropertyBinding;
            } else if (childBinding instanceof CompositeBinding) {

                final CompositeBinding childCompositeBinding = (CompositeBinding) childBinding;
                final AbstractPropertyBinding binding = getPropertyBinding( childCompositeBinding,
                        pPropertyName );
                if (binding == null) {
                    continue;
                }

                matchingPropertyBinding = binding;
            } else {
                continue;
            }

            // Reached only after a match, directly or inside a nested composite, so the loop stops
            // at the first one.
            break;
        }

        return matchingPropertyBinding;
    }

    /**
     * Linear scan of the registered editors by property name; if two editors share a name, which
     * one is returned depends on HashMap order. Returns null when none matches.
     */
    public PropertyEditorUI getPropertyEditorUI(String pPropertyName) {
        for (PropertyEditorUI editorUI : mPropertyEditorUIs.keySet()) {
            if (editorUI.getPropertyDescriptor().getName().equals( pPropertyName )) {
                return editorUI;
            }
        }

        return null;
    }

    /**
     * Returns null for an editor whose label was not created here.
     */
    public JLabel getPropertyLabel(PropertyEditorUI pPropertyEditorUI) {
        return mPropertyEditorUIs.get( pPropertyEditorUI );
    }

    public CompositeBinding<Object> getRootBinding() {
        return mRootBinding;
    }

    /**
     * Adds a colon to the label unless it already ends with a question mark, keeping HTML wrappers
     * intact. For example "Name" becomes "Name:", "Ready?" stays as is, and
     * "<html><p>Body</p></html>" becomes "<html><p>Body:</p></html>". All tag checks ignore case.
     */
    public String getPropertyTitle(PropertyDescriptor pPropertyDescriptor) {
        
        final String label = pPropertyDescriptor.getLabel();
        // The paragraph form is tested before the bare html form, because a label matching it also
        // matches the bare form and would otherwise get its colon after the closing paragraph tag.
        if (StringUtils.startsWithIgnoreCase( label, "<html><p>" ) &&
            StringUtils.endsWithIgnoreCase( label, "</p></html>" )) {
            if (StringUtils.endsWithIgnoreCase( label, "?</p></html>" )) {
                return label;
                
            } else {
                
                return StringUtils.removeEndIgnoreCase( label, "</p></html>" )
                        + ":</p></html>";
            }

        } else if (StringUtils.startsWithIgnoreCase( label, "<html>" ) &&
                   StringUtils.endsWithIgnoreCase( label, "</html>" )) {
            if (StringUtils.endsWithIgnoreCase( label, "?</html>" )) {
                return label;
                
            } else {
                
                return StringUtils.removeEndIgnoreCase( label, "</html>" )
                        + ":</html>";
            }

        } else {
            
            if (StringUtils.endsWithIgnoreCase( label, "?" )) {
                return label;
            }

            return label + ":";
        }
    }

    /**
     * For a field with an inherits-from module, builds a localized title from the field's label
     * and its parent's label through the application resource map. Without the module it falls
     * back to the normal title, and if the named parent does not exist it returns null.
     */
    private String getInheritedPropertyTitle(PropertyDescriptor pPropertyDescriptor) {

        Module inheritanceModule = pPropertyDescriptor.getModule(
                ModuleUtil.UI_MODULE_NAMESPACE, "inherits-from");

        if (inheritanceModule != null && !StringUtils.isBlank( inheritanceModule.getContent() )) {

            final String parentFieldName = inheritanceModule.getContent();
            final PropertyDescriptor parentDescriptor = mContent.getDescriptor()
                    .getPropertyDescriptor( parentFieldName );

            if (parentDescriptor == null) {
                return null;
            }

            return ContentStudio.getInstance().getContext().getResourceMap()
                    .getString( "com.drasatia.studio.core.editors.TextPropertyEditorUI.inheritedPropertyTitle",
                            pPropertyDescriptor.getLabel(), parentDescriptor.getLabel() );
        }

        return getPropertyTitle( pPropertyDescriptor );
    }

    public Map<PropertyEditorUI, JLabel> getPropertyEditorUIs() {
        return mPropertyEditorUIs;
    }

    /**
     * Returns null for non-String properties and, when there is no maximum-character constraint,
     * for mimetypes other than plain text or XHTML. Without a constraint the limit is -1 and the
     * counter is chosen by mimetype; with one, both come from the constraint. The UI gets its own
     * child resource recorder.
     */
    public CharacterCountUI createCharacterCountUI(AbstractPropertyBinding pBinding) {

        if (!pBinding.getPropertyDescriptor().getType().equals( String.class )) {
            return null;
        }

        final MaximumCharacterConstraint constraint = findMaximumCharacterConstraint( pBinding );

        final long maxChar;
        final CharacterCounter counter;

        if (constraint == null) {

            maxChar = -1;

            final String mimeType = pBinding.getPropertyDescriptor().getMimetype();
            if ("text/plain".equals( mimeType )) {

                counter = MaximumCharacterConstraint.sCounter;
                
            } else if ("application/xhtml+xml".equals( mimeType )) {
                
                counter = MaximumCharacterXHTMLConstraint.sCounter;

            } else {
                
                return null;
            }

        } else {

            maxChar = constraint.getMaxChar();
            counter = constraint.getCounter();
        }

        return new CharacterCountUI( pBinding, mResourceRecorder.createChild(), maxChar, counter );
    }

    /**
     * Returns the first MaximumCharacterConstraint in the descriptor's constraint list, or null if
     * there is none.
     */
    private static MaximumCharacterConstraint findMaximumCharacterConstraint(
            AbstractPropertyBinding pBinding) {

        final PropertyDescriptor propertyDescriptor = pBinding.getPropertyDescriptor();
        final List<Constraint> constraints = propertyDescriptor.getConstraints();
        for (final Constraint constraint : constraints) {

            if (constraint instanceof MaximumCharacterConstraint) {
                return (MaximumCharacterConstraint) constraint;
            }
        }

        return null;
    }

    /**
     * Disposes every resource recorded for the editors and forgets the editor-label pairs; the
     * root binding and its bindings are not touched.
     */
    public void disposeAll() {
        mResourceRecorder.disposeAll();
        mPropertyEditorUIs.clear();
    }

    private static boolean isTextComponent(Component pComponent) {
        // The XHTML editor counts as text even though it is not a JTextComponent, since the
        // navigation and background handling support it.
        return pComponent instanceof JTextComponent || pComponent instanceof XHTMLEditorUI;
    }
    
    /**
     * True only when the editor-style module's content is exactly "gallery".
     */
    public static boolean isGallery( PropertyDescriptor pPropertyDescriptor ) {
        
        final Module module = pPropertyDescriptor.getModule( Module.UI_MODULE_NAMESPACE, "editor-style" );
        return module != null && "gallery".equals( module.getContent() );
    }

    public static boolean isSummary(PropertyDescriptor pPropertyDescriptor) {

        final Module module = pPropertyDescriptor.getModule(Module.UI_MODULE_NAMESPACE,
                "editor-style");
        // True only when the editor-style module's content is exactly "summary".
        return module != null && "summary".equals(module.getContent());
    }

    /**
     * Replaces an up or down key action and keeps the wrapped action, which it still runs unless
     * focus is moved instead.
     */
    private static class UpDownMoveFocusAction extends AbstractAction {

        private final boolean mUp;

        private final Action mAction;

        public UpDownMoveFocusAction(boolean pUp, Action pAction) {
            mUp = pUp;
            mAction = pAction;
        }

        /**
         * Two ways to leave the editor. For a JTextComponent already on its first line (up) or
         * last line (down), focus moves without running the wrapped action. Otherwise the wrapped
         * action runs, and if the caret position did not change, focus moves anyway; this second
         * check is what lets XHTML editors, which never pass the line test, hand over focus. In
         * both cases focus only moves when the neighbour in that direction is a text editor.
         */
        public void actionPerformed(ActionEvent e) {

            if (e.getSource() instanceof JComponent) {

                final JComponent component = (JComponent) e.getSource();
                if (isLastLineInDirection(component) && isNextTextComponent(component)) {

                    moveFocus(component);
                    
                } else {

                    final int originalePos = getPosition(component);
                    mAction.actionPerformed(e);

                    // A position of -1 means the component has no caret known here, so focus is
                    // not moved after the action.
                    if (originalePos != -1 && originalePos == getPosition(component)
                            && isNextTextComponent(component)) {

                        moveFocus(component);
                    }
                }
            }
        }

        private boolean isLastLineInDirection(JComponent pComponent) {

            return (mUp && pComponent instanceof JTextComponent && isFirstLine((JTextComponent) pComponent))
                    || (!mUp && pComponent instanceof JTextComponent && isLastLine((JTextComponent) pComponent));
        }

        /**
         * Moves focus and then scrolls the neighbour so its edge nearest the old editor is
         * visible. For a 300 by 200 neighbour, up shows Rectangle(0, 150, 300, 50) and down shows
         * Rectangle(0, 0, 300, 50); a neighbour only 30 high shows all 30 pixels.
         */
        private void moveFocus(JComponent pComponent) {

            if (mUp) {
                pComponent.transferFocusBackward();
                
            } else {
                pComponent.transferFocus();
            }

            // The neighbour is computed from the traversal policy relative to the old component,
            // so it does not depend on when the focus change completes.
            final Component component = getNextComponent(pComponent);

            if (component instanceof JComponent) {
                final JComponent c = (JComponent) component;

                c.scrollRectToVisible(mUp ? new Rectangle( 0, Math.max( c.getHeight() - 50, 0 ), c
                        .getWidth(), Math.min( c.getHeight(), 50 ) ) : new Rectangle( 0, 0, c
                        .getWidth(), Math.min( c.getHeight(), 50 ) ));
            }
        }

        private int getPosition(JComponent pComponent) {
            if (pComponent instanceof JTextComponent) {

                final JTextComponent textComponent = (JTextComponent) pComponent;
                return textComponent.getCaretPosition();

            } else if (pComponent instanceof XHTMLEditorUI) {

                final XHTMLEditorUI editorUI = (XHTMLEditorUI) pComponent;
                return editorUI.getCaret().getDotIndex();
            }

            return -1;
        }

        private boolean isNextTextComponent(JComponent pComponent) {

            return isTextComponent(getNextComponent(pComponent));
        }

        private Component getNextComponent(JComponent pComponent) {

            // Asks the focus traversal policy of the enclosing focus cycle root for the component
            // before or after this one, matching the direction of the key.
            final Container focusAncestor = pComponent.getFocusCycleRootAncestor();

            final FocusTraversalPolicy traversalPolicy = focusAncestor.getFocusTraversalPolicy();
            return mUp ? traversalPolicy.getComponentBefore(focusAncestor, pComponent)
                    : traversalPolicy.getComponentAfter(focusAncestor, pComponent);
        }

        /**
         * Compares the y coordinate of offset 0 with that of the caret, so any caret on the first
         * visual line counts, including wrapped lines. A BadLocationException counts as not on the
         * first line.
         */
        private boolean isFirstLine(JTextComponent pComponent) {

            try {
                return pComponent.modelToView(0).y == pComponent.modelToView(pComponent
                        .getCaretPosition()).y;
            } catch (BadLocationException e) {
                return false;
            }
        }

        /**
         * Same test against the end of the document, so the caret anywhere on the last visual line
         * counts as last.
         */
        private boolean isLastLine(JTextComponent pComponent) {

            try {
                return pComponent.modelToView(pComponent.getDocument().getLength()).y == pComponent
                        .modelToView(pComponent.getCaretPosition()).y;
            } catch (BadLocationException e) {
                return false;
            }
        }
    }
}
