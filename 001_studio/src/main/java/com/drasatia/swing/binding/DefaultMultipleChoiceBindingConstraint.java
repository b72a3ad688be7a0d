package com.drasatia.swing.binding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Allows the default value, the other values and, if so set, the empty value. The choices are the
 * default value (unless it is among the others) followed by the others.
 */
public class DefaultMultipleChoiceBindingConstraint implements MultipleChoiceBindingConstraint {

    private final boolean mEmptyAllowed;

    private final String mDefaultValue;

    private final List<String> mChoices = new ArrayList<String>();

    public DefaultMultipleChoiceBindingConstraint(boolean pEmptyAllowed, String pDefaultValue, String... pOtherValues) {
        this(pEmptyAllowed, pDefaultValue, Arrays.asList(pOtherValues));
    }

    public DefaultMultipleChoiceBindingConstraint(boolean pEmptyAllowed, String pDefaultValue, List<String> pOtherValues) {
        mEmptyAllowed = pEmptyAllowed;
        mDefaultValue = pDefaultValue;
        // The default goes first unless it is among the others: default "none" with "a","b" gives
        // "none","a","b"; default "b" gives "a","b".
        if (pDefaultValue != null && !pOtherValues.contains(pDefaultValue)) {
            mChoices.add(pDefaultValue);
        }
        mChoices.addAll(pOtherValues);
    }

    public List<String> getChoices() {
        // A read-only view; callers cannot change the choices.
        return Collections.unmodifiableList(mChoices);
    }

    public String getDefaultValue() {
        return mDefaultValue;
    }

    public boolean isEmptyAllowed() {
        return mEmptyAllowed;
    }

    public boolean isValid(String pValue) {
        // Empty means null or ""; it is allowed only if set so, or if "" is itself a choice.
        return mChoices.contains(pValue) || (mEmptyAllowed && StringUtils.isEmpty(pValue));
    }
}
