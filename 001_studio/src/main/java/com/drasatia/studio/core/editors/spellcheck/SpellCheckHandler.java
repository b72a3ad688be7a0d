/*
 * Marks misspelled words in a text component with a red dashed double underline and adds a
 * spelling submenu to its popup menu. editHappened handles each document edit in two steps: it
 * shifts the stored word offsets to match the new text, then rechecks the edited range. The spell
 * checker returns a checked region, entries starting inside it are dropped, and new highlights are
 * added. mCurrentMisspelledWords pairs each highlight tag with its word, start and length, and
 * every other path reads or prunes it. The popup hooks insert the submenu for the word under the
 * caret when the popup opens and remove it when it closes. Nothing is checked until
 * setSpellChecker supplies a checker.
 */
package com.drasatia.studio.core.editors.spellcheck;

import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.spellcheck.DrasatiaSpellChecker;
import com.drasatia.studio.spellcheck.SpellCheckerResult;
import com.drasatia.studio.spellcheck.WordRegion;
import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.DocumentAdapter;
import com.drasatia.swing.LoginAwareApplication;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.DocumentEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.PlainDocument;
import javax.swing.text.Position;
import javax.swing.text.View;

import org.apache.commons.lang.Validate;

public class SpellCheckHandler extends DocumentAdapter implements
                                                       PopupMenuListener,
                                                       PropertyChangeListener {
    /**
     * One disabled item, shared by all instances and disabled in the static block, is added
     * whenever the checker offers no suggestions.
     */
    private static final JMenuItem sNoSpellingSuggestionMenu = new JMenuItem(
            LoginAwareApplication.getInstance().getContext().getResourceMap()
                                 .getString("com.drasatia.studio.core.editors.spellcheck.SpellCheckHandler.spelling.noSuggestionAvailable"));
    private static final Stroke DASHED_STROKE_1;
    private static final Stroke DASHED_STROKE_2;
    private static final Highlighter.HighlightPainter MISSPELLED_PAINTER;

    private JMenuItem mSpellingSuggestionMenu;
    private final JTextComponent mField;
    private DrasatiaSpellChecker mSpellChecker;
    /**
     * Copy-on-write iterators walk a snapshot, so the loops below can remove entries while
     * iterating without a ConcurrentModificationException.
     */
    private List<MisspelledWordInfo> mCurrentMisspelledWords = new CopyOnWriteArrayList<MisspelledWordInfo>();

    public SpellCheckHandler(JTextComponent pField) {
        Validate.notNull(pField, "You may not use a NULL JTextComponent");
        mField = pField;
        DefaultHighlighter highlighter = new DefaultHighlighter();
        // With layered highlights on, views call SquigglyHighlightPainter.paintLayer rather than
        // paint, which is why paint throws.
        highlighter.setDrawsLayeredHighlights(true);
        mField.setHighlighter(highlighter);
    }

    /**
     * Offsets are shifted before the recheck so stored entries match the new text. The full text
     * is passed, with the edit's offset and length telling the checker where to look.
     */
    protected void editHappened(DocumentEvent pDocumentEvent) {
        try {
            Document doc = pDocumentEvent.getDocument();
            fixMisspelledWordList(pDocumentEvent.getOffset(),
                                  pDocumentEvent.getLength(),
                                  pDocumentEvent.getType());
            spellCheck(doc.getText(0, doc.getLength()),
                       pDocumentEvent.getOffset(),
                       pDocumentEvent.getLength());
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent pEvent) {
        // Removes every highlight whose stored word equals the learned word exactly, which is
        // case-sensitive.
        if (pEvent.getPropertyName().equals("spellChecker.learnWord")) {
            String learnedWord = (String) pEvent.getNewValue();
            for (MisspelledWordInfo misspelledWord : mCurrentMisspelledWords) {
                if (learnedWord.equals(misspelledWord.mWord)) {
                    mField.getHighlighter()
                          .removeHighlight(misspelledWord.mHighlightTag);
                    mCurrentMisspelledWords.remove(misspelledWord);
                }
            }
        }
    }

    /**
     * A cancelled popup is cleaned up the same way as one that closes normally.
     */
    @Override
    public void popupMenuCanceled(PopupMenuEvent pEvent) {
        popupMenuWillBecomeInvisible(pEvent);
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent pEvent) {
        JPopupMenu popup = (JPopupMenu) pEvent.getSource();
        if (popup != null && mSpellingSuggestionMenu != null) {
            // Empties and detaches the submenu so the next opening builds a fresh one for the
            // current caret.
            mSpellingSuggestionMenu.removeAll();
            popup.remove(mSpellingSuggestionMenu);
        }
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent pEvent) {
        JPopupMenu popup = (JPopupMenu) pEvent.getSource();
        // Without a checker, or when the caret is not on a marked word, nothing is inserted.
        if (popup != null && mSpellChecker != null) {
            mSpellingSuggestionMenu = populateSpellingSuggestionsMenu();
            if (mSpellingSuggestionMenu != null) {
                popup.insert(mSpellingSuggestionMenu, 0);
            }
        }
    }

    /**
     * Uses the first entry whose range holds the caret, counting both ends: a word at 10 with
     * length 5 matches caret 10 through 15. Returns null when no entry matches.
     */
    private JMenuItem populateSpellingSuggestionsMenu() {
        JMenu spellingSuggestionsMenu = null;
        int index = mField.getCaretPosition();
        for (final MisspelledWordInfo highlight : mCurrentMisspelledWords) {
            if (index >= highlight.mStartIndex && index <= highlight.mStartIndex + highlight.mLength) {
                try {
                    spellingSuggestionsMenu =
                            new JMenu(ContentStudio.getInstance().getContext().getResourceMap()
                                                   .getString("com.drasatia.studio.core.editors.spellcheck.SpellCheckHandler.spelling.suggestions"));
                    final String wrongWord =
                        mField.getDocument().getText(highlight.mStartIndex,
                                                     highlight.mLength);
                    // Suggestions and the separator appear only for an editable field; the learn
                    // and ignore items are always added.
                    if (mField.isEditable()) {
                        List<String> suggestions =
                            mSpellChecker.getSuggestions(wrongWord);
                        if (!suggestions.isEmpty()) {
                            for (final String suggestion : suggestions) {
                                spellingSuggestionsMenu.add(new JMenuItem(new AbstractAction(suggestion) {

                                    @Override public void actionPerformed(ActionEvent pEvent) {
                                        try {
                                            Document doc =
                                                mField.getDocument();
                                            // PlainDocument replaces in one call; other documents
                                            // get a remove followed by an insert, each firing its
                                            // own edit event.
                                            if (doc instanceof PlainDocument) {
                                                PlainDocument document =
                                                    (PlainDocument) doc;
                                                // Uses the offsets stored when the menu was built.
                                                document.replace(highlight.mStartIndex,
                                                                 highlight.mLength,
                                                                 suggestion,
                                                                 null);
                                            } else {
                                                doc.remove(highlight.mStartIndex,
                                                           highlight.mLength);
                                                doc.insertString(highlight.mStartIndex,
                                                                 suggestion,
                                                                 null);
                                            }
                                        } catch (BadLocationException ex) {
                                            // Should not happen
                                        }
                                    }
                                }));
                            }
                        } else {
                            spellingSuggestionsMenu.add(sNoSpellingSuggestionMenu);
                        }
                        spellingSuggestionsMenu.addSeparator();
                    }
                    // The add and ignore items differ only in the dictionary level they pass to
                    // learnWord.
                    spellingSuggestionsMenu.add(new JMenuItem(new ConfiguredAction("com.drasatia.studio.core.editors.spellcheck.SpellCheckHandler.spelling.addToDictionary") {

                        @Override public void actionPerformed(ActionEvent pEvent) {
                            addToDictionary(wrongWord, highlight,
                                            1);
                        }
                    }));

                    spellingSuggestionsMenu.add(new JMenuItem(new ConfiguredAction("com.drasatia.studio.core.editors.spellcheck.SpellCheckHandler.spelling.ignore") {

                        @Override public void actionPerformed(ActionEvent pEvent) {
                            addToDictionary(wrongWord, highlight,
                                            2);
                        }
                    }));
                } catch (BadLocationException ex) {
                    // Should not happen
                }
                break;
            }
        }
        return spellingSuggestionsMenu;
    }

    /**
     * Removes only this entry and its highlight, not other marked occurrences of the same word.
     */
    private void addToDictionary(String pWord,
                                 MisspelledWordInfo pMisspelledWordInfo,
                                 int pDictionaryLevel) {
        mSpellChecker.learnWord(pWord, pDictionaryLevel);
        mField.getHighlighter().removeHighlight(pMisspelledWordInfo.mHighlightTag);
        mCurrentMisspelledWords.remove(pMisspelledWordInfo);
    }

    private void fixMisspelledWordList(int pOffset, int pLength,
                                       DocumentEvent.EventType pType) {
        // CHANGE events alter attributes, not text, so offsets stay as they are.
        if (pType == DocumentEvent.EventType.CHANGE) {
            return;
        }
        int changeLength =
            (pType == DocumentEvent.EventType.INSERT ? pLength : -pLength);
        Highlighter highlighter = mField.getHighlighter();
        for (MisspelledWordInfo misspelledWord : mCurrentMisspelledWords) {
            // Only entries starting after the edit move; an edit inside a word is left to the
            // recheck that follows.
            if (misspelledWord.mStartIndex > pOffset) {
                misspelledWord.mStartIndex += changeLength;
                // A start that ends up before the offset lay in the removed text. Removing 5 at
                // offset 10 drops a word at 12 (new start 7), but moves a word at 20 to 15.
                if (misspelledWord.mStartIndex < pOffset) {
                    highlighter.removeHighlight(misspelledWord.mHighlightTag);
                    mCurrentMisspelledWords.remove(misspelledWord);
                } else {
                    try {
                        highlighter.changeHighlight(misspelledWord.mHighlightTag,
                                                    misspelledWord.mStartIndex,
                                                    misspelledWord.mStartIndex +
                                                    misspelledWord.mLength);
                    } catch (BadLocationException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Reruns a full check with the current checker.
     */
    public void doSpellCheck() {
        setSpellChecker(mSpellChecker);
    }

    /**
     * Clears every entry and highlight, then checks the whole text from 0; a null checker only
     * clears.
     */
    public void setSpellChecker(DrasatiaSpellChecker pSpellChecker) {
        mSpellChecker = pSpellChecker;
        Document doc = mField.getDocument();
        try {
            mCurrentMisspelledWords.clear();
            mField.getHighlighter().removeAllHighlights();
            spellCheck(doc.getText(0, doc.getLength()), 0, doc.getLength());
        } catch (BadLocationException ex) {
            // Can't happen
        }
    }

    private void spellCheck(String pText, int pStartIndex, int pChangeLength) {
        if (mSpellChecker != null) {
            Highlighter highlighter = mField.getHighlighter();
            try {
                SpellCheckerResult spellCheckerResult =
                    mSpellChecker.getMisspelledWords(pText, pStartIndex,
                                                     pChangeLength);
                if (spellCheckerResult != null) {
                    // Word starts are relative to the checked region. With the region at 40, a
                    // word at 3 of length 4 is highlighted from 43 to 47.
                    List<WordRegion> misspelledWords =
                        spellCheckerResult.getMisspelledWords();
                    WordRegion checkedRegion =
                        spellCheckerResult.getCheckedRegion();
                    int end =
                        checkedRegion.getStart() + checkedRegion.getLength();
                    // Entries starting in the checked range are dropped before new ones are added,
                    // so rechecked words are not marked twice.
                    for (MisspelledWordInfo misspelledWord : mCurrentMisspelledWords) {
                        if (misspelledWord.mStartIndex >=
                            checkedRegion.getStart() &&
                            misspelledWord.mStartIndex < end) {
                            highlighter.removeHighlight(misspelledWord.mHighlightTag);
                            mCurrentMisspelledWords.remove(misspelledWord);
                        }
                    }

                    for (WordRegion misspelledWord : misspelledWords) {
                        int wordStart =
                            misspelledWord.getStart() + checkedRegion.getStart();
                        Object highlightTag =
                            highlighter.addHighlight(wordStart,
                                                     wordStart +
                                                     misspelledWord.getLength(),
                                                     MISSPELLED_PAINTER);
                        MisspelledWordInfo wordInfo =
                            new MisspelledWordInfo(highlightTag,
                                                   pText.substring(wordStart,
                                                                   wordStart +
                                                                   misspelledWord.getLength()),
                                                   wordStart,
                                                   misspelledWord.getLength());
                        mCurrentMisspelledWords.add(wordInfo);
                    }
                }
            } catch (BadLocationException canthappen) {
                throw new RuntimeException(canthappen);
            }
        }
    }

    /**
     * Draws two dashed lines one pixel apart with phases two apart, so each row's dashes fall into
     * the other's gaps.
     */
    public static class SquigglyHighlightPainter extends LayeredHighlighter.LayerPainter {
        private Color mColor;

        public SquigglyHighlightPainter(Color pColor) {
            mColor = pColor;
        }

        @Override
        public void paint(Graphics g, int pStartOffset, int pEndOffset,
                          Shape pBounds, JTextComponent pComponent) {
            // Never reached while the field's highlighter draws layered highlights, as set up in
            // the constructor.
            throw new RuntimeException("Never should be called");
        }

        @Override
        public Shape paintLayer(Graphics pGraphics, int pStartOffset,
                                int pEndOffset, Shape pBounds,
                                JTextComponent pComponent, View pView) {
            Graphics2D g = (Graphics2D) pGraphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                               RenderingHints.VALUE_ANTIALIAS_ON);
            Rectangle rectangle = null;
            try {
                // A highlight covering the whole view uses the view's bounds; a partial one asks
                // the view for the range's shape.
                if (pStartOffset == pView.getStartOffset() &&
                    pEndOffset == pView.getEndOffset()) {
                    rectangle =
                            (pBounds instanceof Rectangle ?
                             (Rectangle) pBounds :
                             pBounds.getBounds());
                } else {
                    Shape shape =
                        pView.modelToView(pStartOffset, Position.Bias.Forward,
                                          pEndOffset, Position.Bias.Backward,
                                          pBounds);
                    rectangle =
                            (shape instanceof Rectangle ? (Rectangle) shape :
                             shape.getBounds());
                }
                g.setColor(mColor);
                FontMetrics fm =
                    pComponent.getFontMetrics(pComponent.getFont());
                // One pixel below the text baseline: a rectangle at y 0 with height 16 and descent
                // 4 gives 13, and the second line is drawn at 14.
                int baseline = rectangle.y + rectangle.height -
                               fm.getDescent() + 1;
                g.setStroke(DASHED_STROKE_1);
                g.drawLine(rectangle.x, baseline,
                           rectangle.x + rectangle.width, baseline);
                g.setStroke(DASHED_STROKE_2);
                g.drawLine(rectangle.x, baseline + 1,
                           rectangle.x + rectangle.width, baseline + 1);
            } catch (Exception ex) {
                // This should not happen
                ex.printStackTrace();
            }
            // Returns the painted rectangle, or null if an exception came before it was set.
            return rectangle;
        }
    }

    /**
     * mStartIndex is moved in place by fixMisspelledWordList; the tag is what removes or moves the
     * highlight.
     */
    private static class MisspelledWordInfo {
        private Object mHighlightTag;
        private String mWord;
        private int mStartIndex;
        private int mLength;

        public MisspelledWordInfo(Object pHighlightTag, String pWord,
                                  int pStartIndex, int pLength) {
            super();
            mHighlightTag = pHighlightTag;
            mWord = pWord;
            mStartIndex = pStartIndex;
            mLength = pLength;
        }

        @Override
        public String toString() {
            return String.format("Word: '%s' Start: %s Length: %s", mWord,
                                 mStartIndex, mLength);
        }
    }

    static {
        sNoSpellingSuggestionMenu.setEnabled(false);

        // The pattern is 2 pixels on and 2 off; phases 1 and 3 shift the two rows by one dash.
        DASHED_STROKE_1 =
                new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL,
                                1, new float[] { 2, 2 }, 1);
        DASHED_STROKE_2 =
                new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL,
                                1, new float[] { 2, 2 }, 3);
        MISSPELLED_PAINTER =
                new SpellCheckHandler.SquigglyHighlightPainter(Color.RED);
    }
}
