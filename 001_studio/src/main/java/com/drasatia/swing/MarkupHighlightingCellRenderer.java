package com.drasatia.swing;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;

/**
 * A {@link HighlightingCellRenderer} for text marked up with a tag (as search snippets mark the
 * hits with "em"): shows the text without the tag and marks what the tag enclosed.
 */
public class MarkupHighlightingCellRenderer extends HighlightingCellRenderer {

    private final Pattern mMarkup;

    /**
     * @param pMarkupTag the name of the tag enclosing the text to mark.
     */
    public MarkupHighlightingCellRenderer(Color pHighlight, int pMaxLines, String pMarkupTag) {
        super(pHighlight, pMaxLines);
        final String tag = Pattern.quote(pMarkupTag);
        // The tag name is quoted, so regex characters in it are literal. The opening tag may carry
        // attributes. The lazy group ends at the first closing tag, across line breaks. For
        // example, "a <em>b</em> c" shows "a b c" with 2..3 marked.
        mMarkup = Pattern.compile("<" + tag + "(?:\\s[^>]*)?>(.*?)</" + tag + "\\s*>",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    @Override
    protected void configureRenderer(Component pPrototypeRenderer, JComponent pHostComponent, Object pValue,
            boolean pSelected) {
        final String value = pValue == null ? "" : pValue.toString();
        final StringBuilder text = new StringBuilder();
        final List<int[]> marked = new ArrayList<int[]>();
        final Matcher matcher = mMarkup.matcher(value);
        int end = 0;
        while (matcher.find()) {
            text.append(value, end, matcher.start());
            // Offsets are counted in the stripped text, since that is the text shown.
            marked.add(new int[] { text.length(), text.length() + matcher.group(1).length() });
            text.append(matcher.group(1));
            end = matcher.end();
        }
        text.append(value.substring(end));
        // Super sets the text and clears and applies the host's pattern first. The markup marks
        // come after so that clearing doesn't erase them.
        super.configureRenderer(pPrototypeRenderer, pHostComponent, text.toString(), pSelected);
        for (int[] range : marked) {
            highlight(range[0], range[1]);
        }
    }
}
