/*
 * Builds a non-modal dialog around a read-only text area and adds a handler to the root logger.
 * The handler formats each loggable record with SimpleFormatter and appends it to the area.
 * Records may be published on any thread, so append hands the text to the event dispatch thread,
 * which trims the start to keep at most MAX_LENGTH characters. The dialog is created but not
 * shown; getDialog gives it to callers.
 */
package com.drasatia.swing.util;

import java.awt.Dimension;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A window showing the log records of the application as they are published (the latest
 * {@value #MAX_LENGTH} characters). The window is named after this class for its resources
 * (<code>&lt;class name&gt;.title</code>) and its session state.
 */
public class DebugConsoleUI {

    private static final int MAX_LENGTH = 200000;

    private final JDialog mDialog;

    private final JTextArea mTextArea = new JTextArea();

    public DebugConsoleUI(JFrame pOwner) {
        mDialog = new JDialog(pOwner, "Console", false);
        mDialog.setName(DebugConsoleUI.class.getName());
        mTextArea.setEditable(false);
        final JScrollPane scrollPane = new JScrollPane(mTextArea);
        scrollPane.setPreferredSize(new Dimension(700, 400));
        mDialog.setContentPane(scrollPane);

        final Handler handler = new Handler() {
            @Override
            public void publish(LogRecord pRecord) {
                // isLoggable applies the handler's level and filter; by default a Handler's level
                // lets every record through.
                if (isLoggable(pRecord)) {
                    append(getFormatter().format(pRecord));
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        handler.setFormatter(new SimpleFormatter());
        // On the root logger, the handler receives records from every logger that passes them up
        // to its parents.
        Logger.getLogger("").addHandler(handler);
    }

    public JDialog getDialog() {
        return mDialog;
    }

    private void append(final String pText) {
        // Swing text must be changed on the event dispatch thread; queued runs keep appends in the
        // order of the calls.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                mTextArea.append(pText);
                // At 200,050 characters the first 50 are removed, which may cut the oldest record
                // in the middle.
                final int excess = mTextArea.getDocument().getLength() - MAX_LENGTH;
                if (excess > 0) {
                    mTextArea.replaceRange("", 0, excess);
                }
            }
        });
    }
}
