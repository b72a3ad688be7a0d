package com.drasatia.swing.dialog;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.ResourceMap;

/**
 * What a dialog of {@link StandardDialogs} shows: the resource key its texts are found under, the
 * arguments of those texts, and for an input dialog the initial value and the validator.
 * See {@link StandardDialogs} for the resources read.
 */
public class StandardDialogConfiguration {

    private final ResourceMap mResourceMap;

    private final String mResourceKey;

    private final String[] mTitleArgs;

    private final String[] mMessageArgs;

    private final String[] mDetailArgs;

    private final String mInitialValue;

    private final DialogValidator mValidator;

    public StandardDialogConfiguration(ResourceMap pResourceMap, String pResourceKey,
            String[] pTitleArgs, String[] pMessageArgs, String[] pDetailArgs) {
        this(pResourceMap, pResourceKey, pTitleArgs, pMessageArgs, pDetailArgs, null, null);
    }

    public StandardDialogConfiguration(ResourceMap pResourceMap, String pResourceKey,
            String[] pTitleArgs, String[] pMessageArgs, String[] pDetailArgs, String pInitialValue) {
        this(pResourceMap, pResourceKey, pTitleArgs, pMessageArgs, pDetailArgs, pInitialValue, null);
    }

    public StandardDialogConfiguration(ResourceMap pResourceMap, String pResourceKey,
            String[] pTitleArgs, String[] pMessageArgs, String[] pDetailArgs,
            DialogValidator pValidator) {
        this(pResourceMap, pResourceKey, pTitleArgs, pMessageArgs, pDetailArgs, null, pValidator);
    }

    private StandardDialogConfiguration(ResourceMap pResourceMap, String pResourceKey,
            String[] pTitleArgs, String[] pMessageArgs, String[] pDetailArgs, String pInitialValue,
            DialogValidator pValidator) {
        mResourceMap = pResourceMap;
        mResourceKey = pResourceKey;
        // Null arguments become empty arrays, so the texts get no arguments and getDetails can
        // count them.
        mTitleArgs = pTitleArgs == null ? new String[0] : pTitleArgs;
        mMessageArgs = pMessageArgs == null ? new String[0] : pMessageArgs;
        mDetailArgs = pDetailArgs == null ? new String[0] : pDetailArgs;
        mInitialValue = pInitialValue;
        mValidator = pValidator;
    }

    String getTitle() {
        // A missing title resource gives an empty title, not null.
        return StringUtils.defaultString(getText("title", mTitleArgs));
    }

    String getMessage() {
        // May be null; the dialog then shows no message.
        return getText("message", mMessageArgs);
    }

    /**
     * @return the details text, by default the detail arguments one a line; null if there is none.
     */
    String getDetails() {
        final String details = getText("details", mDetailArgs);
        if (details == null && mDetailArgs.length > 0) {
            // Example: detail arguments "a" and "b" with no details resource give "a" and "b" on
            // two lines.
            return StringUtils.join(mDetailArgs, '\n');
        }
        return details;
    }

    /**
     * @return the resource <code>&lt;key&gt;.&lt;pSuffix&gt;</code> filled with the arguments, or null.
     */
    String getText(String pSuffix, Object... pArgs) {
        // A String[] is passed as the varargs array itself, so each element is one argument; a
        // call with no arguments passes an empty array.
        return mResourceMap.getString(mResourceKey + "." + pSuffix, pArgs);
    }

    ResourceMap getResourceMap() {
        return mResourceMap;
    }

    String getResourceKey() {
        return mResourceKey;
    }

    String getInitialValue() {
        return mInitialValue;
    }

    DialogValidator getValidator() {
        return mValidator;
    }
}
