/*
 * Checks that the import filter keeps only whitelisted style classes in pasted markup, and drops
 * the class attribute when none of its classes is kept.
 */
package com.drasatia.studio.core.editors.xhtml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.StringReader;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class WhiteListImportFilterTest {

    @Test
    public void pastedMarkupKeepsOnlyTheFieldsStyleClasses() throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
            "<html><body><p class='MsoNormal  quote'>a <span class='MsoFoo'>b</span></p></body></html>")));

        // Only "quote" is whitelisted, so "MsoNormal  quote", with two spaces, becomes "quote",
        // and the span's single class is removed along with its attribute.
        new WhiteListImportFilter(Collections.singleton("quote")).filter(document);

        assertEquals("quote", ((Element) document.getElementsByTagName("p").item(0)).getAttribute("class"));
        assertFalse(((Element) document.getElementsByTagName("span").item(0)).hasAttribute("class"));
    }
}
