package com.drasatia.common.xml.filter.fieldcleaner;

import java.io.StringReader;
import java.io.StringWriter;

import org.w3c.tidy.Tidy;

/**
 * Cleans HTML into the content of a rich-text field with a configured JTidy instance.
 */
public class TidyFieldCleaner {

    /**
     * Must be set before clean is called.
     */
    private Tidy mTidy;

    public void setTidy(Tidy pTidy) {
        mTidy = pTidy;
    }

    /**
     * @return the content of the body of the cleaned document, as the tidy configuration writes it.
     */
    public String clean(String pHTML) {
        // Set on every call, so the output is always the body content whatever the injected
        // configuration says; the setting stays on the shared Tidy instance.
        mTidy.setPrintBodyOnly(true);
        StringWriter output = new StringWriter();
        mTidy.parse(new StringReader(pHTML), output);
        return output.toString();
    }
}
