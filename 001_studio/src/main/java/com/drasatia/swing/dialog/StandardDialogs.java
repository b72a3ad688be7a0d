package com.drasatia.swing.dialog;

import com.drasatia.common.util.Pair;
import com.drasatia.swing.ConfigurationUtil;
import com.drasatia.swing.DocumentAdapter;
import com.drasatia.swing.TextWithMnemonic;
import com.jgoodies.forms.builder.ButtonBarBuilder2;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.Application;

/**
 * Modal dialogs whose texts come from a {@link StandardDialogConfiguration}. For its resource key
 * <code>k</code> the resources are:
 * <ul>
 * <li><code>k.title</code>: the title, filled with the title arguments;</li>
 * <li><code>k.message</code>: the message, filled with the message arguments; plain text (new lines
 * kept) or HTML when it starts with <code>&lt;html&gt;</code>;</li>
 * <li><code>k.details</code> (optional): details shown in a scrolled text area below the message,
 * filled with the detail arguments; by default the detail arguments, one a line;</li>
 * <li><code>k.accept</code>, <code>k.deny</code>, <code>k.cancel</code> (optional): the labels of the
 * buttons answering {@link Result#ACCEPT}, {@link Result#DENY} and {@link Result#CANCEL}, "&amp;"
 * marking the mnemonic; by default the option pane's OK/Yes, No and Cancel;</li>
 * <li><code>k.icon</code> (optional): the icon, by default the option pane's icon of the kind of
 * dialog.</li>
 * </ul>
 * Arguments are filled in as {@link org.jdesktop.application.ResourceMap#getString(String, Object...)}
 * does (<code>%s</code>, <code>%1$s</code>, ...). Closing a dialog answers {@link Result#CANCEL}.
 */
public final class StandardDialogs {

    public enum Result {
        ACCEPT, DENY, CANCEL
    }

    public enum Type {
        YES_NO_CANCEL, YES_NO, MESSAGE
    }

    private static final String COLUMNS = "7dlu, center:pref, 7dlu, fill:pref:grow, 7dlu";

    private static final String ROWS = "7dlu, top:pref:grow, 7dlu, pref, 7dlu";

    /**
     * The layout of a standard dialog: the icon in cell (2, 2), the content in cell (4, 2) and the
     * button bar in cells (2, 4) to (4, 4).
     */
    public static final FormLayout LAYOUT = new FormLayout(COLUMNS, ROWS);

    private static final int MESSAGE_WIDTH = 320;

    private StandardDialogs() {
    }

    /**
     * @param pValue the initial value of an input, also the argument of the title and of the
     *            message when no arguments are given for them; may be null.
     * @return the configuration of a dialog with texts from the application's resources.
     */
    public static StandardDialogConfiguration getStandardDialogConfiguration(String pKey,
            String[] pTitleArgs, String[] pMessageArgs, String pValue) {
        // A null value gives no arguments rather than one null argument.
        final String[] valueArgs = pValue == null ? new String[0] : new String[] { pValue };
        // Title and message default to the value as their only argument. The detail arguments are
        // always empty, so details come only from a details resource.
        return new StandardDialogConfiguration(Application.getInstance().getContext().getResourceMap(),
                pKey, pTitleArgs == null ? valueArgs : pTitleArgs,
                pMessageArgs == null ? valueArgs : pMessageArgs, new String[0], pValue);
    }

    public static Result showErrorMessageDialog(Component pParent, StandardDialogConfiguration pConfig) {
        return show(pParent, pConfig, "OptionPane.errorIcon", null, Result.ACCEPT);
    }

    public static Result showMessageDialog(Component pParent, StandardDialogConfiguration pConfig) {
        return show(pParent, pConfig, "OptionPane.informationIcon", null, Result.ACCEPT);
    }

    /**
     * @return {@link Result#ACCEPT} for OK, else {@link Result#CANCEL}.
     */
    public static Result showConfirmMessageDialog(Component pParent, StandardDialogConfiguration pConfig) {
        return show(pParent, pConfig, "OptionPane.warningIcon", null, Result.ACCEPT, Result.CANCEL);
    }

    /**
     * @return {@link Result#ACCEPT} for Yes (OK for {@link Type#MESSAGE}), {@link Result#DENY} for No,
     *         else {@link Result#CANCEL}.
     */
    public static Result showOptionDialog(Component pParent, StandardDialogConfiguration pConfig,
            Type pType) {
        switch (pType) {
            case YES_NO_CANCEL:
                return show(pParent, pConfig, "OptionPane.questionIcon", null, Result.ACCEPT,
                        Result.DENY, Result.CANCEL);
            case YES_NO:
                return show(pParent, pConfig, "OptionPane.questionIcon", null, Result.ACCEPT, Result.DENY);
            default:
                return show(pParent, pConfig, "OptionPane.informationIcon", null, Result.ACCEPT);
        }
    }

    /**
     * Asks for a text, starting from the configuration's initial value; OK is enabled only while its
     * validator, if any, accepts the text.
     *
     * @return the answer and the text entered.
     */
    public static Pair<Result, String> showInputDialog(Component pParent,
            StandardDialogConfiguration pConfig) {
        // A null initial value shows as empty, and selecting all lets the first key typed replace
        // the initial text.
        final JTextField input = new JTextField(StringUtils.defaultString(pConfig.getInitialValue()), 25);
        input.selectAll();
        final Result result = show(pParent, pConfig, "OptionPane.questionIcon", input, Result.ACCEPT,
                Result.CANCEL);
        // The text is returned whatever the answer, CANCEL included.
        return Pair.of(result, input.getText());
    }

    private static Result show(Component pParent, StandardDialogConfiguration pConfig,
            String pIconKey, final JTextField pInput, Result... pAnswers) {
        // A parent that is not a window gives its window ancestor, which is null when the parent
        // is in no window; the dialog then has no owner.
        final Window owner = pParent == null || pParent instanceof Window ? (Window) pParent
                : SwingUtilities.getWindowAncestor(pParent);
        final JDialog dialog = new JDialog(owner, pConfig.getTitle(), Dialog.ModalityType.APPLICATION_MODAL);
        // Stays CANCEL unless a button sets it, so closing and Escape answer CANCEL. It is an
        // array so that the button actions can set it.
        final Result[] result = { Result.CANCEL };

        final JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        final String message = pConfig.getMessage();
        if (message != null) {
            // Every message becomes HTML in a label, so plain text wraps at MESSAGE_WIDTH.
            add(content, new JLabel(toHTML(message)));
        }
        final String details = pConfig.getDetails();
        // An empty details text is not shown.
        if (!StringUtils.isEmpty(details)) {
            final JTextArea area = new JTextArea(details, 5, 40);
            area.setEditable(false);
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            content.add(Box.createVerticalStrut(7));
            add(content, new JScrollPane(area));
        }

        // Offering DENY is what labels the accept button Yes instead of OK.
        final boolean yesNo = Arrays.asList(pAnswers).contains(Result.DENY);
        final JButton[] buttons = new JButton[pAnswers.length];
        for (int i = 0; i < pAnswers.length; i++) {
            final Result answer = pAnswers[i];
            final Action action = new AbstractAction() {
                public void actionPerformed(ActionEvent pEvent) {
                    result[0] = answer;
                    dialog.dispose();
                }
            };
            // For example, ACCEPT reads the resource k.accept.
            String text = pConfig.getText(answer.name().toLowerCase());
            if (text == null) {
                text = UIManager.getString(answer == Result.DENY ? "OptionPane.noButtonText"
                        : answer == Result.CANCEL ? "OptionPane.cancelButtonText"
                        : yesNo ? "OptionPane.yesButtonText" : "OptionPane.okButtonText");
            }
            ConfigurationUtil.configureAction(action, new TextWithMnemonic(StringUtils.defaultString(text)));
            buttons[i] = new JButton(action);
        }
        final ButtonBarBuilder2 buttonBar = new ButtonBarBuilder2();
        buttonBar.addGlue();
        buttonBar.addButton(buttons);
        // Enter presses the first answer's button, which is ACCEPT in every call here.
        dialog.getRootPane().setDefaultButton(buttons[0]);

        if (pInput != null) {
            content.add(Box.createVerticalStrut(7));
            add(content, pInput);
            final DialogValidator validator = pConfig.getValidator();
            if (validator != null) {
                // A space, not an empty text, keeps the label one line tall, so the packed dialog
                // already has room for messages.
                final JLabel validationLabel = new JLabel(" ");
                validationLabel.setForeground(Color.RED);
                add(content, validationLabel);
                final DocumentAdapter validation = new DocumentAdapter() {
                    protected void editHappened(DocumentEvent pEvent) {
                        final Pair<Boolean, String> valid = validator.isValid(pInput.getText());
                        // A null validity counts as invalid.
                        buttons[0].setEnabled(Boolean.TRUE.equals(valid.getKey()));
                        validationLabel.setText(StringUtils.defaultIfEmpty(valid.getValue(), " "));
                    }
                };
                pInput.getDocument().addDocumentListener(validation);
                // Runs the check once for the initial text, so OK starts enabled or disabled as
                // that text requires. The listener ignores its event, so null serves.
                validation.insertUpdate(null);
            }
        }

        // Each dialog gets its own layout, because a FormLayout keeps the constraints of its
        // container's components.
        final JPanel panel = new JPanel(new FormLayout(COLUMNS, ROWS));
        final CellConstraints cc = new CellConstraints();
        // The k.icon resource takes precedence over the look and feel's icon for the kind of
        // dialog.
        Icon icon = pConfig.getResourceMap().getIcon(pConfig.getResourceKey() + ".icon");
        panel.add(new JLabel(icon == null ? UIManager.getIcon(pIconKey) : icon), cc.xy(2, 2));
        panel.add(content, cc.xy(4, 2));
        panel.add(buttonBar.getPanel(), cc.xyw(2, 4, 3));

        // Escape disposes the dialog without setting a result, so it answers CANCEL.
        panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        panel.getActionMap().put("cancel", new AbstractAction() {
            public void actionPerformed(ActionEvent pEvent) {
                dialog.dispose();
            }
        });

        dialog.setContentPane(panel);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setResizable(false);
        dialog.pack();
        dialog.setLocationRelativeTo(pParent);
        if (pInput != null) {
            // Focus goes to the input so that typing replaces the selected initial value.
            pInput.requestFocusInWindow();
        }
        // The dialog is application-modal, so this call blocks until the dialog is disposed; only
        // then is the result read.
        dialog.setVisible(true);
        return result[0];
    }

    private static void add(JPanel pPanel, JComponent pComponent) {
        pComponent.setAlignmentX(Component.LEFT_ALIGNMENT);
        pPanel.add(pComponent);
    }

    private static String toHTML(String pMessage) {
        // Text starting with "<html>", in any case, passes as given. Other text is escaped and its
        // new lines become breaks: "a<b", a new line and "c" give "a&lt;b<br>c".
        if (pMessage.regionMatches(true, 0, "<html>", 0, 6)) {
            return pMessage;
        }
        // The fixed width makes the label wrap long text at 320 pixels.
        return "<html><div style='width: " + MESSAGE_WIDTH + "px'>"
                + StringEscapeUtils.escapeHtml(pMessage).replace("\n", "<br>") + "</div></html>";
    }
}
