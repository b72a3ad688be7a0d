/*
 * Checks that a MarkupHighlightingCellRenderer strips its markup tags from the shown text and
 * highlights both the marked parts and each match of the pattern stored as a client property on an
 * ancestor of the list.
 */
package com.drasatia.swing;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.text.Highlighter;

import org.junit.Test;

public class HighlightingCellRendererTest {

    @Test
    public void marksEveryMatchOfTheHostsPatternAndEveryMarkedUpPart() {
        final JPanel host = new JPanel();
        final JList list = new JList();
        host.add(list);
        host.putClientProperty(HighlightingCellRenderer.HIGHLIGHT_PATTERN_PROPERTY, Pattern.compile("(?i)ab"));
        final MarkupHighlightingCellRenderer renderer = new MarkupHighlightingCellRenderer(Color.YELLOW, 1, "em");

        // The shown text is "xab, y and AB". x at 0-1 and y at 5-6 come from the em tags, whose
        // case is ignored, and the case-insensitive ab matches at 1-3 and 11-13. The ranges are
        // sorted as strings, so 11-13 comes before 5-6.
        renderer.getListCellRendererComponent(list, "<em>x</em>ab, <EM>y</EM> and AB", 0, false, false);

        assertEquals("xab, y and AB", renderer.getText());
        final List<String> ranges = new ArrayList<String>();
        for (Highlighter.Highlight highlight : renderer.getHighlighter().getHighlights()) {
            ranges.add(highlight.getStartOffset() + "-" + highlight.getEndOffset());
        }
        Collections.sort(ranges);
        assertEquals("[0-1, 1-3, 11-13, 5-6]", ranges.toString());
    }
}
