package com.drasatia.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

/**
 * A list and table cell renderer showing the value's text with every match of a pattern marked;
 * the pattern (a {@link Pattern}) is the client property {@link #HIGHLIGHT_PATTERN_PROPERTY} of the
 * list or table or of one of their ancestors. Shows at most the given number of lines.
 */
public class HighlightingCellRenderer extends JTextArea implements ListCellRenderer, TableCellRenderer {

    public static final String HIGHLIGHT_PATTERN_PROPERTY = "com.drasatia.swing.HighlightingCellRenderer.pattern";

    /**
     * The standard renderers serve only as prototypes. Their font, colours, opacity and border
     * (selection and focus included) are copied onto this text area.
     */
    private final DefaultListCellRenderer mListRenderer = new DefaultListCellRenderer();

    private final DefaultTableCellRenderer mTableRenderer = new DefaultTableCellRenderer();

    private final Highlighter.HighlightPainter mPainter;

    private final int mMaxLines;

    /**
     * @param pMaxLines the number of lines shown at most, or 0 for all.
     */
    protected HighlightingCellRenderer(Color pHighlight, int pMaxLines) {
        mPainter = new DefaultHighlighter.DefaultHighlightPainter(pHighlight);
        mMaxLines = pMaxLines;
        setEditable(false);
        ((DefaultHighlighter) getHighlighter()).setDrawsLayeredHighlights(false);
    }

    public Component getListCellRendererComponent(JList pList, Object pValue, int pIndex, boolean pSelected,
            boolean pFocused) {
        configureRenderer(mListRenderer.getListCellRendererComponent(pList, pValue, pIndex, pSelected, pFocused),
                pList, pValue, pSelected);
        // One instance renders every cell, so configureRenderer has to reset all state on each
        // call.
        return this;
    }

    public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pSelected,
            boolean pFocused, int pRow, int pColumn) {
        configureRenderer(mTableRenderer.getTableCellRendererComponent(pTable, pValue, pSelected, pFocused, pRow,
                pColumn), pTable, pValue, pSelected);
        return this;
    }

    /**
     * Takes the look of the standard renderer's component and shows the value with the matches of
     * the host's pattern marked.
     */
    protected void configureRenderer(Component pPrototypeRenderer, JComponent pHostComponent, Object pValue,
            boolean pSelected) {
        setFont(pPrototypeRenderer.getFont());
        setForeground(pPrototypeRenderer.getForeground());
        setBackground(pPrototypeRenderer.getBackground());
        setOpaque(pPrototypeRenderer.isOpaque());
        // The cast holds because both prototypes are standard label-based renderers.
        setBorder(((JComponent) pPrototypeRenderer).getBorder());
        setText(pValue == null ? "" : pValue.toString());
        // Clears the marks left by the previously rendered cell.
        getHighlighter().removeAllHighlights();
        final Pattern pattern = getPattern(pHostComponent);
        if (pattern != null) {
            final Matcher matcher = pattern.matcher(getText());
            // Every match is marked. Empty matches (start equals end) are dropped by highlight.
            while (matcher.find()) {
                highlight(matcher.start(), matcher.end());
            }
        }
    }

    /**
     * Marks the text from the start (inclusive) to the end (exclusive).
     */
    protected void highlight(int pStart, int pEnd) {
        // Empty or reversed ranges are ignored. A range outside the text surfaces as an
        // IllegalArgumentException.
        if (pStart < pEnd) {
            try {
                getHighlighter().addHighlight(pStart, pEnd, mPainter);
            } catch (BadLocationException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * @return the whole text.
     */
    @Override
    public String getToolTipText() {
        // Blank text gives no tooltip at all.
        return getText().trim().isEmpty() ? null : getText();
    }

    @Override
    public Dimension getPreferredSize() {
        final Dimension size = super.getPreferredSize();
        if (mMaxLines > 0) {
            final Insets insets = getInsets();
            // Only the height is capped. With 3 lines, a font height of 15 and insets of 2 and 2,
            // the cap is 49; shorter text keeps its own height.
            size.height = Math.min(size.height,
                    mMaxLines * getFontMetrics(getFont()).getHeight() + insets.top + insets.bottom);
        }
        return size;
    }

    private static Pattern getPattern(Component pHostComponent) {
        // The nearest ancestor holding a Pattern wins. Values of other types are skipped and the
        // search goes on upwards.
        for (Component component = pHostComponent; component != null; component = component.getParent()) {
            if (component instanceof JComponent) {
                final Object pattern = ((JComponent) component).getClientProperty(HIGHLIGHT_PATTERN_PROPERTY);
                if (pattern instanceof Pattern) {
                    return (Pattern) pattern;
                }
            }
        }
        return null;
    }
}
