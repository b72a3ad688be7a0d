package com.drasatia.studio.core.editors;

import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.DocumentAdapter;
import com.drasatia.swing.SwingHelper;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The base class for the {@code TextFieldPropertyEditorUI} implementations.
 * <p/>
 */
abstract class AbstractTextFieldPropertyEditorUI extends AbstractPropertyEditorUI<Object> {

    /**
     * The {@code JTextField} used to accept the input.
     */
    protected JTextField mTextField;

    private DocumentListener mDocumentListener;

    public AbstractTextFieldPropertyEditorUI(AbstractPropertyBinding binding,
            ResourceRecorder resourceRecorder) {
        // Object.class accepts any reference property type, so the type check in the super
        // constructor passes for every such binding.
        super(binding, resourceRecorder, Object.class);
    }

    public void initComponents() {
        super.initComponents();

        // Create components
        mTextField = ComponentFactory.getInstance().createTextField("");
        SwingHelper.setTabAsFocusTraversalKey(mTextField);
        mTextField.setColumns(10);
    }

    public void initListeners() {
        super.initListeners();

        // Create listeners
        mDocumentListener = new DocumentAdapter() {

            // Document edits caused by setValueToUI reach setValueToBinding while the guard flag
            // is set and are dropped there.
            protected void editHappened(DocumentEvent documentEvent) {
                setValueToBinding();
            }

        };

        // Add listeners
        mTextField.getDocument().addDocumentListener(mDocumentListener);
    }

    public JComponent getRootComponent() {
        return mTextField;
    }

    public void dispose() {
        mTextField.getDocument().removeDocumentListener(mDocumentListener);

        super.dispose();
    }

    /**
     * Returns the current value of the {@code JTextField}.
     * <p/>
     * This method returns {@code null} if the current {@code JTextField} is empty.
     *
     * @return The current value.
     */
    protected Object getValueFromUI() {
        return (mTextField.getDocument().getLength() == 0) ? null : toDomainValue(mTextField.getText());
    }

    /**
     * Sets the editability of the {@code JTextField}.
     *
     * @param isEnabled The new editability of the {@code JTextField}.
     */
    protected void setUIEnabled(boolean isEnabled) {
        // setEditable rather than setEnabled keeps the text selectable and copyable while the
        // field is read-only.
        mTextField.setEditable(isEnabled);
    }

    /**
     * Converts a user input into a valid domain value.
     *
     * @param text The text that the user has entered.
     */
    protected abstract Object toDomainValue(String text);

}
