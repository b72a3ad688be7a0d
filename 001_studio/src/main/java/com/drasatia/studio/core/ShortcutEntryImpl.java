package com.drasatia.studio.core;

/**
 * A ShortcutEntry used for keeping track of the Shortcut keys, Actions and action Property description. This is used for
 * creating the Shortcut overview window.
 *
 */
public class ShortcutEntryImpl implements ShortcutEntry, Comparable<ShortcutEntry> {

    /**
     * The action
     */
    private String mActionValue;
    /**
     * The named shortcut key entry
     */
    private String mShortcutKey;
    /**
     * The named property key entry
     */
    private String mActionProperty;

    /**
     * Default Constructor
     */
    public ShortcutEntryImpl() {
    }

    /**
     * Constructor
     *
     * @param pActionValue
     *      The action Value describing the action
     * @param pShortcutKey
     *      The ShortcutKey for the specified action
     * @param pActionProperty
     *      The ActionProperty name for the specified action
     */
    public ShortcutEntryImpl(final String pActionValue, final String pShortcutKey, final String pActionProperty) {
        this.mActionValue = pActionValue;
        this.mShortcutKey = pShortcutKey;
        this.mActionProperty = pActionProperty;
    }

    /**
     * {@inheritDoc}
     */
    public void setActionProperty(final String pActionProperty) {
        this.mActionProperty = pActionProperty;
    }

    /**
     * {@inheritDoc}
     */
    public String getActionProperty() {
        return mActionProperty;
    }

    /**
     * {@inheritDoc}
     */
    public String getActionValue() {
        return mActionValue;
    }

    /**
     * {@inheritDoc}
     */
    public void setActionValue(final String pAction) {
        this.mActionValue = pAction;
    }

    /**
     * {@inheritDoc}
     */
    public String getShortcutKey() {
        return mShortcutKey;
    }

    /**
     * {@inheritDoc}
     */
    public void setShortcutKey(final String pShortcutKey) {
        this.mShortcutKey = pShortcutKey;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return "ShortcutEntryImpl{" +
                "mActionValue='" + mActionValue + '\'' +
                ", mShortcutKey='" + mShortcutKey + '\'' +
                ", mActionProperty='" + mActionProperty + '\'' +
                '}';
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object o) {
        // Equality uses only the action value and shortcut key; the action property is ignored.
        // Both fields must be non-null here or a NullPointerException is thrown.
        if (this == o) return true;
        if (!(o instanceof ShortcutEntryImpl)) return false;

        ShortcutEntryImpl that = (ShortcutEntryImpl) o;

        if (!mActionValue.equals(that.mActionValue)) return false;
        if (!mShortcutKey.equals(that.mShortcutKey)) return false;

        return true;
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        // Hashes the same two fields as equals, so equal entries get equal hashes; null fields
        // throw here as well.
        int result = mActionValue.hashCode();
        result = 31 * result + mShortcutKey.hashCode();
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public int compareTo(final ShortcutEntry o) {
        // Ordering uses the action property alone, so two entries with the same property compare
        // as 0 even when equals is false, and a sorted set keeps only one of them. This entry
        // sorts before a null argument; a null own property throws.
        if (o == null) {
            return -1;
        }
        return this.mActionProperty.compareTo(o.getActionProperty());
    }
}
