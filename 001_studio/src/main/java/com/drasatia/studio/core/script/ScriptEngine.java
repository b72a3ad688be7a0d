/*
 * Contract for evaluating JavaScript from readers or strings, with variants taking a Scriptable or
 * a JavaScriptPlugin, plus global and plugin bindings and an output writer.
 */
package com.drasatia.studio.core.script;

import java.io.PrintWriter;
import java.io.Reader;

import org.mozilla.javascript.Scriptable;

public interface ScriptEngine
{
    void setWriter(final PrintWriter pWriter);

    void addToBinding(JavaScriptPlugin pPlugin, String pName, Object pValue);
    
    void addToGlobalBinding(String pName, Object pValue);

    /**
     * This is the only eval that declares a checked Exception.
     */
    void eval(Reader pReader, String pScriptName) throws Exception;

    void eval(JavaScriptPlugin pPlugin, Reader pReader, String pScriptName);
    
    Object eval(String pScript, String pScriptName);

    Object eval(Scriptable pScriptable, String pScript, String pScriptName);
    
    Object eval(JavaScriptPlugin pPlugin, String pScript, String pScriptName);
    
    Scriptable getCurrentScope();
    
    void clearAllScope();
}
