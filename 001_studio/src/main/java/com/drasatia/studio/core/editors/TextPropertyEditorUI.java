/*
 * Edits a text property of a binding through a wrapping JTextArea and keeps the two in sync in
 * both directions. Typing reaches the binding through a document listener, and binding changes to
 * "value" or "inherited" rewrite the text. A single ignore flag stops each direction from echoing
 * back into the other. The init methods must run in their declared order, because initListeners
 * fills the popup and action map with objects built in initCommands and initComponents. Inside a
 * ContentStudio it also adds a copy/cut/paste/find/replace popup, optional spell checking driven
 * by the studio's spell-check manager, and a field search UI.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.module.Module;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.binding.DelegatingBinding;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.action.SwitchToInheritedModeAction;
import com.drasatia.studio.core.binding.delegating.DelegatingDefaultPropertyBinding;
import com.drasatia.studio.core.editors.spellcheck.SpellCheckHandler;
import com.drasatia.studio.core.search.field.FieldSearchManager;
import com.drasatia.studio.core.search.field.FieldSearchModel;
import com.drasatia.studio.core.search.field.FieldSearchUI;
import com.drasatia.studio.core.search.field.TextFieldSearchManager;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.spellcheck.DrasatiaSpellChecker;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.DocumentAdapter;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;

public class TextPropertyEditorUI implements PropertyEditorUI {

    private final Application mApplication = Application.getInstance();

    private final AbstractPropertyBinding mBinding;

    private final DocumentAdapter mDocumentListener = new DocumentAdapter() {
        // Runs for every change to the document it is attached to. It returns early while
        // setValueFromBinding is rewriting the text, so a reload is not written straight back into
        // the binding.
        @Override
        protected void editHappened(DocumentEvent pDocumentEvent) {
            // Avoid the surrounding property change listener to
            // react on a change initiated from this method.
            if (mIgnoreValueChangeEvents) {
                return;
            } else {
                // The flag stays set during the write, so a "value" event that the binding fires
                // in response does not reload the text while the user is typing.
                mIgnoreValueChangeEvents = true;
            }
            try {
                putValueInBinding(getRootComponent().getText());
            } finally {
                mIgnoreValueChangeEvents = false;
            }
        }

        // When the delegating binding currently shows an inherited value, the first keystroke
        // switches to local mode and passes along the typed text, instead of writing into the
        // inherited value.
        private void putValueInBinding(String pText) {
            // Inherited value shall not be overwritten accidentally.
            if ((mBinding instanceof DelegatingBinding) && ((DelegatingBinding) mBinding)
                    .isInherited() && (mSwitchToInheritedModeAction != null)) {
                mSwitchToInheritedModeAction.switchMode(false, pText);
            } else {
                mBinding.setDomainValue(pText);
            }
        }
    };

    private SpellCheckHandler mSpellCheckHandler;

    private PropertyChangeListener mSpellCheckerChangeListener;

    /**
     * Shared re-entrancy guard for both sync directions; it is only true inside editHappened or
     * setValueFromBinding, and each resets it in a finally block.
     */
    private boolean mIgnoreValueChangeEvents;

    /**
     * Indicates if the spell checker is enabled. Ensure that only the content studio is using this.
     * This flag does not automatically imply that a spell check is performed. If the spell checker
     * is enabled, but the current locale is not supported for checking, no spell check will be
     * performed.
     **/
    private final boolean mSpellCheckerEnabled;

    private SwitchToInheritedModeAction mSwitchToInheritedModeAction = null;

    private JPopupMenu mPopupMenu;
    private JTextArea mTextArea;

    private FieldSearchUI mFieldSearchUI;

    private TextReplaceAction mReplaceAction;

    private FieldSearchManager mFieldSearchManager;

    public TextPropertyEditorUI(AbstractPropertyBinding pBinding) {
        super();
        Validate.notNull(pBinding, "Binding may not be null.");

        this.mBinding = pBinding;

        // Spell checking is only possible inside a ContentStudio, and it defaults to on unless the
        // descriptor's UI module turns it off.
        mSpellCheckerEnabled = (mApplication instanceof ContentStudio) && isSpellCheckerEnabled(
                pBinding.getPropertyDescriptor(), true);

        SwingHelper.initialize(this);
    }

    public void initModels() {

    }

    public void initCommands() {

        if (getBinding() instanceof DelegatingBinding) {
            // The cast assumes every DelegatingBinding reaching this editor is a
            // DelegatingDefaultPropertyBinding, whose parent binding supplies the descriptor for
            // the mode switch.
            mSwitchToInheritedModeAction = new SwitchToInheritedModeAction(
                    (DelegatingBinding) getBinding(),
                    ((DelegatingDefaultPropertyBinding) getBinding()).getParentBinding()
                            .getPropertyDescriptor(),
                    DefaultUndoManager.getDefaultUndoManager(mBinding.getContext())) {
                @Override
                protected Object getValueForSwitchOfMode() {
                    // The value to carry over when the mode is toggled from the popup checkbox is
                    // whatever the binding currently holds.
                    return mBinding.getValue();
                }
            };
        }
        
        mReplaceAction = new TextReplaceAction();
    }

    public void initComponents() {
        mTextArea = ComponentFactory.getInstance().createTextArea("");
        SwingHelper.setTabAsFocusTraversalKey(mTextArea);
        mTextArea.setWrapStyleWord(true);
        mTextArea.setLineWrap(true);

        mPopupMenu = new JPopupMenu();

        mTextArea.setFont(FontUtil.getFontForTextProperty(mBinding.getPropertyDescriptor(),
                UIManager.getFont("TextArea.font"), false));
        
        if (mApplication instanceof ContentStudio) {
            ContentStudio contentStudio = (ContentStudio) mApplication;
            mFieldSearchUI = contentStudio.getFieldSearchUI();
        }
        if (mFieldSearchUI != null) {
            // Search and replace only exist when the studio provides a field search UI; the
            // manager shares that UI's model and view.
            mFieldSearchManager = new TextFieldSearchManager(mTextArea);
            mFieldSearchManager.setModel(mFieldSearchUI.getModel());
            mFieldSearchManager.setView(mFieldSearchUI);
        }
    }

    public void initListeners() {
        if (mApplication instanceof ContentStudio) {
            ContentStudio contentStudio = (ContentStudio) mApplication;
            // The popup entries are the studio's shared delegating actions, looked up by name.
            mPopupMenu.add(contentStudio.getDelegatingActions().get("copy"));
            mPopupMenu.add(contentStudio.getDelegatingActions().get("cut"));
            mPopupMenu.add(contentStudio.getDelegatingActions().get("paste"));
            mPopupMenu.add(contentStudio.getDelegatingActions().get("find"));
            mPopupMenu.add(contentStudio.getDelegatingActions().get("replace"));

            if (mSwitchToInheritedModeAction != null) {
                mPopupMenu.addSeparator();
                mPopupMenu.add(new JCheckBoxMenuItem(mSwitchToInheritedModeAction));
            }

            mTextArea.setComponentPopupMenu(mPopupMenu);

            if (mSpellCheckerEnabled) {

                // Keeps the handler pointed at the current checker whenever the manager swaps it,
                // for example after a language change.
                mSpellCheckerChangeListener = new PropertyChangeListener() {

                    @Override
                    public void propertyChange(PropertyChangeEvent pEvent) {

                        if (mSpellCheckHandler != null) {
                            mSpellCheckHandler.setSpellChecker((DrasatiaSpellChecker) pEvent
                                    .getNewValue());
                        }
                    }
                };
                mSpellCheckHandler = new SpellCheckHandler(mTextArea);
                mSpellCheckHandler.setSpellChecker(contentStudio.getSpellCheckManager()
                        .getSpellChecker());
                // The handler is attached to the current document here; the "document" listener
                // below does the same for any document set later and runs a full check on it.
                mTextArea.getDocument().addDocumentListener(mSpellCheckHandler);

                contentStudio.getSpellCheckManager().addPropertyChangeListener("spellChecker",
                        mSpellCheckerChangeListener);
                contentStudio.getSpellCheckManager().addPropertyChangeListener(
                        "spellChecker.learnWord", mSpellCheckHandler);

                mTextArea.addPropertyChangeListener("document", new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent pEvt) {
                        if (pEvt.getNewValue() != null) {
                            ((Document) pEvt.getNewValue()).addDocumentListener(mSpellCheckHandler);
                            doSpellCheck();
                        }
                    }
                });

                // The handler also listens to the popup, and the popup only exists in the
                // ContentStudio branch.
                mTextArea.getComponentPopupMenu().addPopupMenuListener(mSpellCheckHandler);
            }
            
            
            
            // Any mouse press or release, including one that opens the popup menu, gives the text
            // area keyboard focus if it does not already have it.
            mTextArea.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    focus(e);
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    focus(e);
                }

                private void focus(MouseEvent e) {
                    if (!mTextArea.isFocusOwner()) {
                        mTextArea.requestFocusInWindow();
                    }
                }
            });
        }

        mBinding.addPropertyChangeListener("inherited", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent pEvent) {

                setValueFromBinding();
                // An inherited value is shown in the look and feel's inactive foreground colour,
                // and a local value in the normal one.
                getRootComponent().setForeground(
                        ((Boolean) pEvent.getNewValue()) ? UIManager
                                .getColor("TextArea.inactiveForeground") : UIManager
                                .getColor("TextArea.foreground"));
            }
        });

        mBinding.addPropertyChangeListener("value", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent pEvent) {

                setValueFromBinding();
            }
        });

        mBinding.addPropertyChangeListener("readOnly", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent pEvt) {
                setComponentState();
            }
        });

        mBinding.addBindingListener(new BindingListener<Object>() {

            @Override
            public void bindingUpdated(BindingEvent<Object> pEvent) {
                setComponentState();
            }
        });
        
        // Binds "find" and "replace", the same names as the popup's delegating actions, to open
        // the field search in the matching mode.
        mTextArea.getActionMap().put("find", new TextSearchAction());
        mTextArea.getActionMap().put("replace", mReplaceAction);
    }

    public void initLayout() {

    }

    public void initState() {
        // The value is loaded before the state is applied, because setComponentState reads caret
        // focus and read-only state that apply to the loaded text.
        setValueFromBinding();
        setComponentState();
    }

    public JTextArea getRootComponent() {
        return mTextArea;
    }

    @Override
    public PropertyDescriptor getPropertyDescriptor() {
        return mBinding.getPropertyDescriptor();
    }

    @Override
    public AbstractPropertyBinding getBinding() {
        return mBinding;
    }

    @Override
    public void dispose() {

        // Spell-check cleanup only reaches the manager when running inside a ContentStudio, the
        // only place those listeners are registered.
        ContentStudio studio = (mApplication instanceof ContentStudio) ? (ContentStudio) mApplication
                : null;

        if (mSpellCheckHandler != null) {
            mTextArea.getDocument().removeDocumentListener(mSpellCheckHandler);
            mSpellCheckHandler.setSpellChecker(null);
            if (studio != null) {
                studio.getSpellCheckManager().removePropertyChangeListener(
                        "spellChecker.learnWord", mSpellCheckHandler);
            }
        }

        if (mSpellCheckerChangeListener != null && studio != null) {
            studio.getSpellCheckManager().removePropertyChangeListener("spellChecker",
                    mSpellCheckerChangeListener);
        }

        // Removes every "document" listener on the text area, including the one that attaches the
        // spell-check handler.
        for (PropertyChangeListener listener : mTextArea.getPropertyChangeListeners("document")) {
            mTextArea.removePropertyChangeListener("document", listener);
        }
        
        mTextArea.setDropTarget(null);
        mTextArea.setTransferHandler(null);
        
        if (mFieldSearchManager != null) {
        	mFieldSearchManager.dispose();
        }
    }

    /**
     * Reads the "enable-spellchecker" UI module of the descriptor. Absent or blank content keeps
     * pDefaultState. Otherwise BooleanUtils.toBoolean decides, so "true", "on" or "yes" in any
     * case enable it, and any other text, such as "off" or "maybe", disables it.
     */
    private boolean isSpellCheckerEnabled(PropertyDescriptor pPropertyDescriptor,
            boolean pDefaultState) {

        boolean spellerEnabled = pDefaultState;

        Module spellCheckEnableModule = pPropertyDescriptor.getModule(
                Module.UI_MODULE_NAMESPACE, "enable-spellchecker");

        if (spellCheckEnableModule != null
                && (!StringUtils.isBlank(spellCheckEnableModule.getContent()))) {
            spellerEnabled = BooleanUtils.toBoolean(spellCheckEnableModule.getContent());
        }

        return spellerEnabled;
    }

    private void setComponentState() {
        // An unbound binding only disables the area and leaves editable and the replace action as
        // they were; a bound one is enabled and follows readOnly.
        if (getBinding().getState() == BindingState.UNBOUND) {
            mTextArea.setEnabled(false);
        } else {
            mTextArea.setEnabled(true);
            mTextArea.setEditable(!mBinding.isReadOnly());
            mReplaceAction.setEnabled(!mBinding.isReadOnly());
        }
        // The caret shows only when the area is editable and focused.
        mTextArea.getCaret().setVisible(!mBinding.isReadOnly() && mTextArea.hasFocus());
    }

    /**
     * Copies the binding's value into the text area while keeping the user's selection if the text
     * did not actually change. A binding value that is a Document replaces the area's document;
     * any other value is shown as its String.valueOf, with null shown as "".
     */
    private void setValueFromBinding() {

        if (mIgnoreValueChangeEvents) {
            return;
        } else {
            mIgnoreValueChangeEvents = true;
        }

        try {
            Caret caret = mTextArea.getCaret();
            // NEVER_UPDATE stops setText from moving the caret, so the saved selection can be
            // restored afterwards.
            if (caret instanceof DefaultCaret) {
                ((DefaultCaret) caret).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
            }

            int selectionStart = mTextArea.getSelectionStart();
            int selectionEnd = mTextArea.getSelectionEnd();
            int caretPosition = mTextArea.getCaretPosition();
            String originalText = mTextArea.getText();

            Object value = mBinding.getValue();

            Document doc = mTextArea.getDocument();
            // Installing the same Document again is skipped, because setDocument fires a
            // "document" property change and resets the view.
            if (value instanceof Document) {
                if (doc != value) {
                    mTextArea.setDocument((Document) value);
                }
            } else {
                // setText fires a remove and an insert event. Detaching both listeners first keeps
                // them from writing back into the binding or spell checking piecemeal; one full
                // check follows instead.
                if (doc != null) {
                    doc.removeDocumentListener(mDocumentListener);
                    doc.removeDocumentListener(this.mSpellCheckHandler);
                }

                mTextArea.setText((value == null) ? "" : String.valueOf(value));

                if (doc != null) {
                    doc.addDocumentListener(mDocumentListener);
                    doc.addDocumentListener(this.mSpellCheckHandler);
                }

                doSpellCheck();
            }

            String text = mTextArea.getText();
            // Restores the selection only when the text is unchanged. The set-then-move order
            // keeps its direction: for a selection of 3 to 7 with the caret at 7, the caret is set
            // to 3 and moved to 7, so it ends at 7 again.
            if (text != null && text.equals(originalText)) {
                if (selectionStart == selectionEnd) {
                    mTextArea.setCaretPosition(selectionStart);
                } else {
                    if (caretPosition == selectionEnd) {
                        mTextArea.setCaretPosition(selectionStart);
                        mTextArea.moveCaretPosition(selectionEnd);
                    } else {
                        mTextArea.setCaretPosition(selectionEnd);
                        mTextArea.moveCaretPosition(selectionStart);
                    }
                }
            } else {
                // Caret is set to the beginning, because the assigned text differs from the
                // original text.
                mTextArea.setCaretPosition(0);
            }

            // Brings back normal caret tracking for later edits on the event dispatch thread.
            if (caret instanceof DefaultCaret) {
                ((DefaultCaret) caret).setUpdatePolicy(DefaultCaret.UPDATE_WHEN_ON_EDT);
            }
        } finally {
            mIgnoreValueChangeEvents = false;
        }

    }

    private void doSpellCheck() {
        // When spell checking is off, the handler is never created, so this guard is what keeps
        // the call from running on null.
        if (mSpellCheckerEnabled) {
            mSpellCheckHandler.doSpellCheck();
        }

    }
    
    private class TextSearchAction extends ConfiguredAction {
        protected TextSearchAction() {
            super("");
        }

        public void actionPerformed(ActionEvent pEvent) {
            mFieldSearchManager.show(FieldSearchModel.Mode.FIND);
        }
    }
    
    private class TextReplaceAction extends ConfiguredAction {
        protected TextReplaceAction() {
            super("");
        }

        public void actionPerformed(ActionEvent pEvent) {
            mFieldSearchManager.show(FieldSearchModel.Mode.REPLACE);
        }

    }
}
