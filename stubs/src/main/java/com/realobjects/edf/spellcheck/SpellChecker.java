// Stand-in for RealObjects edit-on's spell checker of an editor component: runs the component's spell
// check engine over the view text and underlines the misspelled words.
package com.realobjects.edf.spellcheck;

import com.realobjects.edf.JXMLComponent;
import com.realobjects.util.dom.BoundaryPoint;
import com.realobjects.xml.core.view.ViewRoot;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

import org.w3c.dom.Node;

public class SpellChecker {

    private static final Highlighter.HighlightPainter SQUIGGLE = (pGraphics, pStart, pEnd, pBounds, pPane) -> {
        try {
            Rectangle2D start = pPane.modelToView2D(pStart);
            Rectangle2D end = pPane.modelToView2D(pEnd);
            int y = (int) (start.getY() + start.getHeight()) - 3;
            pGraphics.setColor(Color.RED);
            for (int x = (int) start.getX(); x < (int) end.getX(); x += 4) {
                pGraphics.drawLine(x, y, x + 2, y + 2);
                pGraphics.drawLine(x + 2, y + 2, x + 4, y);
            }
        } catch (BadLocationException e) {
            // the view has changed: the next check underlines again
        }
    };

    private final JXMLComponent mComponent;
    private final JTextComponent mPane;
    private final Timer mTimer;
    private final List<int[]> mWords = new ArrayList<int[]>();
    // per text node, the words the user chose to ignore there
    private final Map<Node, Set<String>> mIgnored = new WeakHashMap<Node, Set<String>>();
    private boolean mEnabled;

    public SpellChecker(JXMLComponent pComponent, JTextComponent pPane) {
        mComponent = pComponent;
        mPane = pPane;
        mTimer = new Timer(300, pEvent -> check());
        mTimer.setRepeats(false);
    }

    public void setEnabled(boolean pEnabled) {
        mEnabled = pEnabled;
        check();
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void removeAllMisspelledMarker() {
        mWords.clear();
        for (Highlighter.Highlight highlight : mPane.getHighlighter().getHighlights()) {
            if (highlight.getPainter() == SQUIGGLE) {
                mPane.getHighlighter().removeHighlight(highlight);
            }
        }
    }

    public SpellCheckMenuItemBuilder getMenuItemBuilder(BoundaryPoint pPoint) {
        return new SpellCheckMenuItemBuilder(this);
    }

    /**
     * Checks again shortly: the view has changed.
     */
    public void viewChanged() {
        if (mEnabled) {
            mTimer.restart();
        }
    }

    SpellCheckEngine getEngine() {
        return mComponent.getSpellCheckEngine();
    }

    /**
     * The {start, end} of the misspelled word at pPoint, or null.
     */
    int[] getWord(BoundaryPoint pPoint) {
        int index = mComponent.getViewRoot().getIndex(pPoint.getContainer(), pPoint.getOffset());
        for (int[] word : mWords) {
            if (word[0] <= index && index <= word[1]) {
                return word;
            }
        }
        return null;
    }

    String getText(int[] pWord) {
        return mComponent.getViewRoot().getViewCharSequence().subSequence(pWord[0], pWord[1]).toString();
    }

    void ignore(int[] pWord) {
        mIgnored.computeIfAbsent(mComponent.getViewRoot().getPoint(pWord[0], true).getContainer(),
                                 pNode -> new HashSet<String>()).add(getText(pWord));
        check();
    }

    void learn(int[] pWord) {
        getEngine().learnWord(getText(pWord));
        check();
    }

    void replace(int[] pWord, String pReplacement) {
        mComponent.getEditorKit().replaceNode(pWord[0], pWord[1], mComponent.getEditorKit().createTextNode(pReplacement),
                                              "Spelling");
    }

    private void check() {
        removeAllMisspelledMarker();
        SpellCheckEngine engine = getEngine();
        if (!mEnabled || engine == null || !mComponent.isInitialized()) {
            return;
        }
        ViewRoot view = mComponent.getViewRoot();
        String text = view.getViewCharSequence().toString();
        for (int[] word : engine.getMisspelledWords(text)) {
            BoundaryPoint start = view.getPoint(word[0], true);
            Set<String> ignored = start == null ? null : mIgnored.get(start.getContainer());
            if (ignored == null || !ignored.contains(text.substring(word[0], word[1]))) {
                mWords.add(word);
                try {
                    mPane.getHighlighter().addHighlight(word[0], word[1], SQUIGGLE);
                } catch (BadLocationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
