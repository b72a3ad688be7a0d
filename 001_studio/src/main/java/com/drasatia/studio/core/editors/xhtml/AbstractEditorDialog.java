/*
 * A document-modal dialog that hosts an AbstractEditor for one selected object and closes through
 * OK or Cancel. The UIInitSequence steps create the two actions, then the buttons, then let the
 * subclass build the editor through initEditor. They then rewire Enter and Escape and lay out the
 * optional north panel, the editor and the button bar. initListeners and initLayout use mEditor,
 * so initEditor must call setEditor. OK writes and unbinds the editor's root binding, runs the
 * subclass hook, refreshes the XHTML component and disposes the dialog; Cancel runs its own hook
 * and disposes.
 */
package com.drasatia.studio.core.editors.xhtml;

import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.binding.BindingState;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.realobjects.edf.JXMLComponent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.ResourceMap;

public abstract class AbstractEditorDialog<T> extends JDialog implements UIInitSequence {

    private static final KeyStroke ENTER = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
    private static final KeyStroke ESCAPE = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

    protected final ResourceMap mResourceMap;
    protected final T mSelected;
    protected final JXMLComponent mXHTMLEditorComponent;
    protected AbstractEditor<T> mEditor;
    protected Action mConfirmAction;
    protected Action mCancelAction;
    protected JButton mConfirmButton;
    protected JButton mCancelButton;

    public AbstractEditorDialog(final String pName, final JFrame pOwner, final T pSelected,
                                final JXMLComponent pXHTMLEditorComponent, final ResourceMap pResourceMap) {
        // DOCUMENT_MODAL blocks only windows that share the owner's document root, not the whole
        // application.
        super(pOwner, Dialog.ModalityType.DOCUMENT_MODAL);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // The null checks run after the super call. Validate throws IllegalArgumentException with
        // the given message.
        Validate.notNull(pSelected, "Selected node may not be null");
        Validate.notNull(pXHTMLEditorComponent, "XHTML editor component may not be null");

        setName(pName);
        mSelected = pSelected;
        mXHTMLEditorComponent = pXHTMLEditorComponent;
        mResourceMap = pResourceMap;
    }

    @Override
    public void initModels() {
    }

    @Override
    public void initCommands() {
        mConfirmAction = new OkAction();
        mCancelAction = new CancelAction();
    }

    @Override
    public void initComponents() {
        // The buttons wrap the actions created in initCommands, so that step must already have
        // run. The editor is built only after the buttons exist.
        mConfirmButton = new JButton(mConfirmAction);
        mCancelButton = new JButton(mCancelAction);

        initEditor();
    }

    @Override
    public void initListeners() {
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                // Closing the window runs the cancel path unless the root binding is UNBOUND. The
                // null event is ignored by CancelAction.
                if (mEditor.getRootBinding().getState() != BindingState.UNBOUND) {
                    mCancelAction.actionPerformed(null);
                }
            }
        });

        // Enter anywhere in the dialog presses the confirm button unless a focused component
        // consumes the key.
        getRootPane().setDefaultButton(mConfirmButton);

        // Remove the escape and enter bindings of the editor's components so they don't override the
        // dialog's actions; enter confirms the dialog instead
        if (mEditor != null) {
            // Only the editor's direct children are changed; nested components keep their own key
            // bindings.
            for (final Component component : mEditor.getComponents()) {
                if (component instanceof JComponent) {
                    final JComponent jComponent = (JComponent) component;
                    jComponent.getInputMap().remove(ESCAPE);
                    jComponent.getInputMap().remove(ENTER);
                    jComponent.getInputMap().put(ENTER, mConfirmAction);
                }
            }
        }

        // Use escape to close the dialog
        SwingHelper.bindAction(new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Escape clicks the cancel button rather than calling the action directly, so the
                // press goes through the button.
                mCancelButton.doClick();
            }
        }, getRootPane(), ESCAPE, JComponent.WHEN_IN_FOCUSED_WINDOW);

        onInitListeners();
    }

    @Override
    public void initLayout() {
        final JPanel root = new JPanel(new BorderLayout());
        root.setBorder(Borders.DIALOG_BORDER);

        JPanel northPanel = createNorthPanel();
        // createNorthPanel may return null, meaning no north area.
        if (northPanel != null) {
            root.add(northPanel, BorderLayout.NORTH);
        }

        // Added without a constraint, so the editor fills the center of the BorderLayout.
        root.add(mEditor);
        root.add(ButtonBarFactory.buildOKCancelBar(mConfirmButton, mCancelButton), BorderLayout.SOUTH);
        getContentPane().add(root);
        // Packs first, then uses the packed size as the minimum, so the dialog can grow but never
        // shrinks below its content.
        pack();
        setMinimumSize(getSize());
        setLocationRelativeTo(getOwner());
    }

    @Override
    public void initState() {
    }

    @Override
    public JComponent getRootComponent() {
        return getRootPane();
    }

    protected void setEditor(final AbstractEditor<T> pEditor) {
        mEditor = pEditor;
    }

    protected T getSelected() {
        return mSelected;
    }

    protected abstract void onOkAction();

    protected abstract void onCancelAction();

    protected abstract void onInitListeners();

    protected abstract JPanel createNorthPanel();

    protected abstract void initEditor();

    /**
     * A case-insensitive linear search that returns the first match or null. For example, "ALT"
     * finds attribute "alt".
     */
    protected AbstractEditor.BeanAttribute<T> lookupAttributeByName(final String pName,
                                                                    final List<AbstractEditor.BeanAttribute<T>> pAttributes) {
        for (final AbstractEditor.BeanAttribute<T> attribute : pAttributes) {
            if (pName.equalsIgnoreCase(attribute.getName())) {
                return attribute;
            }
        }

        return null;
    }

    private class OkAction extends ConfiguredAction {
        protected OkAction() {
            // Both actions use fixed resource keys, so every subclass shows the same button texts
            // regardless of pName.
            super("com.drasatia.studio.core.editors.xhtml.InlinePropertiesDialog.confirm", mResourceMap);
        }

        @Override
        public void actionPerformed(final ActionEvent pEvent) {
            // Writes the edited values into the bean and unbinds before the subclass hook runs, so
            // the hook sees the written values.
            mEditor.getRootBinding().write();
            mEditor.getRootBinding().unbind();
            onOkAction();
            mXHTMLEditorComponent.refresh(1);
            setVisible(false);
            dispose();
        }
    }

    private class CancelAction extends ConfiguredAction {
        protected CancelAction() {
            super("com.drasatia.studio.core.editors.xhtml.InlinePropertiesDialog.cancel", mResourceMap);
        }

        @Override
        public void actionPerformed(final ActionEvent pEvent) {
            // The root binding is never written here, so edits are dropped unless onCancelAction
            // writes them itself.
            onCancelAction();
            setVisible(false);
            dispose();
        }
    }

}
