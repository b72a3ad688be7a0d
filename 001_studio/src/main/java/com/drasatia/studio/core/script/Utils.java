/*
 * Recursively turns values coming out of Rhino into plain Java. Strings, numbers, booleans and
 * simple arrays pass through, and wrapped Java objects are unwrapped. JavaScript arrays become
 * Object[], and other script objects become maps from property name to converted value.
 */
package com.drasatia.studio.core.script;

import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Utils
{
    private Utils() {}
        
   public static Object convertJavaScriptObjectToJava(final Object pObject)
    {
        if(pObject == null)
        {
            return null;
        }

        if(pObject instanceof String)
        {
            return pObject;
        }

        if(pObject instanceof Number || pObject instanceof Boolean)
        {
            return pObject;
        }

        // Arrays of String, of primitives or of Number types are returned as the same instance,
        // unconverted.
        if(pObject.getClass().isArray())
        {
            if(pObject.getClass().getComponentType().equals(String.class))
            {
                return pObject;
            }

            if(pObject.getClass().getComponentType().isPrimitive())
            {
                return pObject;
            }

            if(Number.class.isAssignableFrom(pObject.getClass().getComponentType()))
            {
                return pObject;
            }

            // Primitive arrays have already returned, so this cast holds. The clone leaves the
            // caller's array unchanged while its elements are converted.
            final Object[] items = ((Object[]) pObject).clone();
            for(int i = 0; i < items.length; ++i)
            {
                items[i] = convertJavaScriptObjectToJava(items[i]);
            }
            return items;
        }

        // NativeJavaObject and NativeArray are checked before the general Scriptable branch,
        // because both are Scriptable and would otherwise become maps.
        if(pObject instanceof NativeJavaObject)
        {
            return ((NativeJavaObject) pObject).unwrap();
        }

        if(pObject instanceof NativeArray)
        {
            final NativeArray na = (NativeArray) pObject;
            final Object[] items = new Object[na.size()];
            for(int i = 0; i < items.length; ++i)
            {
                items[i] = convertJavaScriptObjectToJava(na.get(i));
            }
            return items;
        }

        if(pObject instanceof Scriptable)
        {
            final Scriptable scriptable = (Scriptable) pObject;
            final Map<String, Object> map = new HashMap<String, Object>();

            // For a script object {a: [1]}, the map gets key "a" with an Object[] holding the
            // converted element.
            final Object[] propIds = ScriptableObject.getPropertyIds(scriptable);
            for(final Object propId : propIds)
            {
                final String key = propId.toString();
                final Object value = convertJavaScriptObjectToJava(ScriptableObject.getProperty(scriptable, key));
                map.put(key, value);
            }
            return map;
        }

        // Any other type, such as a Character or a java.util.Date, yields null.
        return null;
    }    
}
