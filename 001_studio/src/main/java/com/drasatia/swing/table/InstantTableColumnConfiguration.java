/*
 * Looks up each property's column type once, at construction, from a public getter of the given
 * bean class. Names and types are then answered from those arrays. Values are read on every call
 * through commons-beanutils PropertyUtils, so reading depends on the row's runtime class while the
 * types come from the bean class.
 */
package com.drasatia.swing.table;

import java.lang.reflect.Method;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A read-only {@link TableColumnConfiguration} with one column per bean property of the rows,
 * named by the property.
 */
public class InstantTableColumnConfiguration<T> implements TableColumnConfiguration<T> {

    private final String[] mProperties;

    private final Class<?>[] mTypes;

    public InstantTableColumnConfiguration(Class<T> pBeanClass, String... pProperties) {
        // Cloned, so the caller changing its array later does not change the columns.
        mProperties = pProperties.clone();
        mTypes = new Class<?>[pProperties.length];
        for (int i = 0; i < pProperties.length; i++) {
            mTypes[i] = getPropertyType(pBeanClass, pProperties[i]);
        }
    }

    /**
     * Tries "get" then "is" with the capitalized name, so "active" finds getActive before
     * isActive. If neither exists, the type falls back to Object.class.
     */
    private static Class<?> getPropertyType(Class<?> pBeanClass, String pProperty) {
        final String capitalized = StringUtils.capitalize(pProperty);
        for (String prefix : new String[] { "get", "is" }) {
            try {
                final Method getter = pBeanClass.getMethod(prefix + capitalized);
                // getMethod finds only public methods, inherited ones included; a primitive
                // boolean becomes Boolean.class.
                return ClassUtils.primitiveToWrapper(getter.getReturnType());
            } catch (NoSuchMethodException e) {
                // try the next prefix
            }
        }
        return Object.class;
    }

    public int getColumnCount() {
        return mProperties.length;
    }

    public String getColumnName(int pColumnIndex) {
        return mProperties[pColumnIndex];
    }

    public Class<?> getColumnClass(int pColumnIndex) {
        return mTypes[pColumnIndex];
    }

    public boolean isEditable(T pRow, int pRowIndex, int pColumnIndex) {
        return false;
    }

    /**
     * @return the property of the row, or null if the row has no such property.
     */
    public Object getValue(T pRow, int pRowIndex, int pColumnIndex) {
        try {
            // A missing property, a null row or an exception thrown by the getter all give null
            // instead of throwing.
            return PropertyUtils.getProperty(pRow, mProperties[pColumnIndex]);
        } catch (Exception e) {
            return null;
        }
    }

    public void setValue(T pRow, Object pValue, int pRowIndex, int pColumnIndex) {
        // Consistent with isEditable, which is always false.
        throw new UnsupportedOperationException("the columns are read-only");
    }
}
