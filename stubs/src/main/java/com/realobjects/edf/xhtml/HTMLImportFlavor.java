// Stand-in for RealObjects edit-on's HTMLImportFlavor: imports HTML; markup that is not XML goes through
// JTidy first.
package com.realobjects.edf.xhtml;

import com.realobjects.edf.transfer.ImportFlavor;
import com.realobjects.edf.transfer.ImportParam;
import com.realobjects.edf.transfer.ImportResult;
import com.realobjects.util.text.XMLLoader;
import com.realobjects.xml.sourceloader.XMLProcessor;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.tidy.Tidy;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HTMLImportFlavor extends ImportFlavor {

    private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*)</body>");

    public HTMLImportFlavor() {
        super(HTMLImportFlavor.class.getName(), "text/html;class=java.lang.String", "HTML", "HTML markup");
        addDataFlavor("text/ro-html;class=java.lang.String");
    }

    @Override
    protected boolean createDocument(ImportParam pParam, ImportResult pResult) {
        String html = String.valueOf(pResult.getTransferData());
        Matcher body = BODY.matcher(html);
        try {
            try {
                pResult.setDocument(parse("<html><body>" + (body.find() ? body.group(1) : html) + "</body></html>"));
            } catch (SAXException e) {
                pResult.setDocument(parse(tidy(html)));
            }
        } catch (IOException | SAXException e) {
            return true;
        }
        return false;
    }

    private static Document parse(String pMarkup) throws IOException, SAXException {
        XMLLoader loader = new XMLLoader();
        loader.setXHTML(true);
        return new XMLProcessor().process(loader.load(new InputSource(new StringReader(pMarkup)))).getDocument();
    }

    private static String tidy(String pHTML) {
        Tidy tidy = new Tidy();
        tidy.setXHTML(true);
        tidy.setQuiet(true);
        tidy.setShowWarnings(false);
        tidy.setShowErrors(0);
        tidy.setForceOutput(true);
        tidy.setNumEntities(true);
        tidy.setDocType("omit");
        StringWriter xhtml = new StringWriter();
        tidy.parse(new StringReader(pHTML), xhtml);
        return xhtml.toString();
    }
}
