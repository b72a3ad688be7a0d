// Stand-in for RealObjects edit-on's XHTMLEditorKit: the XHTML editing actions: inline formats,
// alignment, paragraph and heading templates, lists, indentation, tables, clear formatting, the
// style-class toggles that the document's own style sheets define, and HTML import.
package com.realobjects.edf.xhtml;

import com.realobjects.edf.JXMLComponent;
import com.realobjects.edf.XMLEditorKit;
import com.realobjects.edf.action.DefaultXMLAction;
import com.realobjects.edf.style.StyleSheetProvider;
import com.realobjects.edf.transfer.ImportFlavor;
import com.realobjects.util.dom.BoundaryPoint;
import com.realobjects.xml.core.view.ViewRoot;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XHTMLEditorKit extends XMLEditorKit {

    /** The kit's own context actions: the table actions inside tables. */
    public static final String XHTML_CONTEXTACTION_STYLESHEET =
        "data:text/css,table, tr, td, th { -ro-context-actions: \"table\"; }";

    private static final String INLINE_FORMATS = "b|strong|i|em|u|s|strike|del|sub|sup|span|font|code|tt|small|big";
    private static final String PARAGRAPHS = "p|h[1-6]|div|pre|address";
    private static final Pattern STYLE_CLASS = Pattern.compile("span\\.([\\w-]+)");

    private boolean mAuthorSheetsRead;

    public XHTMLEditorKit() {
        inline("bold", "b", "b|strong", null);
        inline("italic", "i", "i|em", null);
        inline("underline", "u", "u", null);
        inline("strikethrough", "s", "s|strike|del", null);
        inline("script-sub", "sub", "sub", null);
        inline("script-super", "sup", "sup", null);
        for (String align : new String[] {"left", "center", "right", "justify"}) {
            action("align-" + align, null, () -> align.equalsIgnoreCase(getCaretBlockAttribute("align")),
                   () -> align(align));
        }
        template("style-template-paragraph", "p");
        for (int i = 1; i <= 6; i++) {
            template("style-template-heading" + i, "h" + i);
        }
        list("list-unordered", "ul");
        list("list-ordered", "ol");
        action("increase-indent", null, null, () -> indent(true));
        action("decrease-indent", null, null, () -> indent(false));
        action("insert-row-before", "td|th", null, () -> insertRow(false));
        action("insert-row-after", "td|th", null, () -> insertRow(true));
        action("insert-column-before", "td|th", null, () -> insertColumn(false));
        action("insert-column-after", "td|th", null, () -> insertColumn(true));
        action("delete-row", "td|th", null, this::deleteRow);
        action("delete-column", "td|th", null, this::deleteColumn);
        action("delete-table", "table", null, () -> remove(getCaretAncestor("table")));
        action("merge-table", "table", null, this::mergeTable);
        action("split-table", "td|th", null, this::splitTable);
        // HTML first, then plain text
        ImportFlavor text = getImportHandler().getImportFlavor(0);
        getImportHandler().removeImportFlavor(text);
        getImportHandler().addImportFlavor(new HTMLImportFlavor());
        getImportHandler().addImportFlavor(text);
    }

    /**
     * Removes the inline formatting from the selection, or from the word at the caret.
     */
    public void clearFormatting(String pName) {
        edit(pName, () -> {
            for (Text text : splitSelection()) {
                for (Element format = format(text, INLINE_FORMATS, null); format != null;
                     format = format(text, INLINE_FORMATS, null)) {
                    unwrap(isolate(text, format));
                }
            }
            return null;
        });
    }

    /**
     * Merges the selected cells of a row into the first; false if the selection holds no such cells.
     */
    public boolean mergeCells(String pName) {
        ViewRoot view = getComponent().getViewRoot();
        Element first = ancestor(view.getPoint(getCaret().getSelectionStartIndex(), true).getContainer(), "td|th");
        Element last = ancestor(view.getPoint(getCaret().getSelectionEndIndex(), false).getContainer(), "td|th");
        if (first == null || last == null || first == last || first.getParentNode() != last.getParentNode()) {
            return false;
        }
        edit(pName, () -> {
            int span = span(first, "colspan");
            for (Node n = first.getNextSibling(), stop = last.getNextSibling(); n != stop; ) {
                Node next = n.getNextSibling();
                if (is(n, "td|th")) {
                    span += span((Element) n, "colspan");
                    first.appendChild(createTextNode(" "));
                    while (n.getFirstChild() != null) {
                        first.appendChild(n.getFirstChild());
                    }
                }
                n.getParentNode().removeChild(n);
                n = next;
            }
            first.setAttribute("colspan", String.valueOf(span));
            return new BoundaryPoint(first, 0);
        });
        return true;
    }

    /**
     * Splits the cell at the caret into pColumns cells and adds pRows - 1 rows below; pCopy copies its
     * content into each new cell.
     */
    public void splitCell(String pName, int pRows, int pColumns, boolean pCopy) {
        Element cell = getCaretAncestor("td|th");
        if (cell == null) {
            return;
        }
        edit(pName, () -> {
            Element row = (Element) cell.getParentNode();
            cell.removeAttribute("colspan");
            for (int i = 1; i < pColumns; i++) {
                row.insertBefore(newCell(cell, pCopy), cell.getNextSibling());
            }
            for (int i = 1; i < pRows; i++) {
                Element added = (Element) row.getParentNode().insertBefore(row.cloneNode(false), row.getNextSibling());
                for (int j = cells(row).size(); j > 0; j--) {
                    added.appendChild(newCell(cell, pCopy));
                }
            }
            return new BoundaryPoint(cell, 0);
        });
    }

    @Override
    protected void documentInstalled() {
        StyleSheetProvider provider = getStyleTemplateManager().getProvider();
        if (!provider.isUseAuthorSheets() || mAuthorSheetsRead && !provider.isObserveAuthorSheets()) {
            return;
        }
        mAuthorSheetsRead = true;
        NodeList styles = getDocument().getElementsByTagName("style");
        for (int i = 0; i < styles.getLength(); i++) {
            for (Map.Entry<String, Map<String, String>> rule : StyleSheetProvider.parseRules(styles.item(i).getTextContent())
                                                                                  .entrySet()) {
                String id = rule.getValue().get("-ro-style-template-toggle-id");
                Matcher selector = STYLE_CLASS.matcher(rule.getKey());
                if (id != null && selector.matches() && getAction(id.replace("\"", "")) == null) {
                    inline(id.replace("\"", ""), "span", "span", selector.group(1));
                }
            }
        }
    }

    private void action(String pId, String pContext, BooleanSupplier pSelected, Supplier<BoundaryPoint> pChange) {
        putAction(new KitAction(pId, this, DefaultXMLAction.EDITS, pContext, pSelected, () -> edit(pId, pChange)));
    }

    private void inline(String pId, String pTag, String pNames, String pClass) {
        action(pId, null, () -> format(getCaret().getDot().getContainer(), pNames, pClass) != null, () -> {
            List<Text> texts = splitSelection();
            boolean on = !texts.isEmpty();
            for (Text text : texts) {
                on &= format(text, pNames, pClass) != null;
            }
            for (Text text : texts) {
                if (on) {
                    for (Element format = format(text, pNames, pClass); format != null; format = format(text, pNames, pClass)) {
                        unwrap(isolate(text, format));
                    }
                } else if (format(text, pNames, pClass) == null) {
                    wrap(text, pTag, pClass);
                }
            }
            return null;
        });
    }

    private void template(String pId, String pTag) {
        action(pId, null, () -> is(block(getCaret().getDot().getContainer()), pTag), () -> {
            List<Element> blocks = getSelectedBlocks(PARAGRAPHS);
            boolean on = blocks.stream().allMatch(pBlock -> is(pBlock, pTag));
            for (Element block : blocks) {
                rename(block, on ? "p" : pTag);
            }
            return null;
        });
    }

    private void list(String pId, String pTag) {
        action(pId, null, () -> is(parent(getCaretAncestor("li")), pTag), () -> {
            List<Element> blocks = getSelectedBlocks(PARAGRAPHS + "|li");
            if (blocks.stream().allMatch(pBlock -> is(parent(ancestor(pBlock, "li")), pTag))) {
                for (Element block : blocks) {
                    Node list = parent(ancestor(block, "li"));
                    if (list != null && list.getParentNode() != null) {
                        unlist((Element) list);
                    }
                }
                return null;
            }
            Element list = null;
            for (Element block : blocks) {
                Element item = ancestor(block, "li");
                if (item != null) {
                    if (!is(item.getParentNode(), pTag)) {
                        rename((Element) item.getParentNode(), pTag);
                    }
                    continue;
                }
                if (list == null) {
                    list = (Element) block.getParentNode().insertBefore(createElement(block, pTag), block);
                }
                Element added = (Element) list.appendChild(createElement(block, "li"));
                if (is(block, "p")) {
                    while (block.getFirstChild() != null) {
                        added.appendChild(block.getFirstChild());
                    }
                    block.getParentNode().removeChild(block);
                } else {
                    added.appendChild(block);
                }
            }
            return null;
        });
    }

    private BoundaryPoint align(String pAlign) {
        List<Element> blocks = getSelectedBlocks(PARAGRAPHS + "|li|td|th");
        boolean on = blocks.stream().allMatch(pBlock -> pAlign.equalsIgnoreCase(pBlock.getAttribute("align")));
        for (Element block : blocks) {
            if (on) {
                block.removeAttribute("align");
            } else {
                block.setAttribute("align", pAlign);
            }
        }
        return null;
    }

    // nests list items in the item before them, or takes them out of the item their list is in
    private BoundaryPoint indent(boolean pIncrease) {
        for (Element block : getSelectedBlocks(PARAGRAPHS + "|li")) {
            Element item = ancestor(block, "li");
            if (item != null && pIncrease) {
                Node previous = item.getPreviousSibling();
                while (previous != null && !is(previous, "li")) {
                    previous = previous.getPreviousSibling();
                }
                if (previous != null) {
                    Node last = previous.getLastChild();
                    Node list = is(last, item.getParentNode().getNodeName()) ? last
                                : previous.appendChild(item.getParentNode().cloneNode(false));
                    list.appendChild(item);
                }
            } else if (item != null && is(item.getParentNode().getParentNode(), "li")) {
                Node list = item.getParentNode();
                Node outer = list.getParentNode();
                Node rest = null;
                while (item.getNextSibling() != null) {
                    rest = rest != null ? rest : item.appendChild(list.cloneNode(false));
                    rest.appendChild(item.getNextSibling());
                }
                outer.getParentNode().insertBefore(item, outer.getNextSibling());
                if (((Element) list).getElementsByTagName("li").getLength() == 0) {
                    outer.removeChild(list);
                }
            }
        }
        return null;
    }

    private BoundaryPoint insertRow(boolean pAfter) {
        Element row = (Element) getCaretAncestor("td|th").getParentNode();
        Element added = (Element) row.cloneNode(false);
        for (Element cell : cells(row)) {
            Element copy = (Element) added.appendChild(newCell(cell, false));
            if (cell.hasAttribute("colspan")) {
                copy.setAttribute("colspan", cell.getAttribute("colspan"));
            }
        }
        row.getParentNode().insertBefore(added, pAfter ? row.getNextSibling() : row);
        return new BoundaryPoint(added.getFirstChild(), 0);
    }

    private BoundaryPoint insertColumn(boolean pAfter) {
        Element cell = getCaretAncestor("td|th");
        int column = cells((Element) cell.getParentNode()).indexOf(cell);
        for (Element row : rows(ancestor(cell, "table"))) {
            List<Element> cells = cells(row);
            Element other = column < cells.size() ? cells.get(column) : null;
            row.insertBefore(newCell(other != null ? other : cell, false),
                             other == null ? null : pAfter ? other.getNextSibling() : other);
        }
        return null;
    }

    private BoundaryPoint deleteRow() {
        Element row = (Element) getCaretAncestor("td|th").getParentNode();
        Element table = ancestor(row, "table");
        remove(row);
        return rows(table).isEmpty() ? remove(table) : null;
    }

    private BoundaryPoint deleteColumn() {
        Element cell = getCaretAncestor("td|th");
        Element table = ancestor(cell, "table");
        int column = cells((Element) cell.getParentNode()).indexOf(cell);
        for (Element row : rows(table)) {
            List<Element> cells = cells(row);
            if (column < cells.size()) {
                remove(cells.get(column));
            }
            if (cells(row).isEmpty()) {
                remove(row);
            }
        }
        return rows(table).isEmpty() ? remove(table) : null;
    }

    // appends the table after this one to it
    private BoundaryPoint mergeTable() {
        Element table = getCaretAncestor("table");
        Node next = table.getNextSibling();
        while (next instanceof Text && next.getTextContent().trim().isEmpty()) {
            next = next.getNextSibling();
        }
        if (is(next, "table")) {
            while (next.getFirstChild() != null) {
                table.appendChild(next.getFirstChild());
            }
            remove(next);
        }
        return null;
    }

    // moves the rows from the caret's on into a table of their own
    private BoundaryPoint splitTable() {
        Element row = (Element) getCaretAncestor("td|th").getParentNode();
        Element table = ancestor(row, "table");
        if (rows(table).get(0) == row) {
            return null;
        }
        Element rest = (Element) table.cloneNode(false);
        Node container = row.getParentNode();
        Node target = container == table ? rest : rest.appendChild(container.cloneNode(false));
        for (Node n = row; n != null; ) {
            Node next = n.getNextSibling();
            target.appendChild(n);
            n = next;
        }
        while (container != table && container.getNextSibling() != null) {
            rest.appendChild(container.getNextSibling());
        }
        table.getParentNode().insertBefore(rest, table.getNextSibling());
        return new BoundaryPoint(row, 0);
    }

    /**
     * The blocks of the selection (or the caret); text outside a block named by pBlocks is wrapped in a
     * paragraph first.
     */
    private List<Element> getSelectedBlocks(String pBlocks) {
        ViewRoot view = getComponent().getViewRoot();
        List<BoundaryPoint> points = new ArrayList<BoundaryPoint>();
        for (Text text : getTexts(view.getPoint(getCaret().getSelectionStartIndex(), true),
                                  view.getPoint(getCaret().getSelectionEndIndex(), false), false)) {
            points.add(new BoundaryPoint(text, 0));
        }
        if (points.isEmpty()) {
            points.add(getCaret().getDot());
        }
        List<Element> blocks = new ArrayList<Element>();
        for (BoundaryPoint point : points) {
            Element block = block(ensureBlock(point, pBlocks).getContainer());
            if (!blocks.contains(block)) {
                blocks.add(block);
            }
        }
        return blocks;
    }

    private String getCaretBlockAttribute(String pName) {
        return block(getCaret().getDot().getContainer()).getAttribute(pName);
    }

    // the nearest inline ancestor of pNode named by pNames (with the class pClass, if given)
    private static Element format(Node pNode, String pNames, String pClass) {
        for (Node n = pNode.getParentNode(); n != null && !ViewRoot.isBlock(n); n = n.getParentNode()) {
            if (is(n, pNames) && (pClass == null || (" " + ((Element) n).getAttribute("class") + " ").contains(" " + pClass + " "))) {
                return (Element) n;
            }
        }
        return null;
    }

    private void wrap(Text pText, String pTag, String pClass) {
        Element wrapper = createElement(block(pText), pTag);
        if (pClass != null) {
            wrapper.setAttribute("class", pClass);
        }
        Node previous = pText.getPreviousSibling();
        if (is(previous, pTag) && ((Element) previous).getAttribute("class").equals(wrapper.getAttribute("class"))) {
            previous.appendChild(pText);
        } else {
            pText.getParentNode().insertBefore(wrapper, pText);
            wrapper.appendChild(pText);
        }
    }

    private Element rename(Element pElement, String pName) {
        if (is(pElement, pName)) {
            return pElement;
        }
        Element renamed = createElement(pElement, pName);
        NamedNodeMap attributes = pElement.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            renamed.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        while (pElement.getFirstChild() != null) {
            renamed.appendChild(pElement.getFirstChild());
        }
        pElement.getParentNode().replaceChild(renamed, pElement);
        return renamed;
    }

    // turns the items of a list into paragraphs
    private void unlist(Element pList) {
        Node parent = pList.getParentNode();
        for (Node item = pList.getFirstChild(); item != null; item = pList.getFirstChild()) {
            boolean blocks = item.hasChildNodes();
            for (Node n = item.getFirstChild(); n != null; n = n.getNextSibling()) {
                blocks &= ViewRoot.isBlock(n) || n.getTextContent().trim().isEmpty();
            }
            if (!is(item, "li")) {
                parent.insertBefore(item, pList);
                continue;
            }
            Node target = blocks ? parent : parent.insertBefore(createElement(pList, "p"), pList);
            while (item.getFirstChild() != null) {
                if (blocks) {
                    parent.insertBefore(item.getFirstChild(), pList);
                } else {
                    target.appendChild(item.getFirstChild());
                }
            }
            pList.removeChild(item);
        }
        parent.removeChild(pList);
    }

    private Element newCell(Element pCell, boolean pCopy) {
        if (pCopy) {
            Element copy = (Element) pCell.cloneNode(true);
            copy.removeAttribute("id");
            copy.removeAttribute("colspan");
            copy.removeAttribute("rowspan");
            return copy;
        }
        Element cell = createElement(pCell, pCell.getNodeName());
        cell.appendChild(createTextNode("\u00a0"));
        return cell;
    }

    private static BoundaryPoint remove(Node pNode) {
        pNode.getParentNode().removeChild(pNode);
        return null;
    }

    private static Node parent(Node pNode) {
        return pNode == null ? null : pNode.getParentNode();
    }

    private static int span(Element pCell, String pAttribute) {
        try {
            return Math.max(1, Integer.parseInt(pCell.getAttribute(pAttribute).trim()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private static List<Element> cells(Element pRow) {
        List<Element> cells = new ArrayList<Element>();
        for (Node n = pRow.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (is(n, "td|th")) {
                cells.add((Element) n);
            }
        }
        return cells;
    }

    private static List<Element> rows(Element pTable) {
        List<Element> rows = new ArrayList<Element>();
        NodeList all = pTable.getElementsByTagName("tr");
        for (int i = 0; i < all.getLength(); i++) {
            if (ancestor(all.item(i), "table") == pTable) {
                rows.add((Element) all.item(i));
            }
        }
        return rows;
    }

    /**
     * The base of the merge cells action: merges the selected cells of a row.
     */
    public static class MergeCellsAction extends DefaultXMLAction {

        public MergeCellsAction(String pId, XHTMLEditorKit pKit, String pName) {
            super(pId, true, pKit, pName, EDITS);
        }

        @Override
        protected void actionPerformedImpl(ActionEvent pEvent) {
            if (!((XHTMLEditorKit) getEditorKit()).mergeCells(getName())) {
                ifNotMerged(pEvent);
            }
        }

        /**
         * Called when the selection holds no cells to merge.
         */
        public void ifNotMerged(ActionEvent pEvent) {
            Toolkit.getDefaultToolkit().beep();
        }

        @Override
        protected boolean isEnabledAt(JXMLComponent pComponent) {
            return super.isEnabledAt(pComponent) && getEditorKit().getCaretAncestor("td|th") != null;
        }
    }

    /**
     * The base of the split cells action: splits the cell at the caret.
     */
    public static class SplitCellsAction extends DefaultXMLAction {

        public SplitCellsAction(String pId, XHTMLEditorKit pKit, String pName) {
            super(pId, true, pKit, pName, EDITS);
        }

        @Override
        protected void actionPerformedImpl(ActionEvent pEvent) {
            getDataForSplit(pEvent);
        }

        /**
         * Decides how to split and calls {@link #splitCells}; by default the cell's spans are undone.
         */
        public void getDataForSplit(ActionEvent pEvent) {
            Element cell = getEditorKit().getCaretAncestor("td|th");
            splitCells(span(cell, "rowspan"), span(cell, "colspan"), false);
        }

        /**
         * Splits the cell into rows and columns, copying its content into each new cell if pCopy.
         */
        protected void splitCells(int pRows, int pColumns, boolean pCopy) {
            ((XHTMLEditorKit) getEditorKit()).splitCell(getName(), pRows, pColumns, pCopy);
        }

        @Override
        protected boolean isEnabledAt(JXMLComponent pComponent) {
            return super.isEnabledAt(pComponent) && getEditorKit().getCaretAncestor("td|th") != null;
        }
    }
}
