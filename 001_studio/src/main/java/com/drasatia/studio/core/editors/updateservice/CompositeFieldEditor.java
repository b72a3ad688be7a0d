package com.drasatia.studio.core.editors.updateservice;

import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.module.Module;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.editors.xhtml.XHTMLPropertyEditorUI;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.swing.SwingHelper;

import java.net.URI;

import javax.swing.JComponent;

import org.apache.commons.lang.Validate;

/**
 * Composite of field label and editor pane. For XHTML editors the current text component
 * is used as the editor component.
 */
public class CompositeFieldEditor {

    private final PropertyEditorUI mPropertyEditorUI;
    private final JComponent mEditorLabel;
    private final JComponent mEditorComponent;
    
    /**
     * Construct a composite field editor.
     * @param pPropertyEditorUI property editor ui, may not be <code>null</code>.
     * @param pEditorLabel editor label, may be <code>null</code>.
     */
    public CompositeFieldEditor(PropertyEditorUI pPropertyEditorUI, JComponent pEditorLabel) {
        Validate.notNull(pPropertyEditorUI, "propertyEditorUI can not be null.");
        mPropertyEditorUI = pPropertyEditorUI;
        mEditorLabel = pEditorLabel;
        // This is resolved once, here. For XHTML editors, tool tips go to the text component that
        // is current at construction, even if another one becomes current later.
        mEditorComponent = getEditorComponent();   
    }

    /**
     * Update the visible state.
     * @param pVisible <code>true</code> to make visible, <code>false</code> to hide.
     */
    public void setVisible(boolean pVisible) {
        // The root component is hidden, not mEditorComponent, so an XHTML editor hides as a whole
        // and not just its current text component.
        mPropertyEditorUI.getRootComponent().setVisible(pVisible);
        if (mEditorLabel != null) {
            mEditorLabel.setVisible(pVisible);
        }
    }
    
    /**
     * Update the read-only state.
     * @param pReadOnly <code>true</code> to make read-only, <code>false</code> to make writable.
     */
    public void setReadOnly(boolean pReadOnly) {
        getBinding().setReadOnly(pReadOnly);
    }

    /**
     * Update the tool-tip text.
     * @param pToolTipText the tool-tip text, maybe <code>null</code>.
     */
    public void setToolTipText(String pToolTipText) {
        // The tool tip goes on the editor component, which is the text component for XHTML editors
        // and the root component for all others.
        mEditorComponent.setToolTipText(getToolTipText(pToolTipText));
    }

    /**
     * @return the update-service URI, or <code>null</code> if unavailable.
     */
    public String getUpdateServiceURI() {
        String updateServiceURI = null;
        // This is null when the descriptor declares no updateservice module, or the module has no
        // attributes or no href.
        Module module = getPropertyDescriptor().getModule(URI.create("http://www.vizrt.com/types"), "updateservice");
        if (module != null && module.getAttributes() != null) {
            updateServiceURI = (String) module.getAttributes().get("href");
        }
        return updateServiceURI;
    }
    
    /**
     * @return the binding of the property editor.
     */
    public AbstractPropertyBinding getBinding() {
        return mPropertyEditorUI.getBinding();
    }
    
    boolean isHidden() {
        // Only the presence of the module counts; its attributes are ignored.
        Module hiddenElement = getPropertyDescriptor().getModule(Module.UI_MODULE_NAMESPACE, "hidden");
        return hiddenElement != null;
    }
    
    boolean isExpertField() {
        // Only the presence of the module counts. FieldValueUpdatedListener uses this to hide
        // expert fields while their binding is empty.
        Module expertModeElement = getPropertyDescriptor().getModule(Module.UI_MODULE_NAMESPACE, "expert");
        return expertModeElement != null;
    }
    
    private PropertyDescriptor getPropertyDescriptor() {
        return mPropertyEditorUI.getPropertyDescriptor();
    }

    private String getToolTipText(String pToolTipText) {
        // Every tool tip set through setToolTipText gets the same limit of 400.
        return SwingHelper.limitToolTipText(pToolTipText, 400);
    }

    /**
     * Locate the actual editor component.
     * @return the editor component.
     */
    private JComponent getEditorComponent() {
        // XHTML editors take tool tips on their current text component; all other editors use the
        // root component.
        if (mPropertyEditorUI instanceof XHTMLPropertyEditorUI) {
            XHTMLPropertyEditorUI xhtmlPropertyEditorUI = (XHTMLPropertyEditorUI) mPropertyEditorUI;
            return xhtmlPropertyEditorUI.getCurrentTextComponent();
        }
        
        return mPropertyEditorUI.getRootComponent();
    }

}
