package com.drasatia.studio;

import com.drasatia.swing.ConfigurationUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Set;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import org.apache.commons.lang.Validate;

/**
 * Resource map .
 */
public abstract class ResourceMap {
    /**
     * Every lookup and injection goes to this wrapped map. It is never null after construction.
     */
    private final org.jdesktop.application.ResourceMap mResourceMap;
  

    /**
     * Constructs a new Resource Map.
     *
     * @param pResourceMap The wrapped resource map.
     */
    protected ResourceMap(org.jdesktop.application.ResourceMap pResourceMap) {
        // Fails fast with IllegalArgumentException, so the methods below use the wrapped map
        // without null checks.
        Validate.notNull(pResourceMap, "Resource Map may not be null");
        mResourceMap = pResourceMap;
    }

    /**
     * Returns the set of keys.
     *
     * @return the set of keys.
     */
    public Set<String> keySet() {
        return mResourceMap.keySet();
    }

    /**
     * Indicates whether the specified resource exists.
     *
     * @return whether the specified resource key exists.
     */
    public boolean containsKey(final String pKey) {
        return mResourceMap.containsKey(pKey);
    }
    
    /**
     * Returns an object representing the value of the specified resource key.
     *
     * @param pKey A resource key.
     * @param pType The type of the value.
     *
     * @return An object representing the value of the specified resource key.
     */
    public Object getObject(final String pKey, final Class pType) {
        // pType chooses the conversion that the wrapped map applies to the stored resource text.
        return mResourceMap.getObject(pKey, pType);
    }

    /**
     * Returns a string representing the value of the specified resource key.
     *
     * @param pKey A resource key.
     * @param pArgs  An optional set of format args.
     *
     * @return A string representing the value of the specified resource key, or null.
     */
    public String getString(final String pKey, final Object ... pArgs) {
        // The format arguments are passed to the wrapped map unchanged. A missing key gives null,
        // not an empty string.
        return mResourceMap.getString(pKey, pArgs);
    }

    /**
     * Returns a Boolean representing the value of the specified resource key.
     *
     * @param pKey A resource key.
     *
     * @return A Boolean representing the value of the specified resource key.
     */
    public Boolean getBoolean(final String pKey) {
        // The typed getters return boxed values, so a result may be null. Check for null before
        // unboxing to a primitive.
        return mResourceMap.getBoolean(pKey);
    }

    /**
     * Returns an integer representing the value of the specified resource key.
     *
     * @param pKey A resource key.
     *
     * @return an integer representing the value of the specified resource key.
     */
    public Integer getInteger(final String pKey) {
        return mResourceMap.getInteger(pKey);
    }

    /**
     * Returns a long value representing the value of the specified resource key.
     *
     * @param pKey A resource key.
     *
     * @return a long  representing the value of the specified resource key.
     */
    public Long getLong(final String pKey) {
        return mResourceMap.getLong(pKey);
    }

    /**
     * Returns a Short representing the value of the specified resource key.
     *
     * @param pKey A resource key.
     *
     * @return a Short representing the value of the specified resource key.
     */
    public Short getShort(final String pKey) {
        return mResourceMap.getShort(pKey);
    }

    /**
     * Returns a Byte representing the value of the specified resource key.
     *
     * @param pKey A resource key.
     *
     * @return a Byte representing the value of the specified resource key.
     */
    public Byte getByte(final String pKey) {
        return mResourceMap.getByte(pKey);
    }

    /**
     * Returns a Float representing the value of the specified resource key.
     *
     * @param pKey A resource key.
     *
     * @return a Float representing the value of the specified resource key.
     */
    public Float getFloat(final String pKey) {
        return mResourceMap.getFloat(pKey);
    }

    /**
     * Returns a Double representing the value of the specified resource key.
     *
     * @param pKey A resource key.
     *
     * @return a Double representing the value of the specified resource key.
     */
    public Double getDouble(final String pKey) {
        return mResourceMap.getDouble(pKey);
    }

    /**
     * Returns an Icon value representing the value of the specified resource key.
     *
     * @param pKey A resource key.
     *
     * @return an Icon value representing the value of the specified resource key.
     */
    public Icon getIcon(final String pKey) {
        return mResourceMap.getIcon(pKey);
    }

    /**
     * Returns an ImageIcon value representing the value of the specified resource key.
     *
     * @param pKey A resource key.
     *
     * @return an ImageIcon value representing the value of the specified resource key.
     */
    public ImageIcon getImageIcon(final String pKey) {
        return mResourceMap.getImageIcon(pKey);
    }

    /**
     * Returns an Font value representing the value of the specified resource key.
     *
     * @param pKey A resource key.
     *
     * @return an Font value representing the value of the specified resource key.
     */
    public Font getFont(final String pKey) {
        return mResourceMap.getFont(pKey);
    }

    /**
     * Returns an Color value representing the value of the specified resource key.
     *
     * @param pKey A resource key.
     *
     * @return an Color value representing the value of the specified resource key.
     */
    public Color getColor(final String pKey) {
        return mResourceMap.getColor(pKey);
    }

    /**
     * Returns an KeyStroke value representing the value of the specified resource key.
     *
     * @param pKey A resource key.
     *
     * @return an KeyStroke value representing the value of the specified resource key.
     */
    public KeyStroke getKeyStroke(final String pKey) {
        // Gives the full keystroke, including any modifiers.
        return mResourceMap.getKeyStroke(pKey);
    }

    /**
     * Returns an KeyCode value representing the value of the specified resource key.
     * @param pKey A resource key.
     *
     * @return an KeyCode value representing the value of the specified resource key.
     */
    public Integer getKeyCode(final String pKey) {
        // Gives only the key code, without modifiers. Use getKeyStroke when the modifiers matter.
        return mResourceMap.getKeyCode(pKey);
    }


    /**
     * Injects fields and properties in the target.
     *
     * @param pTarget The object to inject.
     */
    public void injectComponent(final Component pTarget) {
        // Injects pTarget alone; its child components are not touched. Use injectComponents for a
        // whole tree.
        mResourceMap.injectComponent(pTarget);
    }

    /**
     * Injects root and all children.
     *
     * @param pTarget The root component.
     */
    public void injectComponents(final Component pTarget) {
        // Covers pTarget and every component below it in the tree.
        mResourceMap.injectComponents(pTarget);
    }

    /**
     * Injects fields in the target object.
     *
     * @param pTarget The object to inject.
     */
    public void injectFields(final Object pTarget) {
        // Works on any object, not only on Swing components.
        mResourceMap.injectFields(pTarget);
    }
    
    /**
     * Configures the properties of the given action.
     *
     * @param pAction The action.
     * @param pActionName The action name.
     */
    public void configureAction(Action pAction, String pActionName) {
        // ConfigurationUtil receives the wrapped map, not this wrapper. A subclass that overrides
        // the getters above does not change how actions are configured.
        ConfigurationUtil.configureAction(pAction, pActionName, mResourceMap);
    }
}
