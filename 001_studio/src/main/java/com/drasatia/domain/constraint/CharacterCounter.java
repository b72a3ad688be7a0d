package com.drasatia.domain.constraint;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Counts the characters and words of a text value. The XHTML counter counts the text as it reads:
 * inline tags are left out, other tags (paragraphs, breaks, ...) and runs of white space count as
 * one space, entities as the character they stand for.
 */
public class CharacterCounter {

    private static final Pattern INLINE_TAG =
        Pattern.compile("</?(a|abbr|b|big|cite|code|em|i|q|s|small|span|strong|sub|sup|u)\\b[^>]*>");
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern WHITE_SPACE = Pattern.compile("[\\s\\u00a0]+");

    private final boolean mXHTML;

    public CharacterCounter(boolean pXHTML) {
        mXHTML = pXHTML;
    }

    public long getCharacterCount(Object pValue) {
        String text = getText(pValue);
        // Counts code points, so a surrogate pair counts as one character.
        return text.codePointCount(0, text.length());
    }

    public long getWordCount(Object pValue) {
        String text = getText(pValue).trim();
        return text.isEmpty() ? 0 : WHITE_SPACE.split(text).length;
    }

    private String getText(Object pValue) {
        if (pValue == null) {
            return "";
        }
        String text = pValue.toString();
        if (mXHTML) {
            // Inline tags go first, so "<b>wo</b>rd" stays one word; any tag left becomes a space.
            text = TAG.matcher(INLINE_TAG.matcher(text).replaceAll("")).replaceAll(" ");
            // Entities are decoded after the tags are gone, so a decoded &lt; never counts as a
            // tag.
            text = WHITE_SPACE.matcher(StringEscapeUtils.unescapeHtml(text)).replaceAll(" ").trim();
        }
        return text;
    }
}
