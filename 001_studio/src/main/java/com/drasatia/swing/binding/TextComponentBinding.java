package com.drasatia.swing.binding;

import com.drasatia.swing.DocumentAdapter;

import javax.swing.event.DocumentEvent;
import javax.swing.text.JTextComponent;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Binds the text of a text component to a string property of the bean. The property is named as
 * commons-beanutils names it: "name", "mapped(key)", "nested.name". The text is valid if the
 * constraint, when there is one, says so.
 */
public class TextComponentBinding<T, C extends JTextComponent> extends DefaultBinding<T> {

    private final String mProperty;

    private final C mTextComponent;

    private final SimpleBindingConstraint mConstraint;

    public TextComponentBinding(String pProperty, C pTextComponent) {
        this(pProperty, pTextComponent, null);
    }

    public TextComponentBinding(String pProperty, C pTextComponent, SimpleBindingConstraint pConstraint) {
        mProperty = pProperty;
        mTextComponent = pTextComponent;
        mConstraint = pConstraint;
        // Every change to the document calls edited(), including the setText that readImpl makes.
        pTextComponent.getDocument().addDocumentListener(new DocumentAdapter() {
            protected void editHappened(DocumentEvent pEvent) {
                edited();
            }
        });
    }

    public String getProperty() {
        return mProperty;
    }

    public C getTextComponent() {
        return mTextComponent;
    }

    @Override
    protected boolean isValid() {
        // No constraint means any text is valid.
        return mConstraint == null || mConstraint.isValid(mTextComponent.getText());
    }

    @Override
    protected void enable() {
        mTextComponent.setEditable(true);
    }

    @Override
    protected void disable() {
        mTextComponent.setEditable(false);
    }

    @Override
    protected void readImpl(T pBean) throws Exception {
        final Object value = PropertyUtils.getProperty(pBean, mProperty);
        // A null property shows as empty text; any other value shows as its toString().
        mTextComponent.setText(value == null ? "" : value.toString());
    }

    @Override
    protected void writeImpl(T pBean) throws Exception {
        // The text is always written as a String, so the property must accept one.
        PropertyUtils.setProperty(pBean, mProperty, mTextComponent.getText());
    }
}
