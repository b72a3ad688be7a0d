/*
 * Tests that W3CDOMSerializer writes one element of a parsed XHTML document as text, without the
 * namespace declaration of the html element. A quote in an attribute becomes &quot;, < and & in
 * text stay escaped, and an empty element is written in short form.
 */
package com.drasatia.common.util.xml;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class W3CDOMSerializerTest {

    @Test
    public void theBodyIsWrittenAsTheDOMHoldsIt() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // A namespace-aware parse gives the elements the XHTML namespace, so the expected output
        // shows that the serializer does not write it.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(
                "<html xmlns='http://www.w3.org/1999/xhtml'><body><p class='a&quot;b'>x &lt; y &amp; z</p><br/></body></html>")));

        StringWriter writer = new StringWriter();
        // Only the body element is written, not the whole document.
        new W3CDOMSerializer(writer).serialize(document.getElementsByTagName("body").item(0));
        assertEquals("<body><p class=\"a&quot;b\">x &lt; y &amp; z</p><br/></body>", writer.toString());
    }
}
