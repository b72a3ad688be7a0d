/*
 * A panel that binds a list of named bean attributes to one bean and gives each attribute's
 * component a label. SwingHelper.initialize, called from the constructor, drives the
 * UIInitSequence steps. initModels binds every attribute's binding to the bean and gathers them
 * into a composite root binding. initComponents builds one label per attribute, keyed by name.
 * initListeners looks labels up in the map built by initComponents, so it must run after that
 * step.
 */
package com.drasatia.studio.core.editors.xhtml;

import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.binding.Binding;
import com.drasatia.swing.binding.BindingConstraint;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.binding.CompositeBinding;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.ResourceMap;

public abstract class AbstractEditor<T> extends JPanel implements UIInitSequence {

    protected final ResourceMap mResourceMap;
    /**
     * A format pattern with the resource key baked in; "%%s" survives as "%s" for the attribute
     * name. For example, key "img" gives "img.%sLabel", and attribute "alt" then reads
     * "img.altLabel".
     */
    protected final String ATTRIBUTE_LABEL;

    private final String mResourceKey;
    private T mBean;
    private CompositeBinding<T> mRootBinding;
    private Map<String, JLabel> mLabels;
    private List<BeanAttribute<T>> mAttributes;

    public AbstractEditor(final String pResourceKey, final ResourceMap pResourceMap, final T pBean,
                          final List<BeanAttribute<T>> pAttributes) {
        mResourceMap = pResourceMap;
        mBean = pBean;
        mAttributes = pAttributes;
        mResourceKey = pResourceKey;
        ATTRIBUTE_LABEL = String.format("%s.%%sLabel", pResourceKey);

        // Initialization runs from the constructor, so mBean and mAttributes must be assigned
        // before this call.
        SwingHelper.initialize(this);
    }

    public T getBean() {
        return mBean;
    }

    public List<BeanAttribute<T>> getAttributes() {
        return mAttributes;
    }

    public Map<String, JLabel> getLabels() {
        return mLabels;
    }

    @Override
    public void initModels() {
        // For each attribute, the subclass hook runs first, then the attribute's binding is bound
        // to the bean and added to the root binding. The dialog later writes and unbinds the root
        // binding as a whole.
        mRootBinding = new CompositeBinding<T>();
        for (final BeanAttribute<T> attribute : mAttributes) {
            setBeanAttribute(attribute);
            attribute.getConstraint().getBinding().bind(mBean);
            mRootBinding.addBinding(attribute.getConstraint().getBinding());
        }
        // Runs after every attribute is bound, so the hook sees the complete root binding.
        onInitModels();
    }

    protected abstract void setBeanAttribute(BeanAttribute<T> pAttribute);

    protected abstract void onInitModels();

    @Override
    public void initComponents() {
        // Labels are keyed by attribute name, so a duplicate name replaces the earlier label.
        mLabels = new HashMap<String, JLabel>();
        for (final BeanAttribute<T> attribute : mAttributes) {
            final String name = attribute.getName();
            final JLabel label = SwingHelper.createLabelFor(attribute.getConstraint().getComponent(),
                    mResourceMap.getString(String.format(ATTRIBUTE_LABEL, name)));
            label.setFocusable(false);
            mLabels.put(name, label);

            // A binding that starts out invalid turns its label red right away; the listener
            // handles later state changes.
            if (attribute.getConstraint().getBinding().getState() == BindingState.BOUND_UNEDITED_INVALID) {
                label.setForeground(Color.RED);
            }
        }
    }

    @Override
    public void initListeners() {
        for (final BeanAttribute<T> attribute : mAttributes) {
            addBindingListenerForLabel(mLabels.get(attribute.getName()), attribute.getConstraint().getBinding());
        }
    }

    private void addBindingListenerForLabel(final JLabel pLabel, final Binding<T> pBinding) {
        pBinding.addBindingListener(new BindingListener<T>() {
            @Override
            public void bindingUpdated(final BindingEvent<T> pEvent) {
                // Both invalid states turn the label red. Only BOUND_EDITED_VALID turns it back to
                // black, so any other state leaves the color unchanged.
                if (pEvent.getNewState() == BindingState.BOUND_EDITED_INVALID ||
                        pEvent.getNewState() == BindingState.BOUND_UNEDITED_INVALID) {
                    pLabel.setForeground(Color.RED);
                } else if (pEvent.getNewState() == BindingState.BOUND_EDITED_VALID) {
                    pLabel.setForeground(Color.BLACK);
                }
            }
        });
    }

    @Override
    public JComponent getRootComponent() {
        return this;
    }

    public CompositeBinding<T> getRootBinding() {
        return mRootBinding;
    }

    public String getString(final String pKey) {
        // Looks up "<resourceKey>.<key>". For example, resource key "img" with key "title" reads
        // "img.title".
        return mResourceMap.getString(String.format("%s.%s", mResourceKey, pKey));
    }

    /**
     * Pairs an attribute name with the constraint that holds its component and its binding.
     */
    public static class BeanAttribute<T> {

        private final String mName;
        private final BindingConstraint<T> mConstraint;

        public BeanAttribute(final String pName, final BindingConstraint<T> pConstraint) {
            mName = pName;
            mConstraint = pConstraint;
        }

        public String getName() {
            return mName;
        }

        public BindingConstraint<T> getConstraint() {
            return mConstraint;
        }

        /**
         * Hash and equality depend only on the name, so two attributes with the same name are
         * equal whatever their constraints.
         */
        @Override
        public int hashCode() {
            return mName.hashCode();
        }

        @Override
        public boolean equals(final Object pOther) {
            if (pOther == this) {
                return true;
            }

            if (pOther instanceof BeanAttribute<?>) {
                return StringUtils.equals(getName(), ((BeanAttribute<?>) pOther).getName());
            }

            // An attribute also equals a String with its name, which allows comparing a bare name
            // against an attribute.
            if (pOther instanceof String) {
                return StringUtils.equals(getName(), (String) pOther);
            }

            return false;
        }
    }

}
