/*
 * Builds the shared part of a map-property editor: one labelled child editor per visible child
 * binding, with no layout, which subclasses add. initComponents walks the map binding's child
 * bindings, asks the factory for an editor for each, and pairs it with a wrapping label whose
 * colour follows the child's validity. The pairs go into mEditors in child-binding order; subclass
 * layouts and setEnabled read that list. initListeners ties the panel's enabled state to the map
 * binding's readOnly flag. dispose releases everything recorded in the recorder shared with the
 * child editors.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.module.Module;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.binding.MapPropertyBinding;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.binding.Binding;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;

import java.awt.Color;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.apache.commons.lang.Validate;

/**
 * Base editor UI for map properties; creates a labelled editor for each
 * visible child binding and leaves the layout to subclasses.
 */
abstract class MapPropertyEditorUI
    implements PropertyEditorUI {

    /**
     * Passed to every child editor the factory creates, so dispose can release their recorded
     * resources in one disposeAll call.
     */
    protected final ResourceRecorder mResourceRecorder;
    
    private final MapPropertyBinding mBinding;
    private final PropertyEditorFactory mPropertyEditorFactory;
    
    private JPanel mPanel;    
    /**
     * Label/editor pairs in child-binding order, with hidden children left out; null until
     * initComponents runs.
     */
    protected List<Map.Entry<JLabel, PropertyEditorUI>> mEditors;

    public MapPropertyEditorUI(MapPropertyBinding pBinding,
                               ResourceRecorder pResourceRecorder,
                               PropertyEditorFactory pPropertyEditorFactory) {
        super();
        Validate.notNull(pBinding, 
                         "binding may not be null");
        Validate.notNull(pResourceRecorder, 
                         "Recorder may not be null");
        Validate.notNull(pPropertyEditorFactory,
                         "Property editor factory may not be null");
        
        mBinding = pBinding;
        mResourceRecorder = pResourceRecorder;
        mPropertyEditorFactory = pPropertyEditorFactory;
    }

    public PropertyDescriptor getPropertyDescriptor() {
        return mBinding.getPropertyDescriptor();
    }

    @Override
    public AbstractPropertyBinding getBinding() {
        return mBinding;
    }

    public void dispose() {
        mResourceRecorder.disposeAll();
    }

    public void initModels() {}

    public void initCommands() {}

    public void initComponents() {
        mPanel = new JPanel();
        mPanel.setFocusable(false);
        mEditors = new ArrayList<>();

        // Each child binding is cast to AbstractPropertyBinding, so a child of any other Binding
        // type makes this throw ClassCastException.
        for (Binding binding : mBinding.getChildBindings()) {
            AbstractPropertyBinding propertyBinding = (AbstractPropertyBinding) binding;
            // A child is hidden only if its descriptor has a UI-namespace "hidden" module whose
            // element name is "hidden", in any letter case; with no such module the child is
            // shown.
            Module hiddenElement = propertyBinding.getPropertyDescriptor().getModule(Module.UI_MODULE_NAMESPACE, "hidden");
            Boolean isHiddenField = hiddenElement != null && hiddenElement.getElementName().equalsIgnoreCase("hidden");
            if (!isHiddenField) {
                JLabel label = createLineWrappingPropertyLabel(propertyBinding);
                PropertyEditorUI editorUI = mPropertyEditorFactory.createPropertyEditor(propertyBinding, mResourceRecorder);
                JComponent editor = editorUI.getRootComponent();
                label.setLabelFor(editor);
                // Sets the starting colour from the child's current state: the look-and-feel label
                // colour when valid, red when invalid.
                label.setForeground(propertyBinding.getState().isValid() ?
                        UIManager.getColor("Label.foreground") :
                        Color.RED);
                mEditors.add(new AbstractMap.SimpleEntry<>(label, editorUI));

                // Repaints the same label on each later state change of the child binding, so the
                // colour keeps matching validity after edits.
                propertyBinding.addBindingListener(new BindingListener() {
                    public void bindingUpdated(BindingEvent pEvent) {
                        label.setForeground(pEvent.getNewState().isValid() ?
                                UIManager.getColor("Label.foreground") :
                                Color.RED);
                    }
                });
            }
        }
    }

    private JLabel createLineWrappingPropertyLabel(AbstractPropertyBinding propertyBinding) {
        // The HTML wrapper lets long labels wrap, and the preferred width of Integer.MAX_VALUE
        // leaves the real width to the layout's column cap.
        return new JLabel("<html>" + propertyBinding.getPropertyDescriptor().getLabel() + ":</html>") {
            public Dimension getPreferredSize() {
                Dimension d = super.getPreferredSize();
                d.width = Integer.MAX_VALUE;
                return d;
            }
        };
    }

    public void initListeners() {
        mBinding.addPropertyChangeListener("readOnly",
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent pEvent) {
                        // Any readOnly change re-derives the enabled state from the binding
                        // itself, not from the event's new value.
                        MapPropertyEditorUI.this.setEnabled(!mBinding.isReadOnly());
                    }
                });
    }

    public void initState() {}

    @Override
    public JPanel getRootComponent() {
        return mPanel;
    }

    /**
     * Needs initComponents to have run, since it reads mPanel and mEditors; it sets the flag on
     * each child's root component as well as on the panel.
     */
    public void setEnabled(boolean pEnabled) {
        mPanel.setEnabled(pEnabled);
        for (Map.Entry<JLabel, PropertyEditorUI> ent : mEditors) {
            ent.getValue().getRootComponent().setEnabled(pEnabled);
        }
    }
}
