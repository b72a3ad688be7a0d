/*
 * Runs JavaScript through Rhino with a global scope and a separate scope for each plug-in. Each
 * plug-in scope uses the global scope as its prototype, so it can read the global bindings while
 * its own definitions stay in it. Every eval goes through evaluate, which enters a Context and
 * records the scope in use. That scope is exposed as the current scope and restored when the eval
 * ends.
 */
package com.drasatia.studio.core.script.rhino;

import com.drasatia.studio.core.script.JavaScriptPlugin;
import com.drasatia.studio.core.script.ScriptEngine;
import com.drasatia.studio.core.script.ScriptException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

/**
 * The script engine on Rhino. The bundled scripts and the global bindings live in one global
 * scope; each plug-in runs in a scope of its own that sees the global one. The global function
 * {@code print} writes a line to the engine's writer (the script console), else to the log.
 */
public class RhinoScriptEngine implements ScriptEngine {

    private final Logger mLogger = Logger.getLogger(getClass().getName());

    /**
     * Built once in the constructor with the standard objects and print; plug-in scopes chain to
     * it.
     */
    private final ScriptableObject mGlobalScope;

    /**
     * Created lazily by getPluginScope and emptied by clearAllScope.
     */
    private final Map<JavaScriptPlugin, Scriptable> mPluginScopes = new ConcurrentHashMap<JavaScriptPlugin, Scriptable>();

    /**
     * Volatile so other threads read the latest value; it is written only around evaluations.
     */
    private volatile Scriptable mCurrentScope;

    private volatile PrintWriter mWriter;

    public RhinoScriptEngine() {
        // Rhino calls need a Context entered on this thread, and each enter is paired with an exit
        // in finally.
        Context context = Context.enter();
        try {
            mGlobalScope = context.initStandardObjects();
            mGlobalScope.defineProperty("print", new PrintFunction(), ScriptableObject.DONTENUM);
        } finally {
            Context.exit();
        }
        mCurrentScope = mGlobalScope;
    }

    @Override
    public void setWriter(final PrintWriter pWriter) {
        mWriter = pWriter;
    }

    @Override
    public void addToBinding(JavaScriptPlugin pPlugin, String pName, Object pValue) {
        put(getPluginScope(pPlugin), pName, pValue);
    }

    @Override
    public void addToGlobalBinding(String pName, Object pValue) {
        put(mGlobalScope, pName, pValue);
    }

    @Override
    public void eval(Reader pReader, String pScriptName) throws Exception {
        // Reads the whole script into memory; an IOException from the reader goes to the caller
        // unchanged.
        evaluate(mGlobalScope, IOUtils.toString(pReader), pScriptName);
    }

    @Override
    public void eval(JavaScriptPlugin pPlugin, Reader pReader, String pScriptName) {
        try {
            evaluate(getPluginScope(pPlugin), IOUtils.toString(pReader), pScriptName);
        } catch (IOException e) {
            // This overload declares no checked exceptions, so read failures are wrapped in a
            // ScriptException.
            throw new ScriptException("Cannot read " + pScriptName, e);
        }
    }

    @Override
    public Object eval(String pScript, String pScriptName) {
        return evaluate(mGlobalScope, pScript, pScriptName);
    }

    @Override
    public Object eval(Scriptable pScriptable, String pScript, String pScriptName) {
        return evaluate(pScriptable, pScript, pScriptName);
    }

    @Override
    public Object eval(JavaScriptPlugin pPlugin, String pScript, String pScriptName) {
        return evaluate(getPluginScope(pPlugin), pScript, pScriptName);
    }

    /**
     * @return the scope of the script running, the global scope when none runs.
     */
    @Override
    public Scriptable getCurrentScope() {
        return mCurrentScope;
    }

    /**
     * Forgets the plug-ins' scopes.
     */
    @Override
    public void clearAllScope() {
        // Later bindings or evals for a plug-in create a fresh scope, so whatever that plug-in had
        // defined is gone.
        mPluginScopes.clear();
    }

    private Scriptable getPluginScope(JavaScriptPlugin pPlugin) {
        Scriptable scope = mPluginScopes.get(pPlugin);
        if (scope == null) {
            Context context = Context.enter();
            try {
                // The prototype is the global scope, so names not found here are looked up there.
                // With no parent scope this object is itself top-level, so variables a plug-in
                // script declares land in it and not in the global scope.
                scope = context.newObject(mGlobalScope);
                scope.setPrototype(mGlobalScope);
                scope.setParentScope(null);
            } finally {
                Context.exit();
            }
            mPluginScopes.put(pPlugin, scope);
        }
        return scope;
    }

    private void put(Scriptable pScope, String pName, Object pValue) {
        Context.enter();
        try {
            // javaToJS wraps Java objects so scripts can call their methods; the property is set
            // on the given scope only.
            ScriptableObject.putProperty(pScope, pName, Context.javaToJS(pValue, pScope));
        } finally {
            Context.exit();
        }
    }

    private Object evaluate(Scriptable pScope, String pScript, String pScriptName) {
        Context context = Context.enter();
        // The previous scope is saved so that nested evals, such as a script triggering another
        // eval, restore the outer scope when they finish.
        Scriptable previousScope = mCurrentScope;
        mCurrentScope = pScope;
        try {
            // Line numbers in error messages start at 1, and no security domain is passed.
            Object result = context.evaluateString(pScope, pScript, pScriptName, 1, null);
            // Wrapped Java objects are handed back as the Java objects themselves; JavaScript
            // values come back as they are.
            return result instanceof Wrapper ? ((Wrapper) result).unwrap() : result;
        } catch (RhinoException e) {
            // Script errors are rethrown as ScriptException with Rhino's message, which includes
            // the script name and line.
            throw new ScriptException(e.getMessage(), e);
        } finally {
            mCurrentScope = previousScope;
            Context.exit();
        }
    }

    private class PrintFunction extends BaseFunction {
        private static final long serialVersionUID = 1L;

        @Override
        public Object call(Context pContext, Scriptable pScope, Scriptable pThis, Object[] pArgs) {
            String[] texts = new String[pArgs.length];
            for (int i = 0; i < pArgs.length; i++) {
                texts[i] = Context.toString(pArgs[i]);
            }
            // The arguments are joined with single spaces; for example, print("a", 1) writes "a
            // 1".
            String line = StringUtils.join(texts, ' ');
            // The volatile field is read once, so the null check and the use refer to the same
            // writer.
            PrintWriter writer = mWriter;
            if (writer != null) {
                writer.println(line);
                writer.flush();
            } else {
                // With no writer set, the line goes to the log at INFO level.
                mLogger.info(line);
            }
            return Context.getUndefinedValue();
        }
    }
}
