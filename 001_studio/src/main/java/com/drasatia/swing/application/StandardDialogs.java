package com.drasatia.swing.application;

import java.awt.Component;

import javax.swing.JOptionPane;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Option pane dialogs whose texts come from the application's resources. For a resource key
 * <code>k</code>: <code>k.title</code> and <code>k.message</code>, filled with the title and message
 * arguments as {@link ResourceMap#getString(String, Object...)} does (a message starting with
 * <code>&lt;html&gt;</code> is shown as HTML), and <code>k.options</code>, the labels of the buttons
 * separated by "|" (by default OK and Cancel).
 */
public final class StandardDialogs {

    private StandardDialogs() {
    }

    /**
     * Asks a question.
     *
     * @return the index of the button chosen in <code>k.options</code> (with the default buttons
     *         {@link JOptionPane#OK_OPTION} or {@link JOptionPane#CANCEL_OPTION}), or
     *         {@link JOptionPane#CLOSED_OPTION}.
     */
    public static int ask(String pKey, Component pParent, Object[] pTitleArgs, Object[] pMessageArgs) {
        return show(pKey, pParent, null, pTitleArgs, pMessageArgs, JOptionPane.QUESTION_MESSAGE);
    }

    /**
     * Shows the input component below the message.
     *
     * @return as {@link #ask(String, Component, Object[], Object[])}.
     */
    public static int askForInput(String pKey, Component pParent, Component pInput,
            Object[] pTitleArgs, Object[] pMessageArgs) {
        return show(pKey, pParent, pInput, pTitleArgs, pMessageArgs, JOptionPane.PLAIN_MESSAGE);
    }

    private static int show(String pKey, Component pParent, Component pInput, Object[] pTitleArgs,
            Object[] pMessageArgs, int pMessageType) {
        final ResourceMap resourceMap = Application.getInstance().getContext().getResourceMap();
        final String title = resourceMap.getString(pKey + ".title", args(pTitleArgs));
        final String message = resourceMap.getString(pKey + ".message", args(pMessageArgs));
        // A missing options key gives null, and with it the default OK and Cancel buttons.
        final String options = resourceMap.getString(pKey + ".options");
        // The bar is escaped because split takes a regular expression; "Yes|No" gives the labels
        // "Yes" and "No".
        final Object[] labels = options == null ? null : options.split("\\|");

        final Object content;
        if (pInput == null) {
            content = message;
        } else {
            // JOptionPane shows the elements of an array one below the other, so the input sits
            // under the message.
            content = message == null ? pInput : new Object[] { message, pInput };
        }
        // With labels the result is an index into them and the first label is preselected; without
        // them the option pane's own OK/Cancel values come back.
        return JOptionPane.showOptionDialog(pParent, content, title,
                labels == null ? JOptionPane.OK_CANCEL_OPTION : JOptionPane.DEFAULT_OPTION, pMessageType,
                null, labels, labels == null ? null : labels[0]);
    }

    private static Object[] args(Object[] pArgs) {
        // Null arguments become an empty array so the strings are looked up with no values to fill
        // in.
        return pArgs == null ? new Object[0] : pArgs;
    }
}
