/*
 * Hosts a ScriptConsoleUI as the content of a dialog owned by a given window, and closes the
 * dialog when Escape is pressed anywhere in it. Setup goes through SwingHelper.initialize and the
 * init callbacks, and disposing the dialog also disposes the console UI.
 */
package com.drasatia.studio.core.script;

import com.drasatia.studio.core.StudioAction;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

public final class ScriptConsoleDialog extends JDialog implements UIInitSequence, Disposable
{
    private final ScriptEngine mScriptEngine;
    private ScriptConsoleUI mScriptConsoleUI;

    private Action mCloseAction;

    public ScriptConsoleDialog(final Window pOwner, final ScriptEngine pScriptEngine)
    {
        super(pOwner);

        mScriptEngine = pScriptEngine;

        // The init callbacks depend on running in order: initListeners and initLayout use
        // mCloseAction and mScriptConsoleUI, which initCommands and initComponents create.
        SwingHelper.initialize(this);
    }

	public void initModels()
    {
    }

	public void initCommands()
    {
        mCloseAction = new CloseAction();
    }

	public void initComponents ()
    {
	    setName(getClass().getName());
	    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        mScriptConsoleUI = new ScriptConsoleUI(mScriptEngine);
    }

	public void initListeners ()
    {
        // WHEN_IN_FOCUSED_WINDOW lets Escape fire CloseAction even while focus sits in the
        // console's input field.
        SwingHelper.bindAction(mCloseAction, mScriptConsoleUI.getRootComponent(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

	public void initLayout ()
    {
        setContentPane(mScriptConsoleUI.getRootComponent());
	}

    @Override
	public void initState ()
    {}

    public JComponent getRootComponent()
    {
        return getRootPane();
    }

    @Override
    public void dispose()
    {
        // The console UI is released before the dialog's own window resources.
        mScriptConsoleUI.dispose();

        super.dispose();
    }

	private class CloseAction extends StudioAction
    {
        protected CloseAction()
        {
            super("com.drasatia.studio.core.script.ScriptConsoleDialog.CloseAction");
        }

        @Override
        public void actionPerformed(final ActionEvent pEvent)
        {
            ScriptConsoleDialog.this.setVisible(false);
            // Hides the dialog first, then disposes it, which in turn disposes the console UI.
            ScriptConsoleDialog.this.dispose();
        }
    }
}
