// Stand-in for RealObjects edit-on's XMLLoader: reads markup; for XHTML it turns the named HTML entities
// (&nbsp; ...) into character references, so that an XML parser takes them.
package com.realobjects.util.text;

import java.io.IOException;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.xml.sax.InputSource;

public class XMLLoader {

    private static final Pattern ENTITY = Pattern.compile("&([a-zA-Z][a-zA-Z0-9]*);");

    private boolean mXHTML;

    public void setXHTML(boolean pXHTML) {
        mXHTML = pXHTML;
    }

    /**
     * Reads the markup of a source that has a character stream.
     */
    public XMLSource load(InputSource pSource) throws IOException {
        try (Reader reader = pSource.getCharacterStream()) {
            String text = IOUtils.toString(reader);
            return new XMLSource(mXHTML ? replaceEntities(text) : text);
        }
    }

    private static String replaceEntities(String pText) {
        Matcher matcher = ENTITY.matcher(pText);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            String character = StringEscapeUtils.unescapeHtml(matcher.group());
            boolean known = !character.equals(matcher.group()) && !name.matches("lt|gt|amp|quot|apos");
            matcher.appendReplacement(result, known ? "&#" + character.codePointAt(0) + ";" : "$0");
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
