/*
 * Holds the state of one search session: query, replacement, find or replace mode, case flag and
 * match counters. Each setter validates its input, stores the value and fires a change under the
 * matching constant name with the old and new values. The old values are boxed before firing, so
 * setting a value equal to the current one sends no event.
 */
package com.drasatia.studio.core.search.field;

import org.apache.commons.lang.Validate;

public class FieldSearchModel extends AbstractModel {


	public static final String SEARCH = "searchText";
	public static final String REPLACE= "replace";
	public static final String MODE = "mode";
	public static final String CASE_SENSITIVE = "caseSensitive";
	public static final String TOTAL_MATCH = "total-match";
	public static final String CURRENT_MATCH = "current-match";

	public enum Mode {
		FIND,
		REPLACE
    }

    /**
     * Text fields start empty rather than null, and the setters reject null, so getters never
     * return null.
     */
    private String mSearchText = "";
    private String mReplaceText = "";
    /**
     * The default mode is REPLACE until setMode is called.
     */
    private Mode mMode = Mode.REPLACE;
    private boolean mCaseSensitive;
    private int mTotalNumberOfMatch;
    private int mCurrentSelectedMatch;

    public String getSearchText() {
        return mSearchText;
    }

    public void setSearchText(String pSearchText) {
        // Validate throws IllegalArgumentException for null, leaving the old value and listeners
        // untouched.
        Validate.notNull(pSearchText, "Searched text can not be null");
        String oldSearchText = mSearchText;
        mSearchText = pSearchText;
        firePropertyChange(SEARCH, oldSearchText, pSearchText);

    }

    public String getReplaceText() {
        return mReplaceText;
    }

    public void setReplaceText(String pReplaceText) {
        Validate.notNull(pReplaceText, "Replaced text can not be null");
        String oldReplaceText = mReplaceText;
        mReplaceText = pReplaceText;
        firePropertyChange(REPLACE, oldReplaceText, pReplaceText);
    }

    public Mode getMode() {
        return mMode;
    }

    public void setMode(Mode pMode) {
        Validate.notNull(pMode, "Mode can not be null");
        Mode oldMode = mMode;
        mMode = pMode;
        firePropertyChange(MODE, oldMode, pMode);
    }

    public boolean isCaseSensitive() {
        return mCaseSensitive;
    }

    public void setCaseSensitive(boolean pCaseSensitive) {
        Boolean oldCaseSensitive = mCaseSensitive;
        mCaseSensitive = pCaseSensitive;
        firePropertyChange(CASE_SENSITIVE, oldCaseSensitive, pCaseSensitive);
    }

    public int getTotalNumberOfMatch() {
        return mTotalNumberOfMatch;
    }

    public void setTotalNumberOfMatch(int pTotalNumberOfMatch) {
        // The match counters reject negative values; the search manager resets both to 0 when a
        // query has no matches.
        Validate.isTrue(pTotalNumberOfMatch >= 0, "Total number of match can not be negative");
        Integer oldTotalNumberOfMatch = mTotalNumberOfMatch;
        mTotalNumberOfMatch = pTotalNumberOfMatch;
        firePropertyChange(TOTAL_MATCH, oldTotalNumberOfMatch, pTotalNumberOfMatch);
    }

    public int getCurrentSelectedMatch() {
        return mCurrentSelectedMatch;
    }

    public void setCurrentSelectedMatch(int pCurrentSelectedMatch) {
        Validate.isTrue(pCurrentSelectedMatch >= 0, "Current match index can not be negative");
        Integer oldCurrentSelectedMatch = mCurrentSelectedMatch;
        mCurrentSelectedMatch = pCurrentSelectedMatch;
        firePropertyChange(CURRENT_MATCH, oldCurrentSelectedMatch, pCurrentSelectedMatch);
    }
}
