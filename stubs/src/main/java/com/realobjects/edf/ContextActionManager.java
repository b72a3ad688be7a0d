// Stand-in for RealObjects edit-on's ContextActionManager: style sheets that name, per element, the
// context actions the editor offers there (property -ro-context-actions) and how the view shows
// elements; plugged into a kit, its rules apply to the kit's component.
package com.realobjects.edf;

import com.realobjects.edf.style.StyleSheetProvider;
import com.realobjects.util.dom.BoundaryContainer;
import com.realobjects.util.dom.BoundaryPoint;
import com.realobjects.xml.core.view.ViewRoot;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ContextActionManager {

    private static final String DATA = "data:text/css,";
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");

    private final Map<String, Map<String, String>> mRules = new LinkedHashMap<String, Map<String, String>>();
    private XMLEditorKit mKit;

    /**
     * Adds the rules of the style sheet at pURL (also a "data:text/css," URL).
     */
    public void addStyleSheet(String pURL) {
        String styleSheet;
        try {
            styleSheet = pURL.startsWith(DATA) ? pURL.substring(DATA.length())
                                               : IOUtils.toString(new URL(pURL), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read the style sheet " + pURL, e);
        }
        for (Map.Entry<String, Map<String, String>> rule : StyleSheetProvider.parseRules(styleSheet).entrySet()) {
            mRules.computeIfAbsent(rule.getKey(), pKey -> new LinkedHashMap<String, String>()).putAll(rule.getValue());
        }
        if (mKit != null) {
            mKit.getComponent().refresh(1);
        }
    }

    public void plug(XMLEditorKit pKit) {
        unPlug();
        mKit = pKit;
        pKit.getComponent().addStyleSheet(this);
    }

    public void unPlug() {
        if (mKit != null) {
            mKit.getComponent().removeStyleSheet(this);
            mKit = null;
        }
    }

    public Set<String> getContextActions(BoundaryPoint pPoint) {
        return getContextActions(pPoint.getContainer());
    }

    public Set<String> getContextActions(BoundaryContainer pRange) {
        Node node = pRange.getSingleNodeFragmentNode();
        return getContextActions(node != null ? node : pRange.getStartContainer());
    }

    Map<String, Map<String, String>> getRules() {
        return mRules;
    }

    private Set<String> getContextActions(Node pNode) {
        Set<String> actions = new LinkedHashSet<String>();
        for (Node node = pNode; node != null; node = node.getParentNode()) {
            if (node instanceof Element) {
                String value = ViewRoot.getStyle(mRules, (Element) node).get("-ro-context-actions");
                Matcher action = QUOTED.matcher(value == null ? "" : value);
                while (action.find()) {
                    actions.add(action.group(1));
                }
            }
        }
        return actions;
    }
}
