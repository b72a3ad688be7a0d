package com.drasatia.studio.core;

/**
 * A ShortcutEntry used for keeping track of the Shortcut keys, Actions and action Property description. This is used for
 * creating the Shortcut overview dialog.
 *
 */
public interface ShortcutEntry {

    /**
     * Description of the action Value
     * @return actionValue
     *          A description of the name of the action
     * @see String
     */
    String getActionValue();

    /**
     * Description of the name of the action property name
     * @return actionProperty
     *          A description of the name of the action property name
     * @see String
     */
    String getActionProperty();

    /**
     * The Shortcutkey used in this menu/component
     * @return shortcutKey
     *          The Shortcutkey used in this menu/component
     * @see String
     */
    String getShortcutKey();

    /**
     * Set the Description of the action Value
     * @param actionValue
     *      A description of the name  of the action
     * @see String
     */
    void setActionValue(String actionValue);

    /**
     * Set the action property name of the action
     * @param actionProperty
     *      The name of the action property. This is used to group the different actions that's used to build up the Content Studio application.
     * @see String
     */
    void setActionProperty(String actionProperty);

    /**
     * Set the shortcutKey used for the menu action/component
     * @param shortcutKey
     *      The Shortcutkey used in this menu/component
     * @see String
     */
    void setShortcutKey(String shortcutKey);
}
