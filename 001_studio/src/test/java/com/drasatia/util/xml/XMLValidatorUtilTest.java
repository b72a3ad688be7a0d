/*
 * Checks that XMLValidatorUtil.validateWithHtml5Entities accepts a fragment with several top-level
 * nodes and HTML5 named entities, and throws ParsingException for an unknown entity or an unclosed
 * element.
 */
package com.drasatia.util.xml;

import nu.xom.ParsingException;

import org.junit.Test;

public class XMLValidatorUtilTest {

    @Test
    public void aFragmentWithHTML5EntitiesIsValid() throws Exception {
        XMLValidatorUtil.validateWithHtml5Entities("<p>a&nbsp;b &amp; c&hellip;</p>text<p>&NewLine;&#160;</p>");
    }

    @Test(expected = ParsingException.class)
    public void anUnknownEntityIsInvalid() throws Exception {
        XMLValidatorUtil.validateWithHtml5Entities("<p>a&nosuchentity;b</p>");
    }

    @Test(expected = ParsingException.class)
    public void anUnclosedElementIsInvalid() throws Exception {
        // br is left unclosed, which XML rules reject even though HTML allows it.
        XMLValidatorUtil.validateWithHtml5Entities("<p>a<br>b</p>");
    }
}
