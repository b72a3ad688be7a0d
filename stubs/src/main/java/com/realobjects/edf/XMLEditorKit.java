// Stand-in for RealObjects edit-on's XMLEditorKit: the editing of a JXMLComponent's document. Each change
// is a DOM change at the caret or selection, made as one undo step; the kit's actions (typing aside:
// deleting, new paragraph, cut, copy, paste, select all) are in the component's action map under their
// ids.
package com.realobjects.edf;

import com.realobjects.edf.action.DefaultXMLAction;
import com.realobjects.edf.caret.Caret;
import com.realobjects.edf.style.StyleTemplateManager;
import com.realobjects.edf.transfer.ExportHandler;
import com.realobjects.edf.transfer.ImportFlavor;
import com.realobjects.edf.transfer.ImportHandler;
import com.realobjects.util.dom.BoundaryContainer;
import com.realobjects.util.dom.BoundaryPoint;
import com.realobjects.xml.core.model.dom.undo.UndoableEditGroup;
import com.realobjects.xml.core.model.dom.undo.UndoableEditManager;
import com.realobjects.xml.core.view.ViewRoot;
import com.realobjects.xml.sourceloader.XHTMLToolkit;

import java.awt.event.ActionEvent;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.KeyStroke;
import javax.swing.TransferHandler;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.ranges.Range;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

public class XMLEditorKit {

    private static final String SPLITTABLE = "p|h[1-6]|div|pre|address";
    private static final String MERGEABLE = SPLITTABLE + "|li|blockquote|dt|dd";

    private final Map<String, XMLAction> mActions = new LinkedHashMap<String, XMLAction>();
    private final ImportHandler mImportHandler = new ImportHandler();
    private final ExportHandler mExportHandler = new ExportHandler();
    private final StyleTemplateManager mStyleTemplateManager = new StyleTemplateManager();
    private JXMLComponent mComponent;

    public XMLEditorKit() {
        putAction(new KitAction("select-all", this, 0, null, null,
                                () -> getCaret().select(BoundaryContainer.fromNodeContents(getBody()))));
        putAction(new KitAction("copy", this, 0, null, null, () -> mComponent.exportToClipboard(TransferHandler.COPY)));
        putAction(new KitAction("cut", this, DefaultXMLAction.EDITS, null, null,
                                () -> mComponent.exportToClipboard(TransferHandler.MOVE)));
        putAction(new KitAction("paste", this, DefaultXMLAction.EDITS, null, null, () -> mComponent.importFromClipboard()));
        putAction(new KitAction("delete-previous", this, DefaultXMLAction.EDITS, null, null, () -> delete(-1)));
        putAction(new KitAction("delete-next", this, DefaultXMLAction.EDITS, null, null, () -> delete(1)));
        putAction(new KitAction("insert-break", this, DefaultXMLAction.EDITS, null, null, () -> edit("New Paragraph", () -> {
            BoundaryPoint at = ensureBlock(deleteSelection(), MERGEABLE);
            Element tail = splitBlock(block(at.getContainer()), at);
            return new BoundaryPoint(tail, 0);
        })));
    }

    public Document getDocument() {
        return mComponent == null ? null : mComponent.getDocument();
    }

    public JXMLComponent getComponent() {
        return mComponent;
    }

    /**
     * Creates an element in the namespace in force at pContext.
     */
    public Element createElement(Element pContext, String pName) {
        String namespace = pContext == null ? null : pContext.lookupNamespaceURI(null);
        return namespace == null ? getDocument().createElement(pName) : getDocument().createElementNS(namespace, pName);
    }

    public Text createTextNode(String pText) {
        return getDocument().createTextNode(pText);
    }

    /**
     * Inserts a node (or the children of a fragment) in place of the selection, as one undo step.
     */
    public void insertNode(Node pNode, String pPresentationName) {
        edit(pPresentationName, () -> insert(pNode, deleteSelection()));
    }

    /**
     * Replaces the view range from pStart to pEnd with a node, as one undo step.
     */
    public void replaceNode(int pStart, int pEnd, Node pNode, String pPresentationName) {
        edit(pPresentationName, () -> replace(pStart, pEnd, pNode));
    }

    public XMLAction getAction(String pId) {
        return mActions.get(pId);
    }

    /**
     * Adds or replaces an action, also in the component's action map and (by its accelerator) key map.
     */
    public void putAction(XMLAction pAction) {
        mActions.put(pAction.getId(), pAction);
        if (mComponent != null) {
            mComponent.getActionMap().put(pAction.getId(), pAction);
            KeyStroke accelerator = (KeyStroke) pAction.getValue(XMLAction.ACCELERATOR_KEY);
            if (accelerator != null) {
                mComponent.getKeyMap().put(accelerator, pAction.getId());
            }
            pAction.update(mComponent);
        }
    }

    public ImportHandler getImportHandler() {
        return mImportHandler;
    }

    public ExportHandler getExportHandler() {
        return mExportHandler;
    }

    /**
     * Creates an import flavor by its class name.
     */
    public ImportFlavor createImportFlavor(String pClassName) {
        try {
            return (ImportFlavor) Class.forName(pClassName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(pClassName, e);
        }
    }

    public StyleTemplateManager getStyleTemplateManager() {
        return mStyleTemplateManager;
    }

    /**
     * Makes a change as one undo step named pPresentationName.
     */
    public void edit(String pPresentationName, Supplier<BoundaryPoint> pChange) {
        UndoableEditManager manager = mComponent.getUndoableEditManager();
        manager.endUndoableEdit();
        try {
            change(pChange);
        } finally {
            UndoableEditGroup group = manager.getCurrentGroup();
            if (group != null && pPresentationName != null) {
                group.setPresentationName(pPresentationName);
            }
            manager.endUndoableEdit();
        }
    }

    /**
     * Makes a change within the open undo step: the view shows it at the end (not at each DOM
     * mutation), with the caret at the point the change returns (or where it was, if null).
     */
    public void change(Supplier<BoundaryPoint> pChange) {
        BoundaryPoint caret = null;
        mComponent.mBatch++;
        try {
            caret = pChange.get();
        } finally {
            mComponent.mBatch--;
            mComponent.refresh(1);
        }
        if (caret != null) {
            getCaret().setDotIndex(mComponent.getViewRoot().getIndex(caret.getContainer(), caret.getOffset()));
        }
    }

    /**
     * Deletes the selection; returns where it was.
     */
    public BoundaryPoint deleteSelection() {
        return deleteRange(getCaret().getSelectionStartIndex(), getCaret().getSelectionEndIndex());
    }

    /**
     * Replaces a view range with a node; returns the point after it.
     */
    public BoundaryPoint replace(int pStart, int pEnd, Node pNode) {
        return insert(pNode, deleteRange(pStart, pEnd));
    }

    /**
     * Deletes a view range, joining the blocks it ends in; returns where it was.
     */
    public BoundaryPoint deleteRange(int pStart, int pEnd) {
        ViewRoot view = mComponent.getViewRoot();
        if (pStart >= pEnd) {
            return view.getPoint(pStart, false);
        }
        BoundaryPoint start = view.getPoint(pStart, true);
        BoundaryPoint end = view.getPoint(pEnd, false);
        Element first = block(start.getContainer());
        Element last = block(end.getContainer());
        Range range = new BoundaryContainer(start, end).createRange();
        range.deleteContents();
        BoundaryPoint result = new BoundaryPoint(range.getStartContainer(), range.getStartOffset());
        range.detach();
        if (first != last && is(first, MERGEABLE) && is(last, MERGEABLE) && last.getParentNode() != null
            && ancestor(first, "td|th") == ancestor(last, "td|th")
            && (first.compareDocumentPosition(last) & (Node.DOCUMENT_POSITION_CONTAINS | Node.DOCUMENT_POSITION_CONTAINED_BY)) == 0) {
            while (last.getFirstChild() != null) {
                first.appendChild(last.getFirstChild());
            }
            for (Node parent = last.getParentNode(); !is(last, "body|td|th") && last.getFirstChild() == null;
                 last = (Element) parent, parent = parent.getParentNode()) {
                parent.removeChild(last);
            }
        }
        return result;
    }

    /**
     * Inserts a node (or a fragment's children) at pAt; blocks split the block at pAt. Returns the
     * point after the inserted nodes.
     */
    public BoundaryPoint insert(Node pNode, BoundaryPoint pAt) {
        List<Node> nodes = new ArrayList<Node>();
        for (Node n = pNode instanceof DocumentFragment ? pNode.getFirstChild() : pNode; n != null;
             n = pNode instanceof DocumentFragment ? n.getNextSibling() : null) {
            nodes.add(n);
        }
        if (nodes.isEmpty()) {
            return pAt;
        }
        BoundaryPoint at = pAt;
        Element block = block(at.getContainer());
        if (nodes.stream().anyMatch(ViewRoot::isBlock) && is(block, SPLITTABLE)) {
            Element tail = splitBlock(block, at);
            Node parent = block.getParentNode();
            int index = index(block) + 1;
            if (!hasContent(tail)) {
                parent.removeChild(tail);
            }
            if (!hasContent(block)) {
                parent.removeChild(block);
                index--;
            }
            at = new BoundaryPoint(parent, index);
        } else if (at.getContainer() == getBody() && !nodes.stream().anyMatch(ViewRoot::isBlock)) {
            Element paragraph = createElement(getBody(), "p");
            insertAt(paragraph, at);
            at = new BoundaryPoint(paragraph, 0);
        }
        insertAt(pNode, at);
        Node lastNode = nodes.get(nodes.size() - 1);
        return new BoundaryPoint(lastNode.getParentNode(), index(lastNode) + 1);
    }

    /**
     * The rendered text nodes of the selection (or of the word at the caret), split at its ends.
     */
    public List<Text> splitSelection() {
        int start = getCaret().getSelectionStartIndex();
        int end = getCaret().getSelectionEndIndex();
        if (start == end) {
            BreakIterator words = BreakIterator.getWordInstance();
            String text = mComponent.getViewRoot().getViewCharSequence().toString();
            words.setText(text);
            if (start < text.length() && Character.isLetterOrDigit(text.charAt(start))) {
                end = words.following(start);
                start = words.isBoundary(start) ? start : words.preceding(start);
            } else if (start > 0 && Character.isLetterOrDigit(text.charAt(start - 1))) {
                start = words.preceding(start);
            }
        }
        if (start == end) {
            return new ArrayList<Text>();
        }
        ViewRoot view = mComponent.getViewRoot();
        BoundaryPoint last = view.getPoint(end, false);
        BoundaryPoint first = view.getPoint(start, true);
        if (splits(last)) {
            ((Text) last.getContainer()).splitText(last.getOffset());
        }
        if (splits(first)) {
            Text second = ((Text) first.getContainer()).splitText(first.getOffset());
            if (last.getContainer() == first.getContainer()) {
                last = new BoundaryPoint(second, last.getOffset() - first.getOffset());
            }
            first = new BoundaryPoint(second, 0);
        }
        return getTexts(first, last, true);
    }

    /**
     * The elements named pName at the caret or in the selection.
     */
    public List<Element> getSelectedElements(String pName) {
        ViewRoot view = mComponent.getViewRoot();
        List<Element> elements = new ArrayList<Element>();
        List<Text> texts = getTexts(view.getPoint(getCaret().getSelectionStartIndex(), true),
                                    view.getPoint(getCaret().getSelectionEndIndex(), false), false);
        List<Node> nodes = new ArrayList<Node>(texts);
        nodes.add(getCaret().getDot().getContainer());
        for (Node node : nodes) {
            Element element = ancestor(node, pName);
            if (element != null && !elements.contains(element)) {
                elements.add(element);
            }
        }
        return elements;
    }

    /**
     * The nearest element (from pNode up) whose name matches pNames.
     */
    public static Element ancestor(Node pNode, String pNames) {
        for (Node n = pNode; n != null; n = n.getParentNode()) {
            if (is(n, pNames)) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * The nearest element at the caret whose name matches pNames, or null.
     */
    public Element getCaretAncestor(String pNames) {
        BoundaryPoint dot = mComponent.isInitialized() ? getCaret().getDot() : null;
        return dot == null ? null : ancestor(dot.getContainer(), pNames);
    }

    public static boolean is(Node pNode, String pNames) {
        return pNode instanceof Element && pNode.getNodeName().toLowerCase().matches(pNames);
    }

    /**
     * The nearest block element around pNode.
     */
    public static Element block(Node pNode) {
        Node n = pNode;
        while (n != null && !ViewRoot.isBlock(n)) {
            n = n.getParentNode();
        }
        return (Element) n;
    }

    /**
     * Makes sure the point lies in a block named by pBlocks: else it wraps the run of inline nodes
     * around the point in a new paragraph. Returns the point, moved into that paragraph if need be.
     */
    protected BoundaryPoint ensureBlock(BoundaryPoint pAt, String pBlocks) {
        Element block = block(pAt.getContainer());
        if (is(block, pBlocks)) {
            return pAt;
        }
        Element paragraph = createElement(block, "p");
        Node node = pAt.getContainer();
        int count = block.getChildNodes().getLength();
        if (node == block) {
            node = count == 0 ? null : block.getChildNodes().item(Math.min(pAt.getOffset(), count - 1));
        }
        while (node != null && node.getParentNode() != block) {
            node = node.getParentNode();
        }
        if (node == null || ViewRoot.isBlock(node)) {
            insertAt(paragraph, pAt.getContainer() == block ? pAt : new BoundaryPoint(block, index(node)));
            return new BoundaryPoint(paragraph, 0);
        }
        Node first = node;
        Node last = node;
        while (first.getPreviousSibling() != null && !ViewRoot.isBlock(first.getPreviousSibling())) {
            first = first.getPreviousSibling();
        }
        while (last.getNextSibling() != null && !ViewRoot.isBlock(last.getNextSibling())) {
            last = last.getNextSibling();
        }
        int offset = pAt.getContainer() == block ? pAt.getOffset() - index(first) : -1;
        block.insertBefore(paragraph, first);
        for (Node n = first, stop = last.getNextSibling(); n != stop; ) {
            Node next = n.getNextSibling();
            paragraph.appendChild(n);
            n = next;
        }
        return offset < 0 ? pAt : new BoundaryPoint(paragraph, Math.max(0, Math.min(offset, paragraph.getChildNodes().getLength())));
    }

    /**
     * Splits a block at a point inside it; returns the new block after it, which holds the rest.
     */
    protected Element splitBlock(Element pBlock, BoundaryPoint pAt) {
        Range range = new BoundaryContainer(pAt, new BoundaryPoint(pBlock, pBlock.getChildNodes().getLength())).createRange();
        DocumentFragment rest = range.extractContents();
        range.detach();
        Element tail = (Element) pBlock.cloneNode(false);
        tail.removeAttribute("id");
        tail.appendChild(rest);
        pBlock.getParentNode().insertBefore(tail, pBlock.getNextSibling());
        return tail;
    }

    /**
     * Splits the ancestors of pNode up to pAncestor, so that pNode's branch stands in a copy of
     * pAncestor of its own; returns that copy.
     */
    protected static Element isolate(Node pNode, Element pAncestor) {
        Node node = pNode;
        while (node != pAncestor) {
            Element parent = (Element) node.getParentNode();
            if (node.getNextSibling() != null) {
                Element after = (Element) parent.cloneNode(false);
                while (node.getNextSibling() != null) {
                    after.appendChild(node.getNextSibling());
                }
                parent.getParentNode().insertBefore(after, parent.getNextSibling());
            }
            if (node.getPreviousSibling() != null) {
                Element copy = (Element) parent.cloneNode(false);
                parent.getParentNode().insertBefore(copy, parent.getNextSibling());
                copy.appendChild(node);
                node = copy;
            } else {
                node = parent;
            }
            if (parent == pAncestor) {
                return (Element) node;
            }
        }
        return pAncestor;
    }

    /**
     * Replaces an element with its children.
     */
    public static void unwrap(Element pElement) {
        Node parent = pElement.getParentNode();
        while (pElement.getFirstChild() != null) {
            parent.insertBefore(pElement.getFirstChild(), pElement);
        }
        parent.removeChild(pElement);
    }

    protected static int index(Node pNode) {
        int index = 0;
        for (Node n = pNode.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
            index++;
        }
        return index;
    }

    /**
     * The rendered text nodes from pFirst to pLast: those inside the range if pInside, else those
     * touching it.
     */
    protected List<Text> getTexts(BoundaryPoint pFirst, BoundaryPoint pLast, boolean pInside) {
        List<Text> texts = new ArrayList<Text>();
        NodeIterator iterator = ((DocumentTraversal) getDocument()).createNodeIterator(getBody(), NodeFilter.SHOW_TEXT,
                                                                                       null, true);
        for (Node n = iterator.nextNode(); n != null; n = iterator.nextNode()) {
            Text text = (Text) n;
            BoundaryPoint start = new BoundaryPoint(text, 0);
            BoundaryPoint end = new BoundaryPoint(text, text.getLength());
            if (ViewRoot.isRendered(text) && (pInside ? start.compareTo(pFirst) >= 0 && end.compareTo(pLast) <= 0
                                                      : end.compareTo(pFirst) >= 0 && start.compareTo(pLast) <= 0)) {
                texts.add(text);
            }
        }
        iterator.detach();
        return texts;
    }

    protected Caret getCaret() {
        return mComponent.getCaret();
    }

    protected Element getBody() {
        return XHTMLToolkit.getBody(getDocument());
    }

    /**
     * Called when the component shows a new document.
     */
    protected void documentInstalled() {
    }

    void install(JXMLComponent pComponent) {
        mComponent = pComponent;
        for (XMLAction action : new ArrayList<XMLAction>(mActions.values())) {
            putAction(action);
        }
        // the keys of the text pane's clipboard bindings
        for (String action : new String[] {"cut", "copy", "paste"}) {
            pComponent.getActionMap().put(action + (action.equals("paste") ? "-from" : "-to") + "-clipboard",
                                          getAction(action));
        }
    }

    Collection<XMLAction> getActions() {
        return mActions.values();
    }

    void type(String pText) {
        UndoableEditManager manager = mComponent.getUndoableEditManager();
        change(() -> {
            BoundaryPoint at = deleteSelection();
            Node container = at.getContainer();
            Node before = at.getOffset() > 0 ? container.getChildNodes().item(at.getOffset() - 1) : null;
            Node after = container.getChildNodes().item(at.getOffset());
            if (container instanceof Text) {
                ((Text) container).insertData(at.getOffset(), pText);
                return new BoundaryPoint(container, at.getOffset() + pText.length());
            } else if (before instanceof Text) {
                ((Text) before).appendData(pText);
                return new BoundaryPoint(before, ((Text) before).getLength());
            } else if (after instanceof Text) {
                ((Text) after).insertData(0, pText);
                return new BoundaryPoint(after, pText.length());
            }
            return insert(createTextNode(pText), at);
        });
        if (manager.getCurrentGroup() != null) {
            manager.getCurrentGroup().setPresentationName("Typing");
        }
    }

    private void delete(int pDirection) {
        Caret caret = getCaret();
        int start = caret.getSelectionStartIndex();
        int end = caret.getSelectionEndIndex();
        if (start == end) {
            start = Math.max(0, pDirection < 0 ? start - 1 : start);
            end = Math.min(mComponent.getViewRoot().getViewCharSequence().length(), pDirection < 0 ? end : end + 1);
        }
        int from = start;
        int to = end;
        edit("Delete", () -> deleteRange(from, to));
    }

    private void insertAt(Node pNode, BoundaryPoint pAt) {
        Range range = new BoundaryContainer(pAt, pAt).createRange();
        range.insertNode(pNode);
        range.detach();
    }

    private static boolean splits(BoundaryPoint pPoint) {
        return pPoint.getContainer() instanceof Text && pPoint.getOffset() > 0
               && pPoint.getOffset() < ((Text) pPoint.getContainer()).getLength();
    }

    private static boolean hasContent(Element pElement) {
        return !pElement.getTextContent().trim().isEmpty() || pElement.getElementsByTagName("img").getLength() > 0;
    }

    /**
     * An action of the kit: what it does, when it is selected and where (inside which elements) it is
     * enabled.
     */
    protected static class KitAction extends DefaultXMLAction {

        private final String mContext;
        private final BooleanSupplier mSelected;
        private final Runnable mPerform;

        public KitAction(String pId, XMLEditorKit pKit, int pFlags, String pContext, BooleanSupplier pSelected,
                         Runnable pPerform) {
            super(pId, true, pKit, pId, pFlags);
            mContext = pContext;
            mSelected = pSelected;
            mPerform = pPerform;
        }

        @Override
        protected void actionPerformedImpl(ActionEvent pEvent) {
            mPerform.run();
        }

        @Override
        public boolean getSelectedState() {
            return mSelected != null && getComponent() != null && getComponent().getCaret().getDot() != null
                   && mSelected.getAsBoolean();
        }

        @Override
        protected boolean isEnabledAt(JXMLComponent pComponent) {
            return super.isEnabledAt(pComponent)
                   && (mContext == null || getEditorKit().getCaretAncestor(mContext) != null);
        }
    }
}
