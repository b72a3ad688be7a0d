/*
 * Finds, selects and replaces occurrences of a search string in a Swing JTextArea.
 * findTextFragment gathers non-overlapping matches by calling findNextTextFragment again from the
 * end of each hit, and findPrevTextFragment searches backwards, both through Commons Lang
 * StringUtils, either exact or case-insensitive. selectSequence passes a range to the inner
 * highlighter, which selects it and records the matched text, then copies its match count and
 * index into the search model.
 */
package com.drasatia.studio.core.search.field;

import java.util.List;
import java.util.Objects;

import javax.swing.JTextArea;

import org.apache.commons.lang.StringUtils;

public class TextFieldSearchManager extends AbstractFieldSearchManager {

	private JTextArea mTextArea;
	
	public TextFieldSearchManager(JTextArea pTextArea) {
		super(pTextArea);
		mTextArea = pTextArea;
		// The highlighter is an inner class so that it can read and select in this manager's text
		// area.
		mHighlighter = new TextFieldHighlighter();
	}

	public void findTextFragment(String pSearchStr, boolean pIsCaseSensitive, boolean pIsWholeWord, List<SearchTextPosition> pCollection) {
		Objects.requireNonNull(pSearchStr, "argument can't be null");
		if(pCollection == null) return;
		
		int idx = 0;
		int searchPos = 0;

		// Trace for text "aaaa" and search "aa": hits at 0 and 2 are added, searchPos becomes 4,
		// the search from 4 returns -1 and the loop ends. An empty search string gets -1 at
		// position 0, so nothing is added.
		for (; searchPos <= mTextArea.getText().length();) {
			idx = findNextTextFragment(pSearchStr, searchPos, pIsCaseSensitive, pIsWholeWord);
			
			// A negative index means no further match.
			if(0 > idx) break;
			
			int len = pSearchStr.length();
			pCollection.add(new SearchTextPosition(idx, (idx + len)));
			searchPos = idx + len;
		}
	}

	public int findNextTextFragment(String pSearchStr, int pPosition, boolean pIsCaseSensitive, boolean pIsWholeWord) {
		if(pPosition < 0) pPosition = 0;
	
		// Checks empty string search.
		if(pPosition == 0 && pSearchStr.length() == 0) return -1;
		
		int result;
		if (pIsCaseSensitive) result = StringUtils.indexOf(mTextArea.getText(), pSearchStr, pPosition);
		else result = StringUtils.indexOfIgnoreCase(mTextArea.getText(), pSearchStr, pPosition);

		return result;
	}

	public int findPrevTextFragment(String pString, int pPosition, boolean pIsCaseSensitive, boolean pIsWholeWord) {
		// Clamps the start to the last index where the whole string still fits, so text length 10
		// and search length 3 give a start of 7.
		int maxPos = mTextArea.getText().length() - pString.length();
		if (pPosition > maxPos) pPosition = maxPos;

		int result;
		if (pIsCaseSensitive) result = StringUtils.lastIndexOf(mTextArea.getText(), pString, pPosition);
		else result = StringUtils.lastIndexOfIgnoreCase(mTextArea.getText(), pString, pPosition);

		return result;
	}

	@Override
	protected void selectSequence(int pStart, int pEnd) {
		try {
			if(isValid()) {
				mHighlighter.highlight(new SearchTextPosition(pStart, pEnd));
				mFieldSearchModel.setTotalNumberOfMatch(mHighlighter.getTotalMatch());
				mFieldSearchModel.setCurrentSelectedMatch(mHighlighter.getCurrentMatchIndex());
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}	
	
	@Override
	public void replace() {
		// Replaces the selection only if verifySearchResult accepts the current search text.
		// Otherwise the selection is cleared, and next() runs in both cases.
		if(mHighlighter.verifySearchResult(mFieldSearchModel.getSearchText())) 
			mTextArea.replaceSelection(mFieldSearchModel.getReplaceText());
		else
			mHighlighter.reset();
		next();
	}
	
	@Override
	protected void populateView() {
		String selectedText = mTextArea.getSelectedText();
		// A blank or whitespace-only selection leaves the model's search text unchanged.
		if(StringUtils.isNotBlank(selectedText)) mFieldSearchModel.setSearchText(selectedText);
	}	

	@Override
	protected boolean isValid() {
		return mTextArea.getText() != null;
	}
	
	@Override
	protected int getSourceTextLength() {
		return mTextArea.getText().length();
	}

	private class TextFieldHighlighter extends Highlighter {

		@Override
		public void highlight(SearchTextPosition pSearchTextPosition) {
			if(mTextArea.getText() == null || pSearchTextPosition == null) return;
			
			mSearchTextPosition = pSearchTextPosition;
			
			// String.subSequence throws on an out-of-range position, and selectSequence catches
			// that and prints the trace.
			mFoundStr = mTextArea.getText().subSequence(mSearchTextPosition.getStartIndex(), mSearchTextPosition.getEndIndex()).toString();
			if(mFoundStr != null) mTextArea.select(pSearchTextPosition.getStartIndex(), pSearchTextPosition.getEndIndex());
			super.updateMatch();
		}

		@Override
		protected void reset() {
			mFoundStr = null;
			// Collapses the selection to an empty range at offset 0.
			mTextArea.select(0, 0);
		}
	}
}
