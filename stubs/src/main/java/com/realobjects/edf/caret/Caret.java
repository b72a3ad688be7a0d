// Stand-in for RealObjects edit-on's Caret: the caret and selection of an editor component, as view
// indexes and as DOM positions.
package com.realobjects.edf.caret;

import com.realobjects.util.dom.BoundaryContainer;
import com.realobjects.util.dom.BoundaryPoint;
import com.realobjects.xml.core.view.ViewRoot;

import java.awt.Point;
import java.awt.geom.Rectangle2D;

import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

public class Caret {

    private final JTextComponent mPane;
    private final ViewRoot mView;

    public Caret(JTextComponent pPane, ViewRoot pView) {
        mPane = pPane;
        mView = pView;
    }

    public BoundaryPoint getDot() {
        return mView.getPoint(mPane.getCaretPosition(), false);
    }

    public int getDotIndex() {
        return mPane.getCaretPosition();
    }

    public void setDotIndex(int pIndex) {
        mPane.setCaretPosition(Math.max(0, Math.min(pIndex, mPane.getDocument().getLength())));
    }

    /**
     * The top left of the caret, or null if it is not laid out.
     */
    public Point getDotPosition() {
        Rectangle2D bounds = bounds(getDotIndex());
        return bounds == null ? null : new Point((int) bounds.getX(), (int) bounds.getY());
    }

    public boolean hasSelection() {
        return mPane.getSelectionStart() != mPane.getSelectionEnd();
    }

    /**
     * The selected range (collapsed at the caret without a selection), or null without a document.
     */
    public BoundaryContainer getSelection() {
        if (mView.getPoint(0, false) == null) {
            return null;
        }
        return mView.getViewCharSequence().getBoundaryContainer(getSelectionStartIndex(), getSelectionEndIndex());
    }

    /**
     * The selected text (without the characters that stand for replaced elements), or null.
     */
    public String getSelectedText() {
        String text = mPane.getSelectedText();
        return text == null ? null : text.replace("\uFFFC", "");
    }

    public int getSelectionStartIndex() {
        return mPane.getSelectionStart();
    }

    public int getSelectionEndIndex() {
        return mPane.getSelectionEnd();
    }

    public SelectionDescriptor getSelectionDescriptor() {
        return new SelectionDescriptor(mPane.getCaret().getDot(), mPane.getCaret().getMark());
    }

    public void select(SelectionDescriptor pDescriptor) {
        select(pDescriptor.mMark, pDescriptor.mDot);
    }

    public void select(BoundaryContainer pRange) {
        BoundaryPoint start = pRange.getStartBoundaryPoint();
        BoundaryPoint end = pRange.getEndBoundaryPoint();
        select(mView.getIndex(start.getContainer(), start.getOffset()), mView.getIndex(end.getContainer(), end.getOffset()));
    }

    /**
     * Moves the caret to the view point; on a replaced element (an image) it selects the element.
     */
    public void moveToPoint(Point pPoint) {
        if (pPoint == null) {
            return;
        }
        int index = mPane.viewToModel2D(pPoint);
        for (int i = index; i >= index - 1 && i >= 0; i--) {
            Rectangle2D start = bounds(i);
            Rectangle2D end = bounds(i + 1);
            if (mView.getReplacedElement(i) != null && start != null && end != null && end.getX() > start.getX()
                && new Rectangle2D.Double(start.getX(), start.getY(), end.getX() - start.getX(), start.getHeight())
                       .contains(pPoint)) {
                select(i, i + 1);
                return;
            }
        }
        setDotIndex(index);
    }

    public void moveDocumentStart() {
        setDotIndex(0);
    }

    private void select(int pMark, int pDot) {
        int length = mPane.getDocument().getLength();
        mPane.setCaretPosition(Math.max(0, Math.min(pMark, length)));
        mPane.moveCaretPosition(Math.max(0, Math.min(pDot, length)));
    }

    private Rectangle2D bounds(int pIndex) {
        try {
            return pIndex <= mPane.getDocument().getLength() ? mPane.modelToView2D(pIndex) : null;
        } catch (BadLocationException e) {
            return null;
        }
    }
}
