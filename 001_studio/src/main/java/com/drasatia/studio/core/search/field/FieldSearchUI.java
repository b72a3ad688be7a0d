/*
 * Runs a non-modal find/replace dialog over the studio's main frame that never searches itself:
 * typing, buttons, shortcut keys and the case checkbox are turned into property-change events
 * (next, previous, replace, text changed, case sensitivity, mode, done) fired to whoever registers
 * through the Observable methods. Changes in the FieldSearchModel flow the other way, updating the
 * text fields, checkbox, match counter, title and layout. The init methods must run as initModels,
 * then initComponents, then initListeners and initLayout, because each reads fields the earlier
 * one sets. Escape, Done, closing the window, switching editors or moving focus away all fire
 * DONE_SEARCH instead of hiding the dialog directly.
 */
package com.drasatia.studio.core.search.field;

import com.drasatia.common.util.Observable;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.Platform;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class FieldSearchUI extends JDialog implements UIInitSequence,
        Observable, Disposable {

    /**
     * Event names fired through mPropertyChangeSupport; listeners subscribe to these to drive the
     * actual search.
     */
    public static final String REPLACE_PROPERTY = "REPLACE";
    public static final String DOCUMENT_PROPERTY = "DOCUMENT_PROPERTY";
    public static final String NEXT_PROPERTY = "NEXT";
    public static final String PREVIOUS_PROPERTY = "PREVIOUS";
    public static final String CASE_SENSITIVE_PROPERTY = "CASE_SENSITIVE_PROPERTY";
    public static final String MODE_PROPERTY = "MODE_PROPERTY";
    public static final String DONE_SEARCH = "SEARCHDONE";

    private static final String RESOURCE_PREFIX = "com.drasatia.studio.core.search.field.FieldSearchUI";
    /**
     * Resolved once when the class loads, so the application instance and its context must already
     * exist before this class is first used.
     */
    private static final ResourceMap RESOURCE_MAP = Application.getInstance()
            .getContext()
            .getResourceMap();

    /**
     * Format pattern with two placeholders, filled with the current match index and the total
     * match count by getOccurrenceLabelText.
     */
    private static final String OCCURRENCE_TITLE = RESOURCE_MAP.getString(
            RESOURCE_PREFIX + ".occurrenceLabel.text");

    private JLabel mFindOrReplaceLabel;
    private JTextField mFindTextField;
    private JLabel mWithLabel;
    private JTextField mReplaceTextField;
    private JCheckBox mCaseSensitiveCheckBox;
    private JLabel mTotalMatchLabel;

    private JButton mNextButton;
    private JButton mReplaceButton;
    private JButton mPreviousButton;
    private JButton mDoneButton;
    private JButton mCompoundButton;
    private JSeparator mSeparator1;
    private JSeparator mSeparator2;

    private JPanel mRootPanel;
    /**
     * One constraints object is reused for every add in initLayout; each xy or xyw call resets it
     * before the component is added.
     */
    CellConstraints cc = new CellConstraints();
    /**
     * Property name on KeyboardFocusManager that reports the component holding permanent focus
     * anywhere in the application.
     */
    public static final String PERMANENT_FOCUS_OWNER =
            "permanentFocusOwner";

    /**
     * Sole channel for this dialog's outgoing events; removeAllListeners empties it on dispose.
     */
    private final PropertyChangeSupport mPropertyChangeSupport;

    private FieldSearchModel mFieldSearchModel;
    private ContentStudio mContentStudio;
    /**
     * Text component being searched; focus moving into it or its children does not end the search.
     * While it is null, focus changes never end the search.
     */
    private JComponent mComponent;
    private PropertyChangeListener mFocusListener;
    /**
     * Kept so dispose removes mFocusListener from the same manager it was added to.
     */
    private KeyboardFocusManager mFocusManager;

    private WindowAdapter mWindowFocusListener;

    /**
     * Passing false makes the dialog non-modal, so the user can keep working in the main frame
     * while it is open; the title starts null and is set by setFindAndReplaceLabelText.
     */
    public FieldSearchUI(ContentStudio pParent) {
        super(pParent.getMainFrame(), null, false);
        mContentStudio = pParent;
        mPropertyChangeSupport = new PropertyChangeSupport(this);
        mFocusManager = KeyboardFocusManager
                .getCurrentKeyboardFocusManager();

        SwingHelper.initialize(this);
    }

    /**
     * Chooses the find title unless the model is in REPLACE mode, and uses the same text for the
     * window title, the label and its tooltip.
     */
    private void setFindAndReplaceLabelText() {

        String findOrReplaceTitle = RESOURCE_MAP.getString(
                RESOURCE_PREFIX + ".find.title");

        if (mFieldSearchModel.getMode() == FieldSearchModel.Mode.REPLACE) {
            findOrReplaceTitle = RESOURCE_MAP.getString(
                    RESOURCE_PREFIX + ".replace.title");
        }

        setTitle(findOrReplaceTitle);

        mFindOrReplaceLabel.setText(findOrReplaceTitle);
        mFindOrReplaceLabel.setToolTipText(findOrReplaceTitle);
    }

    public void initModels() {
        mFieldSearchModel = new FieldSearchModel();
    }

    public void initCommands() {
        // do nothing.
    }

    /**
     * Needs mFieldSearchModel from initModels, because the text fields and the match label are
     * seeded from it.
     */
    public void initComponents() {
        mRootPanel = new JPanel();
        mRootPanel.setBorder(Borders.DLU7_BORDER);
        // Keeps Tab and Shift+Tab cycling among the panel's own controls instead of leaving the
        // dialog.
        mRootPanel.setFocusCycleRoot(true);

        // Find label
        mFindOrReplaceLabel = new JLabel();
        // Four pixels of right padding separate the label from the find field.
        mFindOrReplaceLabel.setBorder(new EmptyBorder(0, 0, 0, 4));
        setFindAndReplaceLabelText();

        // The action listener given to the factory does nothing; Enter is handled by the
        // FindNextListener that initListeners adds.
        mFindTextField = ComponentFactory.getInstance()
                .createSearchTextField(mFieldSearchModel.getSearchText(),
                        new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                            }
                        });
        mFindTextField.setColumns(35);

        mWithLabel = new JLabel(RESOURCE_MAP.getString(
                RESOURCE_PREFIX + ".withLabel.text"));

        mReplaceTextField = ComponentFactory.getInstance()
                .createSearchTextField(mFieldSearchModel.getReplaceText(),
                        new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent e) {
                            }
                        });
        mReplaceTextField.setColumns(35);

        String caseSensitiveCheckboxTitle = RESOURCE_MAP.getString(
                RESOURCE_PREFIX + ".caseSensitiveCheckBox.text");
        mCaseSensitiveCheckBox = new JCheckBox(caseSensitiveCheckboxTitle);
        mCaseSensitiveCheckBox.setToolTipText(caseSensitiveCheckboxTitle);

        mCaseSensitiveCheckBox.setHorizontalTextPosition(
                SwingConstants.LEADING);
        mCaseSensitiveCheckBox.setBorder(BorderFactory.createEmptyBorder());

        // Shows the model's starting counts until the first current-match or total-match change
        // refreshes it.
        mTotalMatchLabel = new JLabel(getOccurrenceLabelText());

        // MARK: - install previous and next buttons for find
        mPreviousButton = new JButton("\u25c4");
        // The three navigation and replace buttons start disabled; enableButtons switches them on
        // once there is something to navigate.
        mPreviousButton.setEnabled(false);
        mPreviousButton.setToolTipText(RESOURCE_MAP.getString(
                RESOURCE_PREFIX + ".findPrevious.text"));
        // Not focusable, so a click leaves keyboard focus in the text field and typing carries on
        // uninterrupted.
        mPreviousButton.setFocusable(false);

        String replaceButtonTitle = RESOURCE_MAP.getString(
                RESOURCE_PREFIX + ".replace.title");
        mReplaceButton = new JButton(replaceButtonTitle);
        mReplaceButton.setEnabled(false);
        mReplaceButton.setFocusable(false);
        mReplaceButton.setToolTipText(replaceButtonTitle);

        mNextButton = new JButton("\u25ba");
        mNextButton.setEnabled(false);
        mNextButton.setToolTipText(RESOURCE_MAP.getString(
                RESOURCE_PREFIX + ".findNext.text"));
        mNextButton.setFocusable(false);

        // Asymmetric empty borders give the outer edges of the group 4 pixels and the inner edges
        // 2, so the buttons read as one segmented control.
        mPreviousButton.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 2));
        mReplaceButton.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        mNextButton.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));

        mPreviousButton.setContentAreaFilled(false);
        mReplaceButton.setContentAreaFilled(false);
        mNextButton.setContentAreaFilled(false);

        // Used as a container rather than a clickable button; initLayout places the previous,
        // replace and next buttons plus separators inside it.
        mCompoundButton = new JButton();
        mCompoundButton.setFocusable(false);

        // Adds 4 pixels of padding around the group only when running on Windows.
        if (Platform.Windows.equals(Platform.get())) {
            mCompoundButton.setBorder(BorderFactory.createEmptyBorder(4, 4, 4,
                    4));
        }

        mSeparator1 = new JSeparator(SwingConstants.VERTICAL);
        mSeparator2 = new JSeparator(SwingConstants.VERTICAL);

        String doneButtonTitle = RESOURCE_MAP.getString(
                RESOURCE_PREFIX + ".doneButton.text");
        mDoneButton = new JButton(doneButtonTitle);
        mDoneButton.setToolTipText(doneButtonTitle);
        mDoneButton.setFocusable(false);

        // Closing hides rather than disposes the dialog so it can be shown again; the
        // windowClosing handler in initListeners also fires DONE_SEARCH.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    }

    /**
     * Fills OCCURRENCE_TITLE from the model; with a pattern like "%d of %d", match 2 out of 5
     * would read "2 of 5".
     */
    private String getOccurrenceLabelText() {
        return String.format(OCCURRENCE_TITLE,
                mFieldSearchModel.getCurrentSelectedMatch(),
                mFieldSearchModel.getTotalNumberOfMatch());
    }

    public void initListeners() {
        mFindTextField.getDocument()
                .addDocumentListener(new TextFieldListener());
        // Enter in the find field fires NEXT, while Enter in the replace field fires REPLACE; both
        // fields and the checkbox share the same shortcut handling.
        mFindTextField.addActionListener(new FindNextListener());
        mFindTextField.addKeyListener(new TextFieldKeyListener());
        mReplaceTextField.addKeyListener(new TextFieldKeyListener());

        mReplaceTextField.addActionListener(new ReplaceListener());
        mNextButton.addActionListener(new FindNextListener());
        mReplaceButton.addActionListener(new ReplaceListener());
        mPreviousButton.addActionListener(new FindPreviousListener());
        mCaseSensitiveCheckBox.addActionListener(new CaseSensitiveListener());
        mCaseSensitiveCheckBox.addKeyListener(new TextFieldKeyListener());
        // Forwards model case-sensitivity changes under this dialog's own event name;
        // PropertyChangeSupport drops the event when old and new values are equal and non-null.
        mFieldSearchModel.addPropertyChangeListener(
                "caseSensitive",
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        mPropertyChangeSupport.firePropertyChange(
                                CASE_SENSITIVE_PROPERTY, evt.getOldValue(),
                                evt.getNewValue());
                    }
                });

        mDoneButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doneSearch();
            }
        });

        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent pEvent) {
                doneSearch();
            }
        });
        // Switching the active editor ends the search, since matches belong to the previous
        // editor.
        mContentStudio.getContentEditorContainer()
                .addPropertyChangeListener(
                        "activeEditor",

                        new PropertyChangeListener() {
                            @Override
                            public void propertyChange(PropertyChangeEvent evt) {
                                doneSearch();
                            }
                        });
        // Current-match and total-match changes both rebuild the counter text from the model's
        // latest values.
        mFieldSearchModel.addPropertyChangeListener(
                "current-match",
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        mTotalMatchLabel.setText(getOccurrenceLabelText());
                    }
                });

        mFieldSearchModel.addPropertyChangeListener(
                "total-match",
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        mTotalMatchLabel.setText(getOccurrenceLabelText());
                    }
                });

        // A mode change retitles the dialog and rebuilds the layout, adding or removing the
        // replace row and the replace button.
        mFieldSearchModel.addPropertyChangeListener("mode",
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        setFindAndReplaceLabelText();
                        initLayout();
                    }
                });

        // The equality check stops the field from being rewritten with identical text; setText
        // would fire document events, which TextFieldListener turns into another DOCUMENT_PROPERTY
        // event.
        mFieldSearchModel.addPropertyChangeListener(
                "searchText",
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        if (!mFindTextField.getText()
                                .equals(mFieldSearchModel.getSearchText())) {
                            mFindTextField.setText(
                                    mFieldSearchModel.getSearchText());
                        }
                    }
                });

        // Same guard for the replace field, keyed to the model's "replace" property.
        mFieldSearchModel.addPropertyChangeListener("replace",
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        if (!mReplaceTextField.getText().equals(
                                mFieldSearchModel.getReplaceText())) {
                            mReplaceTextField.setText(
                                    mFieldSearchModel.getReplaceText());
                        }
                    }
                });

        mFieldSearchModel.addPropertyChangeListener(
                "caseSensitive",
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        if (mCaseSensitiveCheckBox.isSelected() != mFieldSearchModel
                                .isCaseSensitive()) {
                            mCaseSensitiveCheckBox.setSelected(
                                    mFieldSearchModel.isCaseSensitive());
                        }
                    }
                });

        // Listens to focus changes across the whole application. A null new owner, such as focus
        // going to another application, is ignored.
        mFocusListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent pPropertyChangeEvent) {
                Component currentFocus = (Component) pPropertyChangeEvent
                        .getNewValue();
                if (currentFocus != null) {
                    // Acts only while the dialog is visible and a target component is set. For
                    // example, clicking a field in some other panel gives a focus owner outside
                    // both this panel and mComponent, so DONE_SEARCH fires.
                    if (isShowing() && mComponent != null) {
                        boolean hide = mRootPanel.isAncestorOf(currentFocus);
                        if (!hide) {
                            hide = mComponent.equals(currentFocus) ||
                                    mComponent.isAncestorOf(currentFocus);
                        }
                        if (!hide) {
                            doneSearch();
                        }
                    }
                }
            }
        };

        // Registered on the global focus manager, so it outlives the dialog unless dispose removes
        // it.
        mFocusManager.addPropertyChangeListener(PERMANENT_FOCUS_OWNER,
                mFocusListener);

        // When the dialog window gains focus, the find field takes the caret in FIND mode; any
        // other mode sends it to the replace field.
        mWindowFocusListener = new WindowAdapter() {
            public void windowGainedFocus(WindowEvent e) {
                if (mFieldSearchModel
                        .getMode() == FieldSearchModel.Mode.FIND) {
                    mFindTextField.requestFocusInWindow();
                } else {
                    mReplaceTextField.requestFocusInWindow();
                }
            }
        };

        addWindowFocusListener(mWindowFocusListener);
    }

    /**
     * Runs at startup and again on every mode change. The columns are: label, a growing field
     * column, the counter in 4, the button group in 6 and Done in 8. The rows are find (1),
     * replace (3) and options (5).
     */
    public void initLayout() {
        mRootPanel.setLayout(
                new FormLayout("p, p:g, 3dlu, p, 4dlu, p, 4dlu, p",
                        "p, 3dlu, p, 3dlu, p"));

        mRootPanel.add(mFindOrReplaceLabel, cc.xy(1, 1));
        // xyw(2, 1, 7) spans columns 2 through 8, so the find field lines up with the full width
        // of the bottom row.
        mRootPanel.add(mFindTextField, cc.xyw(2, 1, 7));

        if (mFieldSearchModel
                .getMode() == FieldSearchModel.Mode.REPLACE) {
            mRootPanel.add(mWithLabel, cc.xy(1, 3));
            mRootPanel.add(mReplaceTextField, cc.xyw(2, 3, 7));
        } else if (mFieldSearchModel
                .getMode() == FieldSearchModel.Mode.FIND) {
            // In FIND mode the replace row is taken out; row 3 stays in the layout but is empty.
            mRootPanel.remove(mWithLabel);
            mRootPanel.remove(mReplaceTextField);
        }

        // Re-adding a component that is already in the panel first detaches it, so repeated calls
        // do not duplicate children.
        mRootPanel.add(mCaseSensitiveCheckBox, cc.xyw(1, 5, 2));
        mRootPanel.add(mTotalMatchLabel, cc.xy(4, 5));

        mCompoundButton.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

        mCompoundButton.add(mPreviousButton);
        // Sizes the divider to the previous button's height so the separator matches the buttons
        // beside it.
        mSeparator1.setPreferredSize(new Dimension(
                mSeparator1.getPreferredSize().width,
                mPreviousButton.getPreferredSize().height));
        mCompoundButton.add(mSeparator1);

        if (mFieldSearchModel
                .getMode() == FieldSearchModel.Mode.REPLACE) {
            mCompoundButton.add(mReplaceButton);
            mSeparator2.setPreferredSize(new Dimension(
                    mSeparator2.getPreferredSize().width,
                    mPreviousButton.getPreferredSize().height));
            mCompoundButton.add(mSeparator2);
            // Focus goes to the field the user is expected to type into next for the current mode.
            mReplaceTextField.requestFocusInWindow();
        } else if (mFieldSearchModel
                .getMode() == FieldSearchModel.Mode.FIND) {
            mCompoundButton.remove(mReplaceButton);
            mCompoundButton.remove(mSeparator2);
            mFindTextField.requestFocusInWindow();
        }

        mCompoundButton.add(mNextButton);
        mRootPanel.add(mCompoundButton, cc.xy(6, 5));

        mRootPanel.add(mDoneButton, cc.xy(8, 5));

        // The content pane's default layout places the panel in its center slot, and pack then
        // resizes the dialog to the new layout, so it grows or shrinks when the mode changes.
        getContentPane().add(mRootPanel);
        pack();
        setResizable(false);
    }

    public void initState() {}

    @Override
    public JComponent getRootComponent() {
        return getRootPane();
    }

    /**
     * Besides the window, detaches the global focus listener (which would otherwise keep a
     * reference to this dialog), the window focus listener and every subscriber to this dialog's
     * events.
     */
    @Override
    public void dispose() {
        super.dispose();
        mFocusManager.removePropertyChangeListener(PERMANENT_FOCUS_OWNER,
                mFocusListener);
        removeWindowFocusListener(mWindowFocusListener);
        removeAllListeners();
    }

    public FieldSearchModel getModel() {
        return mFieldSearchModel;
    }

    /**
     * getPropertyChangeListeners also returns named subscriptions wrapped as proxies, and removing
     * a proxy removes the named subscription, so both kinds are cleared.
     */
    public void removeAllListeners() {
        for (PropertyChangeListener propertyChangeListener : mPropertyChangeSupport
                .getPropertyChangeListeners()) {
            mPropertyChangeSupport
                    .removePropertyChangeListener(propertyChangeListener);
        }
    }

    /* Enable / disable buttons */
    public void enableButtons(boolean pEnabled) {
        // Done is left out and stays enabled, so the search can always be ended.
        mNextButton.setEnabled(pEnabled);
        mReplaceButton.setEnabled(pEnabled);
        mPreviousButton.setEnabled(pEnabled);
    }

    /**
     * The Observable methods below delegate directly to mPropertyChangeSupport.
     */
    @Override
    public void addPropertyChangeListener(PropertyChangeListener pListener) {
        mPropertyChangeSupport.addPropertyChangeListener(pListener);
    }

    @Override
    public void addPropertyChangeListener(String pPropertyName,
            PropertyChangeListener pListener) {
        mPropertyChangeSupport
                .addPropertyChangeListener(pPropertyName, pListener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener pListener) {
        mPropertyChangeSupport.removePropertyChangeListener(pListener);
    }

    @Override
    public void removePropertyChangeListener(String pPropertyName,
            PropertyChangeListener pListener) {
        mPropertyChangeSupport
                .removePropertyChangeListener(pPropertyName, pListener);
    }

    @Override
    public PropertyChangeListener[] getPropertyChangeListeners() {
        return mPropertyChangeSupport.getPropertyChangeListeners();
    }

    @Override
    public PropertyChangeListener[] getPropertyChangeListeners(
            String pPropertyName) {
        return mPropertyChangeSupport
                .getPropertyChangeListeners(pPropertyName);
    }

    /**
     * Watches only the find field. Every insert, removal or attribute change fires
     * DOCUMENT_PROPERTY with the full current text; the old value is null, so each edit is
     * delivered even when the text matches an earlier one.
     */
    private class TextFieldListener implements DocumentListener {
        @Override
        public void changedUpdate(DocumentEvent e) {
            mPropertyChangeSupport.firePropertyChange(DOCUMENT_PROPERTY, null,
                    mFindTextField.getText());
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            mPropertyChangeSupport.firePropertyChange(DOCUMENT_PROPERTY, null,
                    mFindTextField.getText());
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            mPropertyChangeSupport.firePropertyChange(DOCUMENT_PROPERTY, null,
                    mFindTextField.getText());
        }

    }

    /**
     * Shared by both text fields and the checkbox. Escape fires DONE_SEARCH, and the remaining
     * checks still run for that key.
     */
    private class TextFieldKeyListener extends KeyAdapter {
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                doneSearch();
            }

            boolean controlORCmdDown;

            if (Platform.Mac.equals(Platform.get())) {
                controlORCmdDown = e.isMetaDown();

                // On Mac the modifiers must equal the menu-shortcut mask exactly, so Cmd+G gives
                // NEXT. Cmd+Shift+G fails that test because Shift is added, and falls through to
                // PREVIOUS.
                if (e.getKeyCode() == KeyEvent.VK_G &&
                        e.getModifiers() == getToolkit()
                                .getMenuShortcutKeyMask() &&
                        controlORCmdDown) {
                    mPropertyChangeSupport.firePropertyChange(NEXT_PROPERTY,
                            false, true);
                } else if (e.getKeyCode() == KeyEvent.VK_G &&
                        e.isShiftDown() &&
                        controlORCmdDown) {
                    mPropertyChangeSupport.firePropertyChange(
                            PREVIOUS_PROPERTY, false, true);
                }
            } else {
                controlORCmdDown = e.isControlDown();

                // Elsewhere, F3 with no modifiers gives NEXT and Shift+F3 alone gives PREVIOUS; F3
                // with any other combination does nothing.
                if (e.getKeyCode() == KeyEvent.VK_F3 &&
                        e.getModifiersEx() == 0) {
                    mPropertyChangeSupport.firePropertyChange(NEXT_PROPERTY,
                            false, true);
                } else if (e.getKeyCode() == KeyEvent.VK_F3 &&
                        e.getModifiersEx() == InputEvent.SHIFT_DOWN_MASK) {
                    mPropertyChangeSupport.firePropertyChange(
                            PREVIOUS_PROPERTY, false, true);
                }
            }

            // Ctrl or Cmd+F without Alt asks for FIND mode; with Alt it asks for REPLACE mode, but
            // only when the studio's "replace" action exists and is enabled. The old value is
            // null, so the request is sent even if that mode is already active.
            if (e.getKeyCode() == KeyEvent.VK_F && controlORCmdDown &&
                    !e.isAltDown()) {
                mPropertyChangeSupport.firePropertyChange(MODE_PROPERTY, null,
                        FieldSearchModel.Mode.FIND);
            } else if (e.getKeyCode() == KeyEvent.VK_F && controlORCmdDown &&
                    e.isAltDown()) {
                Action replaceAction = (Action) mContentStudio
                        .getDelegatingActions().get("replace");

                if (replaceAction != null) {
                    if (replaceAction.isEnabled()) {
                        mPropertyChangeSupport.firePropertyChange(MODE_PROPERTY,
                                null, FieldSearchModel.Mode.REPLACE);
                    }
                }
            }
        }
    }

    /**
     * The false-to-true values always differ, so every click or Enter is delivered.
     */
    private class FindNextListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent event) {
            mPropertyChangeSupport.firePropertyChange(NEXT_PROPERTY, false,
                    true);
        }
    }

    private class FindPreviousListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent event) {
            mPropertyChangeSupport.firePropertyChange(PREVIOUS_PROPERTY, false,
                    true);
        }
    }

    /**
     * Sends the model's current value as old and the checkbox state as new; if they already agree,
     * PropertyChangeSupport fires nothing.
     */
    private class CaseSensitiveListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent event) {
            mPropertyChangeSupport.firePropertyChange(CASE_SENSITIVE_PROPERTY,
                    mFieldSearchModel.isCaseSensitive(), mCaseSensitiveCheckBox
                            .isSelected());
        }
    }

    /**
     * Carries the replacement text as typed.
     */
    private class ReplaceListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            mPropertyChangeSupport.firePropertyChange(REPLACE_PROPERTY, null,
                    mReplaceTextField.getText());
        }
    }

    /**
     * Both values are null, so the event is never suppressed as a non-change and fires on every
     * call.
     */
    private void doneSearch() {
        mPropertyChangeSupport.firePropertyChange(DONE_SEARCH, null, null);
    }

    /**
     * Sets the component whose focus keeps the dialog open; pass null to stop focus changes from
     * ending the search.
     */
    public void setTextComponent(JComponent pComponent) {
        mComponent = pComponent;
    }

}
