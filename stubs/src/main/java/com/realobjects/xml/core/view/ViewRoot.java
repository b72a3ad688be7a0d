// Stand-in for RealObjects edit-on's ViewRoot: the view of a document body. It renders the body into a
// Swing styled document (one view character per text character, a line break between blocks, a tab
// between table cells, one character per replaced element) and maps view indexes to DOM positions and
// back.
package com.realobjects.xml.core.view;

import com.realobjects.util.dom.BoundaryContainer;
import com.realobjects.util.dom.BoundaryPoint;

import java.awt.Color;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import javax.swing.Icon;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class ViewRoot {

    private static final Set<String> BLOCKS = new HashSet<String>(Arrays.asList(
        "address", "blockquote", "body", "dd", "div", "dl", "dt", "h1", "h2", "h3", "h4", "h5", "h6", "li", "ol",
        "p", "pre", "table", "tbody", "td", "tfoot", "th", "thead", "tr", "ul"));
    // elements whose whitespace-only text is layout of the source only
    private static final Set<String> CONTAINERS = new HashSet<String>(Arrays.asList(
        "body", "dl", "ol", "table", "tbody", "tfoot", "thead", "tr", "ul"));
    private static final Set<String> HIDDEN = new HashSet<String>(Arrays.asList("head", "script", "style", "title"));
    private static final String[] HEADING_SCALES = {"2", "1.5", "1.17", "1", "0.83", "0.67"};
    private static final int DEFAULT_WIDTH = 200;
    private static final int TEXT = 0;
    private static final int REPLACED = 1;
    private static final int EMPTY = 2;

    private final JTextComponent mPane;
    private final List<int[]> mBounds = new ArrayList<int[]>();
    private final List<Node> mNodes = new ArrayList<Node>();
    private final StringBuilder mText = new StringBuilder();
    private DefaultStyledDocument mDocument;
    private List<Object[]> mParagraphs;
    private char mSeparator;

    private final ViewCharSequence mCharSequence = new ViewCharSequence() {
        public int length() {
            return mText.length();
        }

        public char charAt(int pIndex) {
            return mText.charAt(pIndex);
        }

        public CharSequence subSequence(int pStart, int pEnd) {
            return mText.subSequence(pStart, pEnd);
        }

        @Override
        public String toString() {
            return mText.toString();
        }

        @Override
        public BoundaryContainer getBoundaryContainer(int pStart, int pEnd) {
            return new BoundaryContainer(getPoint(pStart, pStart != pEnd), getPoint(pEnd, false));
        }
    };

    public ViewRoot(JTextComponent pPane) {
        mPane = pPane;
    }

    public static boolean isBlock(Node pNode) {
        return pNode instanceof Element && BLOCKS.contains(pNode.getNodeName().toLowerCase());
    }

    /**
     * False for whitespace between the blocks of a container, which the view leaves out.
     */
    public static boolean isRendered(Text pText) {
        Node parent = pText.getParentNode();
        return parent == null || !CONTAINERS.contains(parent.getNodeName().toLowerCase())
               || !pText.getData().trim().isEmpty();
    }

    /**
     * Renders pBody.
     *
     * @param pStyles the style sheet rules: selector ("p", ".c", "span.c") to CSS properties
     * @param pReplaced the icon that shows an element with the given style as one character, or null
     */
    public StyledDocument render(Element pBody, Map<String, Map<String, String>> pStyles,
                                 BiFunction<Element, Map<String, String>, Icon> pReplaced) {
        mBounds.clear();
        mNodes.clear();
        mText.setLength(0);
        mSeparator = 0;
        mParagraphs = new ArrayList<Object[]>();
        mDocument = new DefaultStyledDocument();
        if (pBody != null) {
            SimpleAttributeSet attributes = new SimpleAttributeSet();
            StyleConstants.setFontFamily(attributes, mPane.getFont().getFamily());
            StyleConstants.setFontSize(attributes, mPane.getFont().getSize());
            style(pBody, getStyle(pStyles, pBody), attributes);
            SimpleAttributeSet bodyParagraph = new SimpleAttributeSet();
            mParagraphs.add(new Object[] {0, 0, bodyParagraph});
            walk(pBody, attributes, pStyles, pReplaced, 0);
            align(pBody, getStyle(pStyles, pBody), bodyParagraph);
            mParagraphs.get(0)[1] = mText.length();
            for (Object[] paragraph : mParagraphs) {
                mDocument.setParagraphAttributes((Integer) paragraph[0], (Integer) paragraph[1],
                                                 (SimpleAttributeSet) paragraph[2], false);
            }
        }
        return mDocument;
    }

    public ViewCharSequence getViewCharSequence() {
        return mCharSequence;
    }

    /**
     * The width the view has (before its first layout, a narrow default: it wraps to any width).
     */
    public int getWidth() {
        return mPane.getWidth() > 0 ? mPane.getWidth() : DEFAULT_WIDTH;
    }

    /**
     * The height of the view laid out at its width.
     */
    public int getHeight() {
        Insets insets = mPane.getInsets();
        View root = mPane.getUI().getRootView(mPane);
        root.setSize(Math.max(getWidth() - insets.left - insets.right, 1), Integer.MAX_VALUE);
        return (int) root.getPreferredSpan(View.Y_AXIS) + insets.top + insets.bottom;
    }

    /**
     * The DOM position at a view index; where two nodes meet there, pForward picks the later one.
     */
    public BoundaryPoint getPoint(int pIndex, boolean pForward) {
        int found = -1;
        for (int i = 0; i < mNodes.size() && mBounds.get(i)[0] <= pIndex; i++) {
            if (pIndex <= mBounds.get(i)[1] || i == mNodes.size() - 1) {
                found = i;
                if (!pForward) {
                    break;
                }
            }
        }
        if (found < 0) {
            return mNodes.isEmpty() ? null : new BoundaryPoint(mNodes.get(0), 0);
        }
        Node node = mNodes.get(found);
        int[] bounds = mBounds.get(found);
        int kind = bounds[2];
        if (kind == TEXT) {
            return new BoundaryPoint(node, Math.min(pIndex, bounds[1]) - bounds[0]);
        } else if (kind == EMPTY) {
            return new BoundaryPoint(node, 0);
        }
        int index = 0;
        for (Node n = node.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
            index++;
        }
        return new BoundaryPoint(node.getParentNode(), pIndex <= bounds[0] ? index : index + 1);
    }

    /**
     * The view index of a DOM position.
     */
    public int getIndex(Node pContainer, int pOffset) {
        if (pContainer instanceof Text) {
            int i = mNodes.indexOf(pContainer);
            if (i >= 0) {
                return Math.min(mBounds.get(i)[0] + pOffset, mBounds.get(i)[1]);
            }
        }
        Node target = pContainer.getChildNodes().item(pOffset);
        int last = -1;
        for (int i = 0; i < mNodes.size(); i++) {
            Node node = mNodes.get(i);
            if (target != null && (node == target || follows(target, node))) {
                return mBounds.get(i)[0];
            } else if (target == null && (node == pContainer
                                          || (pContainer.compareDocumentPosition(node) & Node.DOCUMENT_POSITION_CONTAINED_BY) != 0)) {
                last = mBounds.get(i)[1];
            } else if (target == null && follows(pContainer, node)) {
                return last >= 0 ? last : mBounds.get(i)[0];
            }
        }
        return last >= 0 ? last : mText.length();
    }

    /**
     * The element shown as the replaced character at pIndex, or null.
     */
    public Element getReplacedElement(int pIndex) {
        for (int i = 0; i < mNodes.size(); i++) {
            if (mBounds.get(i)[2] == REPLACED && mBounds.get(i)[0] == pIndex) {
                return (Element) mNodes.get(i);
            }
        }
        return null;
    }

    private static boolean follows(Node pNode, Node pOther) {
        return (pNode.compareDocumentPosition(pOther) & Node.DOCUMENT_POSITION_FOLLOWING) != 0;
    }

    private void walk(Node pParent, SimpleAttributeSet pAttributes, Map<String, Map<String, String>> pStyles,
                      BiFunction<Element, Map<String, String>, Icon> pReplaced, int pDepth) {
        for (Node node = pParent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Text) {
                if (isRendered((Text) node)) {
                    add(((Text) node).getData().replace('\n', ' ').replace('\r', ' ').replace('\t', ' '), pAttributes,
                        node, TEXT);
                }
                continue;
            }
            if (!(node instanceof Element) || HIDDEN.contains(node.getNodeName().toLowerCase())) {
                continue;
            }
            Element element = (Element) node;
            String name = element.getNodeName().toLowerCase();
            Map<String, String> style = getStyle(pStyles, element);
            SimpleAttributeSet attributes = new SimpleAttributeSet(pAttributes);
            style(element, style, attributes);
            Icon icon = pReplaced.apply(element, style);
            if (icon != null) {
                StyleConstants.setIcon(attributes, icon);
                add("\uFFFC", attributes, element, REPLACED);
            } else if ("br".equals(name)) {
                add("\n", pAttributes, element, REPLACED);
            } else if (!isBlock(element)) {
                walk(element, attributes, pStyles, pReplaced, pDepth);
            } else {
                Node previous = element.getPreviousSibling();
                while (previous != null && !(previous instanceof Element)) {
                    previous = previous.getPreviousSibling();
                }
                boolean cell = name.matches("t[dh]") && previous != null && previous.getNodeName().matches("(?i)t[dh]");
                if (cell && mText.length() > 0) {
                    mSeparator = '\t';
                } else {
                    separate();
                }
                // the block starts after the separator its content will bring
                int start = mText.length() + (mSeparator != 0 ? 1 : 0);
                int nodes = mNodes.size();
                SimpleAttributeSet paragraph = new SimpleAttributeSet();
                mParagraphs.add(new Object[] {start, 0, paragraph});
                Object[] slot = mParagraphs.get(mParagraphs.size() - 1);
                int depth = pDepth + (name.matches("ul|ol|blockquote") ? 1 : 0);
                walk(element, attributes, pStyles, pReplaced, depth);
                if (mNodes.size() == nodes) {
                    add("", attributes, element, EMPTY);
                }
                align(element, style, paragraph);
                int margin = style.containsKey("margin-left") ? length(style.get("margin-left"), 0) : 0;
                if (margin > 0 || depth > pDepth) {
                    StyleConstants.setLeftIndent(paragraph, depth * 24 + margin);
                }
                slot[1] = mText.length() - start;
                separate();
            }
        }
    }

    private static void align(Element pElement, Map<String, String> pStyle, MutableAttributeSet pParagraph) {
        String align = pStyle.getOrDefault("text-align", pElement.getAttribute("align")).toLowerCase();
        if (!align.isEmpty()) {
            StyleConstants.setAlignment(pParagraph, align.equals("center") ? StyleConstants.ALIGN_CENTER
                                                    : align.equals("right") ? StyleConstants.ALIGN_RIGHT
                                                    : align.equals("justify") ? StyleConstants.ALIGN_JUSTIFIED
                                                    : StyleConstants.ALIGN_LEFT);
        }
    }

    private void separate() {
        if (mText.length() > 0) {
            mSeparator = '\n';
        }
    }

    private void add(String pText, MutableAttributeSet pAttributes, Node pNode, int pKind) {
        try {
            if (mSeparator != 0) {
                mDocument.insertString(mText.length(), String.valueOf(mSeparator), pAttributes);
                mText.append(mSeparator);
                mSeparator = 0;
            }
            mDocument.insertString(mText.length(), pText, pAttributes);
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
        mBounds.add(new int[] {mText.length(), mText.length() + pText.length(), pKind});
        mNodes.add(pNode);
        mText.append(pText);
    }

    /**
     * The properties of the rules that match the element's name and classes.
     */
    public static Map<String, String> getStyle(Map<String, Map<String, String>> pStyles, Element pElement) {
        String name = pElement.getNodeName().toLowerCase();
        Map<String, String> style = new HashMap<String, String>();
        if (pStyles.containsKey(name)) {
            style.putAll(pStyles.get(name));
        }
        for (String styleClass : pElement.getAttribute("class").trim().split("\\s+")) {
            for (String selector : new String[] {"." + styleClass, name + "." + styleClass}) {
                if (!styleClass.isEmpty() && pStyles.containsKey(selector)) {
                    style.putAll(pStyles.get(selector));
                }
            }
        }
        return style;
    }

    private static void style(Element pElement, Map<String, String> pStyle, MutableAttributeSet pAttributes) {
        String name = pElement.getNodeName().toLowerCase();
        int level = name.matches("h[1-6]") ? name.charAt(1) - '1' : -1;
        if (level >= 0) {
            StyleConstants.setFontSize(pAttributes, Math.round(StyleConstants.getFontSize(pAttributes)
                                                               * Float.parseFloat(HEADING_SCALES[level])));
        }
        StyleConstants.setBold(pAttributes, StyleConstants.isBold(pAttributes) || level >= 0
                                            || name.matches("b|strong|th") || pStyle.getOrDefault("font-weight", "").matches("bold|[6-9]00"));
        StyleConstants.setItalic(pAttributes, StyleConstants.isItalic(pAttributes) || name.matches("i|em")
                                              || "italic".equals(pStyle.get("font-style")));
        StyleConstants.setUnderline(pAttributes, StyleConstants.isUnderline(pAttributes) || name.matches("u|a"));
        StyleConstants.setStrikeThrough(pAttributes, StyleConstants.isStrikeThrough(pAttributes)
                                                     || name.matches("s|strike|del"));
        StyleConstants.setSubscript(pAttributes, StyleConstants.isSubscript(pAttributes) || "sub".equals(name));
        StyleConstants.setSuperscript(pAttributes, StyleConstants.isSuperscript(pAttributes) || "sup".equals(name));
        if (name.matches("code|tt|pre|kbd")) {
            StyleConstants.setFontFamily(pAttributes, "Monospaced");
        }
        if ("a".equals(name)) {
            StyleConstants.setForeground(pAttributes, Color.BLUE);
        }
        if (pStyle.containsKey("font-family")) {
            StyleConstants.setFontFamily(pAttributes, pStyle.get("font-family").split(",")[0].replaceAll("[\"']", "").trim());
        }
        if (pStyle.containsKey("font-size")) {
            StyleConstants.setFontSize(pAttributes, length(pStyle.get("font-size"), StyleConstants.getFontSize(pAttributes)));
        }
        Color color = color(pStyle.get("color"));
        if (color != null) {
            StyleConstants.setForeground(pAttributes, color);
        }
    }

    private static int length(String pValue, int pDefault) {
        String digits = pValue.trim().replaceAll("[^0-9].*", "");
        return digits.isEmpty() ? pDefault : Integer.parseInt(digits);
    }

    private static Color color(String pValue) {
        if (pValue == null) {
            return null;
        }
        String value = pValue.trim();
        try {
            if (value.matches("#[0-9a-fA-F]{3}")) {
                value = value.replaceAll("([0-9a-fA-F])", "$1$1");
            }
            return value.startsWith("#") ? Color.decode(value) : (Color) Color.class.getField(value.toLowerCase()).get(null);
        } catch (ReflectiveOperationException | NumberFormatException e) {
            return null;
        }
    }
}
