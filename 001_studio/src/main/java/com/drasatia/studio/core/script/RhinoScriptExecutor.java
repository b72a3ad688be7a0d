/*
 * Runs script text through a ScriptEngine against a scope and script name fixed at construction,
 * on the event dispatch thread via SwingHelper. executeScript hands the work off and ignores the
 * value. executeScriptWithResult waits and returns the value. In both, a ScriptException is logged
 * as a warning and not passed to the caller.
 */
package com.drasatia.studio.core.script;

import com.drasatia.studio.browser.ScriptExecutor;
import com.drasatia.swing.SwingHelper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.Validate;
import org.mozilla.javascript.Scriptable;

public class RhinoScriptExecutor implements ScriptExecutor
{
    private Logger mLogger = Logger.getLogger(getClass().getName());
    private ScriptEngine mEngine;
    private String mScriptName;
    private Scriptable mScope;
    
    public RhinoScriptExecutor(ScriptEngine pEngine, String pScriptName, Scriptable pScope)
    {
        mEngine = pEngine;
        mScriptName = pScriptName;
        mScope = pScope;
    }
    
    @Override
    public void executeScript(final String pScript)
    {
        Validate.notNull(pScript, "Script should be null");
        
        SwingHelper.runOnEDT (new Runnable ()
        {
            public void run()
            {
                try
                {
                    mEngine.eval(mScope, pScript, mScriptName);
                }
                catch (ScriptException ex)
                {
                    mLogger.log (Level.WARNING, "Error while executing script", ex);
                }                
            }
        });
    }
    
    @Override
    public Object executeScriptWithResult(final String pScript)
    {
        Validate.notNull(pScript, "Script should be null");
        
        // Carries the value out of the Runnable. It stays null when eval throws, so callers see
        // null both for a failed script and for a script whose value is null.
        final AtomicReference<Object> atomicReference = new AtomicReference<Object>();
        
        SwingHelper.runOnEDTAndWait (new Runnable ()
        {
            public void run()
            {
                try
                {
                    final Object result = mEngine.eval(mScope, pScript, mScriptName);
                    atomicReference.set(result);
                }
                catch (ScriptException ex)
                {
                    mLogger.log (Level.WARNING, "Error while executing script", ex);
                }                
            }
        });
        
        // Read after runOnEDTAndWait returns, so it holds the result only because that call waits
        // for the Runnable to finish.
        return atomicReference.get();
    }
}
