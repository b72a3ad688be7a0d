/*
 * Unchecked wrapper for script failures; the console and the executors catch it around eval.
 */
package com.drasatia.studio.core.script;

public class ScriptException extends RuntimeException
{

    public ScriptException(final Throwable pCause)
    {
        super(pCause);
    }

    public ScriptException(final String pMessage, final Throwable pCause)
    {
        super(pMessage, pCause);
    }

}
