/*
 * Finds, selects and replaces occurrences of a search string in a JXMLComponent's view text. The
 * inner JXMLComponentCharacterSequence exposes the component's view character sequence as an
 * editable sequence, turning index ranges into boundary containers for caret selection and
 * Replacement edits. Searching runs through StringToolkit over that sequence, and selectSequence
 * has the inner highlighter select a range and record the matched text. replace rewrites the
 * recorded range through replaceSingle, while bulk replacement expects startMultiReplacement, then
 * replaceMulti for each match, then endMultiReplacement, all sharing one Replacement.
 */
package com.drasatia.studio.core.search.field;

import com.realobjects.edf.JXMLComponent;
import com.realobjects.edf.editop.Replacement;
import com.realobjects.util.StringToolkit;
import com.realobjects.util.dom.BoundaryContainer;
import com.realobjects.util.swing.FindPanel;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class XHTMLFieldSearchManager extends AbstractFieldSearchManager {

	/**
	 * Created once in the constructor, and checkCharSequenceIsInstalled and isValid guard against
	 * it being null.
	 */
	FindPanel.EditableCharSequence mCharSequence = null;
	private JXMLComponent mComponent;
	/**
	 * One Replacement is reused by every single and multi replacement, so its range is set again
	 * before each perform.
	 */
	private Replacement mReplacement = null;
	
	public XHTMLFieldSearchManager(JXMLComponent pComponent) {
		super(pComponent);
		mComponent = pComponent;
		mCharSequence = new JXMLComponentCharacterSequence();
		mReplacement = new Replacement(mComponent.getEditorKit());
		mHighlighter = new XhtmlFieldHighlighter();
	}

	private void checkCharSequenceIsInstalled() {
		Objects.requireNonNull(mCharSequence, "char sequence is not installed");
	}

	@Override
	public void replace() {
		if(mHighlighter.verifySearchResult(mFieldSearchModel.getSearchText())) {
			// The recorded highlight supplies the positions, and the text captured when it was
			// highlighted is passed as the search string.
			final SearchTextPosition curr = mHighlighter.getCurrentHighlight();
			mCharSequence.replaceSingle(curr.getStartIndex(), curr.getEndIndex(), mHighlighter.getFoundMatchStr(), mFieldSearchModel.getReplaceText());
		} 
		else
			mHighlighter.reset();
		next();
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

	public void findTextFragment(String pSearchStr, boolean pIsCaseSensitive, boolean pIsWholeWord, List<SearchTextPosition> pCollection) {
		checkCharSequenceIsInstalled();

		Objects.requireNonNull(pSearchStr, "argument can't be null");
		if(pCollection == null) return;
		// An empty search string returns with no matches before any search runs.
		if(pSearchStr.isEmpty()) return;
		
		int idx = 0;
		int searchPos = 0;

		// Each hit moves the start to its end, so matches never overlap: "abab" searched for "ab"
		// yields [0,2) then [2,4).
		for (; searchPos <= mCharSequence.length();) {
			idx = findNextTextFragment(pSearchStr, searchPos, pIsCaseSensitive, pIsWholeWord);
			
			if(0 > idx) break;
			
			int len = pSearchStr.length();
			pCollection.add(new SearchTextPosition(idx, (idx + len)));
			searchPos = idx + len;
		}
	}

	public int findNextTextFragment(String pSearchStr, int pPosition, boolean pIsCaseSensitive, boolean pIsWholeWord) {
		int result;
		checkCharSequenceIsInstalled();
		if(pPosition < 0) pPosition = 0;
		result = StringToolkit.indexOf(mCharSequence, pPosition, pSearchStr, pIsCaseSensitive);
		return result;
	}

	public int findPrevTextFragment(String pString, int pPosition, boolean pIsCaseSensitive, boolean pIsWholeWord) {
		int result;
		checkCharSequenceIsInstalled();
		// Same clamp as the plain-text search: length 10 and a 3-character string give a start of
		// at most 7.
		int maxPos = mCharSequence.length() - pString.length();
		if (pPosition > maxPos) pPosition = maxPos;
		result = StringToolkit.lastIndexOf(mCharSequence, pPosition, pString, pIsCaseSensitive);
		return result;
	}

	@Override
	protected void populateView() {
		String selectedText = mComponent.getCaret().getSelectedText();
		if(StringUtils.isNotBlank(selectedText)) mFieldSearchModel.setSearchText(selectedText);
	}
	
	@Override
	protected boolean isValid() {
		return mCharSequence != null;
	}

	@Override
	protected int getSourceTextLength() {
		return mCharSequence.length();
	}

	/**
	 * Every method fetches the view character sequence from the view root on each call instead of
	 * holding a reference to it.
	 */
	public class JXMLComponentCharacterSequence implements FindPanel.EditableCharSequence {

		@Override
		public char charAt(int pIndex) {
			return mComponent.getViewRoot().getViewCharSequence().charAt(pIndex);
		}

		@Override
		public int length() {
			return mComponent.getViewRoot().getViewCharSequence().length();
		}

		/**
		 * The index range is converted to a boundary container, the form the caret's select takes.
		 */
		@Override
		public void select(int pStartIndex, int pEndIndex) {
			mComponent.getCaret().select(mComponent.getViewRoot().getViewCharSequence().getBoundaryContainer(pStartIndex, pEndIndex));
		}

		/**
		 * Sets both undo types to 2 before performing, the same values endMultiReplacement
		 * restores after a batch.
		 */
		@Override
		public void replaceSingle(int pStartIndex, int pEndIndex, String pSearchStr, String pReplaceStr) {
			BoundaryContainer range = mComponent.getViewRoot().getViewCharSequence().getBoundaryContainer(pStartIndex, pEndIndex);
			mReplacement.setRange(range);
			mReplacement.setNodeByString(pReplaceStr);
			mReplacement.setStartUndoType(2);
			mReplacement.setEndUndoType(2);
			mReplacement.perform();
		}

		/**
		 * Opens an undo point and sets both undo types to 0 for the replaceMulti calls that
		 * follow.
		 */
		public void startMultiReplacement(String pSearchStr, String pReplaceStr) {
			mReplacement.performStartUndoPoint();
			mReplacement.setStartUndoType(0);
			mReplacement.setEndUndoType(0);
		}

		/**
		 * Sets only range and content, so the undo types stay as startMultiReplacement left them;
		 * this relies on being called between start and end.
		 */
		public void replaceMulti(int pStartIndex, int pEndIndex, String pReplaceStr) {
			BoundaryContainer range = mComponent.getViewRoot().getViewCharSequence().getBoundaryContainer(pStartIndex, pEndIndex);
			mReplacement.setRange(range);
			mReplacement.setNodeByString(pReplaceStr);
			mReplacement.perform();
		}

		/**
		 * Restores the undo types to 2, the values replaceSingle uses, before closing the undo
		 * point.
		 */
		public void endMultiReplacement() {
			mReplacement.setStartUndoType(2);
			mReplacement.setEndUndoType(2);
			mReplacement.performEndUndoPoint();
		}
		@Override
		public CharSequence subSequence(int pStartIndex, int pEndIndex) {
			return mComponent.getViewRoot().getViewCharSequence().subSequence(pStartIndex, pEndIndex);
		}
	}

	private class XhtmlFieldHighlighter extends Highlighter {

		@Override
		public void highlight(SearchTextPosition pSearchTextPosition) {
			if(mCharSequence == null || pSearchTextPosition == null) return;
			
			mSearchTextPosition = pSearchTextPosition;
			// subSequence over the view text gives the matched string that replace later passes to
			// replaceSingle.
			mFoundStr = mCharSequence.subSequence(mSearchTextPosition.getStartIndex(), mSearchTextPosition.getEndIndex()).toString();
			if(mFoundStr != null) {
				mCharSequence.select(pSearchTextPosition.getStartIndex(), pSearchTextPosition.getEndIndex());
			}	
			super.updateMatch();
		}

		@Override
		protected void reset() {
			mFoundStr = null;
			mCharSequence.select(0, 0);
		}
	}
}
