package com.drasatia.util.xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nu.xom.Builder;
import nu.xom.ParsingException;

import org.jsoup.nodes.Entities;

/**
 * Checks XML text.
 */
public final class XMLValidatorUtil {

    /**
     * Matches named references only; numeric ones such as &#160; are left to the parser.
     */
    private static final Pattern ENTITY_REFERENCE = Pattern.compile("&([A-Za-z][A-Za-z0-9]*);");

    private XMLValidatorUtil() {
    }

    /**
     * Checks that an XHTML fragment (any number of elements and text) is well-formed XML, taking
     * the HTML5 named character references ({@code &nbsp;} etc.) as declared.
     *
     * @throws ParsingException if it is not.
     */
    public static void validateWithHtml5Entities(String pXML) throws ParsingException, IOException {
        Matcher matcher = ENTITY_REFERENCE.matcher(pXML);
        // A single root lets several top-level elements and bare text parse.
        StringBuffer xml = new StringBuffer("<fragment>");
        while (matcher.find()) {
            // A known HTML5 name is replaced by &amp;, which is well-formed. Unknown names are
            // kept and fail unless XML predefines them.
            matcher.appendReplacement(xml, Entities.isNamedEntity(matcher.group(1)) ? "&amp;" : "$0");
        }
        matcher.appendTail(xml).append("</fragment>");
        // Parsed only to check well-formedness; the document is discarded.
        new Builder().build(new StringReader(xml.toString()));
    }
}
