// Stand-in for RealObjects edit-on's StyleTemplateManager: holds the style sheet provider of a kit.
package com.realobjects.edf.style;

public class StyleTemplateManager {

    private final StyleSheetProvider mProvider = new StyleSheetProvider();

    public StyleSheetProvider getProvider() {
        return mProvider;
    }
}
