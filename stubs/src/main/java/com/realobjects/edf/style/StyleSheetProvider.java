// Stand-in for RealObjects edit-on's StyleSheetProvider: whether the editor reads the style sheets of
// the document itself (the author sheets, which define its style-class actions); and the plain reader
// of CSS rules that the stand-in's style sheets go through.
package com.realobjects.edf.style;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StyleSheetProvider {

    private static final Pattern RULE = Pattern.compile("([^{}]*)\\{([^{}]*)\\}");

    private boolean mUseAuthorSheets;
    private boolean mObserveAuthorSheets;

    public void setUseAuthorSheets(boolean pUse) {
        mUseAuthorSheets = pUse;
    }

    public boolean isUseAuthorSheets() {
        return mUseAuthorSheets;
    }

    /**
     * Whether the author sheets are read again for each document, not only for the first.
     */
    public void setObserveAuthorSheets(boolean pObserve) {
        mObserveAuthorSheets = pObserve;
    }

    public boolean isObserveAuthorSheets() {
        return mObserveAuthorSheets;
    }

    /**
     * Reads the rules of a style sheet: each selector of a rule to its properties.
     */
    public static Map<String, Map<String, String>> parseRules(String pStyleSheet) {
        Map<String, Map<String, String>> rules = new LinkedHashMap<String, Map<String, String>>();
        Matcher rule = RULE.matcher(pStyleSheet.replaceAll("(?s)/\\*.*?\\*/", ""));
        while (rule.find()) {
            for (String selector : rule.group(1).split(",")) {
                Map<String, String> properties = rules.computeIfAbsent(selector.trim(),
                                                                        pKey -> new LinkedHashMap<String, String>());
                for (String declaration : rule.group(2).split(";")) {
                    int colon = declaration.indexOf(':');
                    if (colon > 0) {
                        properties.put(declaration.substring(0, colon).trim().toLowerCase(),
                                       declaration.substring(colon + 1).trim());
                    }
                }
            }
        }
        return rules;
    }
}
