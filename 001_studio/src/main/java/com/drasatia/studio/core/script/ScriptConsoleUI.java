/*
 * Builds an interactive script console: a single-line input field under a scrolling, read-only
 * output area. Pressing Enter clears the field, stores non-blank input in a history list and
 * evaluates the input through the ScriptEngine. The input, then the result or the error message,
 * is echoed into the output area through three PrintWriters that differ only in highlight colour.
 * Up and Down walk the history. A scroll-bar listener keeps the view following new output only
 * while the user is already at the bottom with nothing selected.
 */
package com.drasatia.studio.core.script;

import com.drasatia.studio.core.StudioTask;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.mozilla.javascript.Context;

public final class ScriptConsoleUI implements UIInitSequence, Disposable
{
    private final ScriptEngine mScriptEngine;
    private JTextField mInputTextField;
    private JTextArea mOutputTextArea;
    private DefaultCaret mCaret;
    private JScrollPane mScrollPane;
    private JPanel mRootPanel;
    private final List<String> mHistory;
    /**
     * Position within mHistory for Up and Down browsing. It is -1 before anything runs and is
     * reset to mHistory.size(), one past the last entry, after each execution.
     */
    private int mCurrentIndex = -1;
    private PrintWriter mWriter;
    private PrintWriter mErrorWriter;
    private PrintWriter mPromptWriter;
    private final Logger mLogger = Logger.getLogger(getClass().getName());

    public ScriptConsoleUI(final ScriptEngine pScriptEngine)
    {
        mScriptEngine = pScriptEngine;
        mHistory = new ArrayList<String>();

        SwingHelper.initialize(this);
    }

	public void initModels()
    {
    }

	public void initCommands()
    {
    }

	public void initComponents()
    {
        mInputTextField = new JTextField();

        mOutputTextArea = new JTextArea(5, 50);
        mOutputTextArea.setEditable(false);
        mOutputTextArea.setLineWrap(true);
        mOutputTextArea.setFont(Font.decode("Monospaced"));
        mCaret = (DefaultCaret) mOutputTextArea.getCaret();
        mScrollPane = SwingHelper.scroll(mOutputTextArea);

        mRootPanel = new JPanel();
    }

	public void initListeners()
    {
        mInputTextField.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent pEvent)
            {
                final String script = mInputTextField.getText();
                if(script != null)
                {
                    mInputTextField.setText("");
                    executeScript(script);
                }
            }
        });

        mInputTextField.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(final KeyEvent pKeyEvent)
            {
                switch(pKeyEvent.getKeyCode())
                {
                    case KeyEvent.VK_UP:
                        // Trace with history "a", "b" and index 2: Up shows "b" (index 1), Up
                        // shows "a" (index 0), and a further Up does nothing because the index is
                        // not above 0.
                        if(mCurrentIndex > 0)
                        {
                            final String previousScript = mHistory.get(--mCurrentIndex);
                            mInputTextField.setText(previousScript);
                        }
                        break;
                    case KeyEvent.VK_DOWN:
                        // Down moves forward while a later entry exists. From index 1 of two
                        // entries it clears the field instead and leaves the index unchanged.
                        if(mCurrentIndex < (mHistory.size() - 1))
                        {
                            final String nextScript = mHistory.get(++mCurrentIndex);
                            mInputTextField.setText(nextScript);
                        }
                        else
                        {
                            mInputTextField.setText("");
                        }
                        break;
                }
            }
        });

        mWriter = new PrintWriter(new TextAreaWriter(mOutputTextArea));
        // The red and green highlights use alpha 64 and 32 out of 255, so the echoed prompt and
        // the errors stay translucent over the text.
        mErrorWriter = new PrintWriter(new TextAreaWriter(mOutputTextArea, new Color(Color.RED.getRed(), Color.RED.getGreen(), Color.RED.getBlue(), 64)));
        mPromptWriter = new PrintWriter(new TextAreaWriter(mOutputTextArea, new Color(Color.GREEN.getRed(), Color.GREEN.getGreen(), Color.GREEN.getBlue(), 32)));

        // The engine is given the plain writer, so whatever it writes there appears in the output
        // area without a highlight.
        mScriptEngine.setWriter(mWriter);

        mScrollPane.getVerticalScrollBar().getModel().addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(final ChangeEvent pEvent)
            {
                // At the bottom means the scroll value plus the visible extent equals the maximum.
                // An active selection also counts as not at the bottom, so new output does not
                // move a selection the user is working with.
                final boolean stickToBottom = mScrollPane.getVerticalScrollBar().getValue() + mScrollPane.getVerticalScrollBar().getVisibleAmount() == mScrollPane.getVerticalScrollBar().getMaximum() && mOutputTextArea.getSelectionStart() == mOutputTextArea.getSelectionEnd();
                if(stickToBottom)
                {
                    mCaret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
                    // ALWAYS_UPDATE makes the caret follow appended text, and the oversized dot
                    // puts the caret at the end so the view keeps scrolling down.
                    mCaret.setDot(Integer.MAX_VALUE);
                }
                else
                {
                    // NEVER_UPDATE keeps the caret, and so the visible region, in place while
                    // output is appended.
                    mCaret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
                }
            }
        });
    }

	public void initLayout()
    {
        mRootPanel.setLayout(new BorderLayout());
        mRootPanel.add(mInputTextField, BorderLayout.SOUTH);
        mRootPanel.add(mScrollPane, BorderLayout.CENTER);
	}

    @Override
	public void initState()
    {}

    public JComponent getRootComponent()
    {
        return mRootPanel;
    }

    private void executeScript(final String pScript)
    {
        // Blank input is not stored, but it still resets the index and is echoed and evaluated.
        if(!StringUtils.isBlank(pScript))
        {
            mHistory.add(pScript);
        }

        mCurrentIndex = mHistory.size();

        SwingHelper.runOnEDTAndWait(new Runnable()
        {
            @Override
            public void run()
            {
                // The caret and the scroll bar are both moved to the end first, so the listener
                // above sees the view at the bottom and keeps following the output of this run.
                mCaret.setDot(Integer.MAX_VALUE);
                mScrollPane.getVerticalScrollBar().setValue(mScrollPane.getVerticalScrollBar().getMaximum());
                mPromptWriter.append("> ").println(pScript);
                try
                {
                    final Object result = mScriptEngine.eval(pScript, "console");
                    // Results that are null or Rhino's undefined value print nothing. An
                    // expression such as 1 + 2 prints its value through mWriter.
                    if(result != null && !Context.getUndefinedValue().equals(result))
                    {
                        mWriter.println(result);
                    }
                }
                catch(final ScriptException e)
                {
                    // Failures are reported through the red writer, and the console stays usable.
                    mErrorWriter.println(e.getLocalizedMessage());
                }
            }
        });
    }

    @Override
    public void dispose()
    {}

    private class ScriptFileTask extends StudioTask<Void, String>
    {
        private final String mScriptFile;

        protected ScriptFileTask(final String pScriptFile)
        {
            super("com.drasatia.studio.core.script.ScriptConsoleUI.ScriptFileTask", false);
            Validate.notNull(pScriptFile, "ScriptFile may not be null");
            mScriptFile = pScriptFile;
        }

        @Override
        protected Void doInBackground() throws Exception
        {
            final InputStream inputStream = getClass().getResourceAsStream(mScriptFile);
            try
            {
                mScriptEngine.eval(new InputStreamReader(inputStream, "UTF-8"), mScriptFile);
            }
            finally
            {
                IOUtils.closeQuietly(inputStream);
            }
            return null;
        }
    }

    /**
     * A Writer that appends every chunk straight to the text area and, when given a colour,
     * highlights that chunk. Nothing is buffered, so flush and close have nothing to do.
     */
    private static class TextAreaWriter extends Writer
    {
        private final JTextArea mTextArea;
        private final Highlighter.HighlightPainter mHighlighterPainter;

        public TextAreaWriter(final JTextArea pTextArea)
        {
            this(pTextArea, null);
        }

        public TextAreaWriter(final JTextArea pTextArea, final Color pColor)
        {
            mTextArea = pTextArea;

            mHighlighterPainter = pColor == null ? null : new DefaultHighlighter.DefaultHighlightPainter(pColor);
        }

        @Override
        public void write(final char[] pData, final int pOffset, final int pLength)
        {
            final int start = mTextArea.getDocument().getLength();
            mTextArea.append(String.valueOf(pData, pOffset, pLength));
            mTextArea.append("\u200B"); // Zero-width space after each written chunk

            if(mHighlighterPainter != null)
            {
                try
                {
                    // The highlight ends one before the document length, which leaves out the
                    // zero-width space. With length 10 and chunk "abc", the text occupies offsets
                    // 10 to 12, the space sits at 13, and the highlight spans 10 to 13 exclusive.
                    mTextArea.getHighlighter().addHighlight(start, mTextArea.getDocument().getLength() - 1, mHighlighterPainter);
                }
                catch(final BadLocationException ignore)
                {
                    // A bad offset surfaces as an unchecked exception, because write here declares
                    // no checked exceptions.
                    throw new RuntimeException(ignore);
                }
            }
        }

        @Override
        public void flush()
        {}

        @Override
        public void close()
        {}
    }
}
