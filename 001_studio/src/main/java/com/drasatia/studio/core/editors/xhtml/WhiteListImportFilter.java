package com.drasatia.studio.core.editors.xhtml;

import com.realobjects.edf.transfer.ImportFilter;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Keeps in imported XHTML only the (css) class names allowed for the field; an element left without
 * any loses its class attribute.
 */
public class WhiteListImportFilter implements ImportFilter {
    private final Set<String> mClassNames;

    /**
     * @param pClassNames the class names allowed for the field.
     */
    public WhiteListImportFilter(Set<String> pClassNames) {
        mClassNames = pClassNames;
    }

    @Override
    public void filter(Document pDocument) {
        // The live NodeList stays valid while only attributes change, since no elements are added
        // or removed.
        final NodeList elements = pDocument.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            final Element element = (Element) elements.item(i);
            if (!element.hasAttribute("class")) {
                continue;
            }
            final StringBuilder allowed = new StringBuilder();
            // split breaks on whitespace and drops empty tokens. For example, "a  x b" with a and
            // b allowed becomes "a b". Duplicates are kept.
            for (String className : StringUtils.split(element.getAttribute("class"))) {
                if (mClassNames.contains(className)) {
                    allowed.append(allowed.length() == 0 ? "" : " ").append(className);
                }
            }
            if (allowed.length() == 0) {
                element.removeAttribute("class");
            } else {
                element.setAttribute("class", allowed.toString());
            }
        }
    }
}
