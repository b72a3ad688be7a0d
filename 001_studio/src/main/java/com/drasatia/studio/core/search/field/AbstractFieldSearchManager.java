/*
 * Runs find, next and previous over a text component and keeps the current match as a start/end
 * pair that subclasses turn into a selection through selectSequence. A FieldSearchUI view raises
 * named property events, propertyChange routes them to the navigation methods, and the
 * FieldSearchModel supplies the query and case flag. setModel and setView must be called before
 * show, reset or done, which use both without null checks. Subclasses supply the actual text
 * scanning; this class only decides where each scan starts and how it wraps.
 */
package com.drasatia.studio.core.search.field;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;

public abstract class AbstractFieldSearchManager implements FieldSearchManager, PropertyChangeListener {

	/**
	 * Start used for wrap-around: next and previous set it to the found match, and a miss resets
	 * it to 0 (forward) or to the text length (backward) before one retry.
	 */
	private int mBasePosition;
	/**
	 * Current match bounds; start equals end when nothing is selected, which the navigation
	 * methods use to decide whether to step past the current match.
	 */
	private int mCurrentPositionStart;
	private int mCurrentPositionEnd;
	/**
	 * Last query searched, so a changed query restarts from position 0 instead of the current
	 * match.
	 */
	private String mPreviousSearchText;
	protected Highlighter mHighlighter;
	protected FieldSearchModel mFieldSearchModel;
	protected FieldSearchUI mFieldSearchUI;
    protected JComponent mTextComponent;

	protected AbstractFieldSearchManager() {
		mBasePosition = 0;
		mCurrentPositionStart = 0;
		mCurrentPositionEnd = 0;
		mPreviousSearchText = "";
	}

	protected AbstractFieldSearchManager(JComponent pTextComponent) {
		this();
        Objects.requireNonNull(pTextComponent, "The text component should not be null");
		mTextComponent = pTextComponent;
	}

	@Override
	public void setView(FieldSearchUI pFieldSearchUI) {
        Objects.requireNonNull(pFieldSearchUI, "FieldSearchUI should not be null");
		mFieldSearchUI = pFieldSearchUI;
	}

	@Override
	public void setModel(FieldSearchModel pModel) {
        Objects.requireNonNull(pModel, "Model should not be null");
		mFieldSearchModel = pModel;
	}

	@Override
	public void search() {
		if (isValid()) {
			String searchText = mFieldSearchModel.getSearchText();
			if (!searchText.equals(mPreviousSearchText)) {
				mCurrentPositionStart = 0;
				mCurrentPositionEnd = 0;
			}
			int findlen = searchText.length();
			int findPos = findNextTextFragment(searchText, mCurrentPositionStart, mFieldSearchModel.isCaseSensitive(), false);
			// Buttons are enabled only when there is a match and the query is not empty.
			mFieldSearchUI.enableButtons(findPos != -1 && searchText.length() > 0);
			if (findPos != -1) {
				mCurrentPositionStart = findPos;
				mCurrentPositionEnd = findPos + findlen;
			} else if (mBasePosition != 0) {
				mBasePosition = 0;
				mCurrentPositionStart = mBasePosition;
				mCurrentPositionEnd = mBasePosition;
				search();
			} else {
				mCurrentPositionStart = mBasePosition;
				mCurrentPositionEnd = mBasePosition;
				mFieldSearchModel.setCurrentSelectedMatch(0);
				mFieldSearchModel.setTotalNumberOfMatch(0);
			}
			selectSequence(mCurrentPositionStart, mCurrentPositionEnd);
			mPreviousSearchText = searchText;
		}
	}

	@Override
	public void next() {
		if (isValid()) {
			String searchString = mFieldSearchModel.getSearchText();
			int searchStart = mCurrentPositionStart;
			// Steps past a selected match so it is not found again; for a match at 5..8 the scan
			// starts at 6.
			if (mCurrentPositionStart != mCurrentPositionEnd) {
				searchStart++;
			}
			int findlen = searchString.length();
			int findPos = findNextTextFragment(searchString, searchStart, mFieldSearchModel.isCaseSensitive(), false);
			if (findPos != -1) {
				mCurrentPositionStart = findPos;
				mCurrentPositionEnd = findPos + findlen;
				mBasePosition = findPos;
				selectSequence(mCurrentPositionStart, mCurrentPositionEnd);
			} else if (mBasePosition != 0) {
				mBasePosition = 0;
				mCurrentPositionStart = mBasePosition;
				mCurrentPositionEnd = mBasePosition;
				next();
			} else {
				// With no match even from 0, search rescans from the current start, which
				// refreshes the buttons and clears the counters when nothing matches.
				search();
			}
		}
	}

	@Override
	public void previous() {
		if (isValid()) {
			String searchString = mFieldSearchModel.getSearchText();
			int searchStart = mCurrentPositionStart;
			// Mirrors next: steps back one so the current match is skipped, and a start of 0
			// leaves searchStart at -1, which skips the scan.
			if (mCurrentPositionStart != mCurrentPositionEnd && mCurrentPositionStart >= 0) {
				searchStart--;
			}
			int findPos;
			int findlen = -1;
			if (searchStart < 0) {
				findPos = -1;
			} else {
				findlen = searchString.length();
				findPos = findPrevTextFragment(searchString, searchStart, mFieldSearchModel.isCaseSensitive(), false);
			}
			if (findPos != -1) {
				mCurrentPositionStart = findPos;
				mCurrentPositionEnd = findPos + findlen;
				mBasePosition = findPos;
				selectSequence(mCurrentPositionStart, mCurrentPositionEnd);
			} else if (mBasePosition != getSourceTextLength()) {
				mBasePosition = getSourceTextLength();
				mCurrentPositionStart = mBasePosition;
				mCurrentPositionEnd = mBasePosition;
				previous();
			}
		}
	}

	@Override
	public void reset() {
		// Clears the view's listeners before registering this manager, so repeated calls do not
		// add it more than once.
		mFieldSearchUI.removeAllListeners();
		mFieldSearchUI.addPropertyChangeListener(this);
		search();
	}

	@Override
	public void done() {
		mFieldSearchModel.setTotalNumberOfMatch(0);
		mFieldSearchModel.setCurrentSelectedMatch(0);
		mFieldSearchUI.setVisible(false);
		mFieldSearchUI.removePropertyChangeListener(this);
	}

	@Override
	public void show(FieldSearchModel.Mode pMode) {
		mFieldSearchUI.removeAllListeners();
		mFieldSearchUI.addPropertyChangeListener(this);
		// Fills the view, sets the mode and attaches and positions it before it is made visible;
		// the final search then selects the first match for the current text.
		populateView();
		mFieldSearchModel.setMode(pMode);
		mFieldSearchUI.setTextComponent(mTextComponent);
		mFieldSearchUI.setLocationRelativeTo(mTextComponent);
		mFieldSearchUI.setVisible(true);
		search();
	}

	@Override
	public void dispose() {
		// Returns early when the model or view is unset, and both are nulled at the end, so a
		// second call does nothing.
		if (mFieldSearchUI == null || mFieldSearchModel == null) {
			return;
		}
		mFieldSearchUI.removeAllListeners();
		mFieldSearchModel.removePropertyChangeListener(this);
		mFieldSearchUI.setTextComponent(null);
		mFieldSearchUI = null;
		mFieldSearchModel = null;
	}

	protected abstract void populateView();

	protected abstract boolean isValid();

	protected abstract int getSourceTextLength();

	/**
	 * Returns the index of the first match at or after the start index, or -1; the navigation
	 * methods rely on -1 meaning no match.
	 */
	abstract int findNextTextFragment(String pSearchText, int pStartIndex, boolean pCaseSensitive, boolean pWrapAround);

	/**
	 * Adds every match of the text to the list; Highlighter.updateMatch counts them.
	 */
	abstract void findTextFragment(String pSearchText, boolean pCaseSensitive, boolean pWrapAround,
			List<SearchTextPosition> pResults);

	abstract int findPrevTextFragment(String pSearchText, int pStartIndex, boolean pCaseSensitive,
			boolean pWrapAround);

	protected abstract void selectSequence(int pStart, int pEnd);

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String propertyName = evt.getPropertyName();
		switch(propertyName) {
			case "NEXT":
				next();
				break;
			case "PREVIOUS":
				previous();
				break;
			case "MODE_PROPERTY":
				mFieldSearchModel.setMode((FieldSearchModel.Mode)evt.getNewValue());
				break;
			case "DOCUMENT_PROPERTY":
				mFieldSearchModel.setSearchText((String) evt.getNewValue());
				this.search();
				break;
			case "CASE_SENSITIVE_PROPERTY":
				mFieldSearchModel.setCaseSensitive((Boolean) evt.getNewValue());
				this.search();
				break;
			case "SEARCHDONE":
				done();
				break;
			case "REPLACE":
				mFieldSearchModel.setReplaceText((String) evt.getNewValue());
				replace();
				break;
			default:
				break;
		}
	}

	/**
	 * Immutable start and end indices of one match.
	 */
	protected class SearchTextPosition {

		private final int mStartIndex;
		private final int mEndIndex;

		public SearchTextPosition(int pPStartIndex, int pPEndIndex) {
			mStartIndex = pPStartIndex;
			mEndIndex = pPEndIndex;
		}

		public int getStartIndex() {
			return mStartIndex;
		}

		public int getEndIndex() {
			return mEndIndex;
		}
	}

	protected abstract class Highlighter {

		private int mTotalMatch;
		private int mCurrentMatchIndex;
		protected String mFoundStr;
		protected SearchTextPosition mSearchTextPosition;

		protected abstract void highlight(SearchTextPosition pSearchTextPosition);

		protected abstract void reset();

		public SearchTextPosition getCurrentHighlight() {
			return mSearchTextPosition;
		}

		public boolean verifySearchResult(String pSearchStr) {
			return null != mFoundStr && mFieldSearchModel.isCaseSensitive() ?
					pSearchStr.equals(mFoundStr) :
                    pSearchStr.equalsIgnoreCase(mFoundStr) &&
							mSearchTextPosition.getStartIndex() == getOffset(0) &&
							mSearchTextPosition.getEndIndex() <= getSourceTextLength();
		}

		public int getCurrentMatchIndex() {
			return mCurrentMatchIndex;
		}

		public int getTotalMatch() {
			return mTotalMatch;
		}

		public String getFoundMatchStr() {
			return mFoundStr;
		}

		/**
		 * Sets the 1-based index of the match whose start equals the current highlight; with
		 * matches at 2, 9 and 15 and a highlight at 9, the result is 2 of 3. If no start matches,
		 * the index ends equal to the total.
		 */
		public void updateMatch() {
			String searchString = mFieldSearchModel.getSearchText();
			List<SearchTextPosition> foundList = new ArrayList<>();
			findTextFragment(searchString, mFieldSearchModel.isCaseSensitive(), false, foundList);
			mTotalMatch = foundList.size();
			mCurrentMatchIndex = 0;
			for (SearchTextPosition searchPosition : foundList) {
				mCurrentMatchIndex++;
				if (mSearchTextPosition.getStartIndex() == searchPosition.getStartIndex() && mCurrentMatchIndex <= mTotalMatch) {
					break;
				}
			}
		}

		/**
		 * Returns the smaller bound when the direction is 0 or negative and the larger when it is
		 * positive; with bounds 4 and 7, direction 1 gives 7 and 0 gives 4.
		 */
		int getOffset(int direction) {
			int mark;
			int dot;

			mark = mSearchTextPosition.getStartIndex();
			dot = mSearchTextPosition.getEndIndex();
			if (mark != dot && (0 < direction) == (mark < dot)) {
				mark = dot;
			}
			return mark;
		}
	}
}
