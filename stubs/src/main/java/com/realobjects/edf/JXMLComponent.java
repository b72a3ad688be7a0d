// Stand-in for RealObjects edit-on's JXMLComponent: shows and edits an XHTML document held as a DOM. The
// view is a Swing text pane rendered from the body (see ViewRoot); typed keys, the mouse, the clipboard
// and the kit's actions change the DOM, and every DOM change, made here or elsewhere, renders the view
// again.
package com.realobjects.edf;

import com.realobjects.edf.caret.Caret;
import com.realobjects.edf.spellcheck.SpellCheckEngine;
import com.realobjects.edf.spellcheck.SpellChecker;
import com.realobjects.edf.style.StyleSheetProvider;
import com.realobjects.util.dom.BoundaryPoint;
import com.realobjects.xml.core.model.dom.PSVIDocumentImplExt;
import com.realobjects.xml.core.model.dom.undo.UndoableEditManager;
import com.realobjects.xml.core.view.ViewRoot;
import com.realobjects.xml.core.view.css.BoxView;
import com.realobjects.xml.core.view.css.formatter.ReplacedElementObjectFormatter;
import com.realobjects.xml.formatters.ImageFormatter;
import com.realobjects.xml.replacedElements.ReplacedElement;
import com.realobjects.xml.sourceloader.XHTMLToolkit;
import com.realobjects.xml.sourceloader.XMLContainer;

import java.awt.AWTKeyStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.text.DefaultCaret;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.ranges.Range;

public class JXMLComponent extends JComponent {

    // above 0 while the kit changes the DOM: the view renders once at the end
    int mBatch;
    private final JTextPane mPane = new JTextPane() {
        // a popup press places the caret first (outside the selection), as a left press does: Swing
        // asks for the popup's location before it shows the menu
        @Override
        public Point getPopupLocation(MouseEvent pEvent) {
            if (pEvent != null && mDocument != null) {
                int index = viewToModel2D(pEvent.getPoint());
                if (index < getSelectionStart() || index > getSelectionEnd() || getSelectionStart() == getSelectionEnd()) {
                    mCaret.moveToPoint(pEvent.getPoint());
                }
            }
            return super.getPopupLocation(pEvent);
        }
    };
    private final ViewRoot mViewRoot = new ViewRoot(mPane);
    private final Caret mCaret = new Caret(mPane, mViewRoot);
    private final SpellChecker mSpellChecker = new SpellChecker(this, mPane);
    private final List<ContextActionManager> mStyleSheets = new ArrayList<ContextActionManager>();
    private final EventListener mDOMListener = pEvent -> {
        if (mBatch == 0 && SwingUtilities.isEventDispatchThread()) {
            refresh(1);
        } else if (mBatch == 0) {
            SwingUtilities.invokeLater(() -> refresh(1));
        }
    };
    private final ImageObserver mImageObserver = (pImage, pFlags, pX, pY, pWidth, pHeight) -> {
        boolean done = (pFlags & (ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT)) != 0;
        if (done) {
            SwingUtilities.invokeLater(() -> refresh(1));
        }
        return !done;
    };
    private Map<String, Map<String, String>> mDocumentRules = new HashMap<String, Map<String, String>>();
    private XMLEditorKit mEditorKit;
    private PSVIDocumentImplExt mDocument;
    private SpellCheckEngine mSpellCheckEngine;
    private boolean mEditable = true;
    private Range mExported;

    public JXMLComponent() {
        setLayout(new BorderLayout());
        add(mPane);
        mPane.setEditable(false);
        mPane.setInheritsPopupMenu(true);
        mPane.setCaret(new DefaultCaret() {
            @Override
            public void focusGained(FocusEvent pEvent) {
                super.focusGained(pEvent);
                setVisible(mEditable && mPane.isEnabled());
            }
        });
        // the kit's actions in front of the text pane's own; an action others put under a kit action's
        // id (BSAF puts its clipboard actions into the map of a focused text component) leaves it in place
        ActionMap actions = new ActionMap() {
            @Override
            public void put(Object pKey, Action pAction) {
                if (pAction instanceof XMLAction || !(get(pKey) instanceof XMLAction)) {
                    super.put(pKey, pAction);
                }
            }
        };
        setActionMap(actions);
        actions.setParent(mPane.getActionMap().getParent());
        mPane.setActionMap(actions);
        Keymap keymap = JTextComponent.addKeymap(null, mPane.getKeymap());
        keymap.setDefaultAction(new AbstractAction() {
            public void actionPerformed(ActionEvent pEvent) {
                String text = pEvent.getActionCommand();
                int modifiers = pEvent.getModifiers();
                if (text != null && !text.isEmpty() && text.charAt(0) >= 0x20 && text.charAt(0) != 0x7f && mEditable
                    && isEnabled() && isInitialized()
                    && (modifiers & ActionEvent.ALT_MASK) == (modifiers & ActionEvent.CTRL_MASK)) {
                    mEditorKit.type(text);
                }
            }
        });
        mPane.setKeymap(keymap);
        // a text pane's Ctrl-H deletes backwards: the editor leaves the key to its window's menus
        mPane.getInputMap().put(KeyStroke.getKeyStroke("ctrl H"), "none");
        mPane.addCaretListener(pEvent -> updateActions());
        // the preferred height depends on the width
        mPane.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent pEvent) {
                revalidate();
            }
        });
        mPane.setTransferHandler(new Transfer());
        if (!GraphicsEnvironment.isHeadless()) {
            mPane.setDragEnabled(true);
        }
    }

    public void setEditorKit(XMLEditorKit pKit) {
        mEditorKit = pKit;
        pKit.install(this);
    }

    public XMLEditorKit getEditorKit() {
        return mEditorKit;
    }

    /**
     * Shows the container's document.
     */
    public void init(XMLContainer pContainer) {
        if (mDocument != null) {
            mDocument.removeEventListener("DOMSubtreeModified", mDOMListener, false);
        }
        mDocument = pContainer.getDocument();
        mDocument.addEventListener("DOMSubtreeModified", mDOMListener, false);
        mDocumentRules = new LinkedHashMap<String, Map<String, String>>();
        NodeList styles = mDocument.getElementsByTagName("style");
        for (int i = 0; i < styles.getLength(); i++) {
            addRules(mDocumentRules, StyleSheetProvider.parseRules(styles.item(i).getTextContent()));
        }
        refresh(1);
        mEditorKit.documentInstalled();
    }

    public boolean isInitialized() {
        return mDocument != null;
    }

    public PSVIDocumentImplExt getDocument() {
        return mDocument;
    }

    public Caret getCaret() {
        return mCaret;
    }

    public ViewRoot getViewRoot() {
        return mViewRoot;
    }

    public UndoableEditManager getUndoableEditManager() {
        return mDocument == null ? null : mDocument.getUndoableEditManager();
    }

    public void setEditable(boolean pEditable) {
        mEditable = pEditable;
        mPane.getCaret().setVisible(pEditable && mPane.isFocusOwner());
        updateActions();
    }

    public boolean isEditable() {
        return mEditable;
    }

    /**
     * The view always lays out as it changes; there is nothing to switch.
     */
    public void setContinuousLayout(boolean pContinuous) {
    }

    /**
     * Renders the view from the document again (pMode 1, the whole view, is the only mode).
     */
    public void refresh(int pMode) {
        int dot = mPane.getCaret().getDot();
        int mark = mPane.getCaret().getMark();
        Map<String, Map<String, String>> rules = new LinkedHashMap<String, Map<String, String>>(mDocumentRules);
        for (ContextActionManager styleSheet : mStyleSheets) {
            addRules(rules, styleSheet.getRules());
        }
        mPane.setDocument(mViewRoot.render(XHTMLToolkit.getBody(mDocument), rules, this::getReplacement));
        int length = mPane.getDocument().getLength();
        mPane.setCaretPosition(Math.min(mark, length));
        mPane.moveCaretPosition(Math.min(dot, length));
        mSpellChecker.viewChanged();
        revalidate();
        repaint();
    }

    /**
     * Lets go of the document.
     */
    public void close() {
        if (mDocument != null) {
            mDocument.removeEventListener("DOMSubtreeModified", mDOMListener, false);
            mDocument = null;
        }
        mSpellChecker.setEnabled(false);
        refresh(1);
    }

    /**
     * Pastes text of the given MIME type through the import flavor named in the parameters
     * ("com.realobjects.edf.xml.flavor-id"), else through the first that takes the type.
     */
    public void pasteString(String pText, String pMimeType, Map<String, Object> pParams) {
        try {
            mEditorKit.getImportHandler().importData(this, (String) pParams.get("com.realobjects.edf.xml.flavor-id"),
                                                     new DataFlavor(pMimeType), pText);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(pMimeType, e);
        }
    }

    public SpellChecker getSpellChecker() {
        return mSpellChecker;
    }

    public SpellCheckEngine getSpellCheckEngine() {
        return mSpellCheckEngine;
    }

    public void setSpellCheckEngine(SpellCheckEngine pEngine) {
        mSpellCheckEngine = pEngine;
        mSpellChecker.viewChanged();
    }

    // the text pane inside takes the focus, the input and the listeners

    @Override
    public boolean requestFocusInWindow() {
        return mPane.requestFocusInWindow();
    }

    @Override
    public void requestFocus() {
        mPane.requestFocus();
    }

    @Override
    public boolean isFocusOwner() {
        return mPane.isFocusOwner();
    }

    @Override
    public Point getMousePosition() {
        return getMousePosition(true);
    }

    @Override
    public void setEnabled(boolean pEnabled) {
        super.setEnabled(pEnabled);
        mPane.setEnabled(pEnabled);
    }

    @Override
    public void setBackground(Color pColor) {
        super.setBackground(pColor);
        if (mPane != null) {
            mPane.setBackground(pColor);
        }
    }

    @Override
    public void setFocusTraversalKeys(int pId, Set<? extends AWTKeyStroke> pKeys) {
        super.setFocusTraversalKeys(pId, pKeys);
        if (mPane != null) {
            mPane.setFocusTraversalKeys(pId, pKeys);
        }
    }

    @Override
    public void setTransferHandler(TransferHandler pHandler) {
        if (mPane != null) {
            mPane.setTransferHandler(pHandler);
        }
    }

    @Override
    public synchronized void addMouseListener(MouseListener pListener) {
        (mPane != null ? mPane : (Component) this).addMouseListener(pListener);
    }

    @Override
    public synchronized void addMouseMotionListener(MouseMotionListener pListener) {
        if (mPane != null) {
            mPane.addMouseMotionListener(pListener);
        } else {
            super.addMouseMotionListener(pListener);
        }
    }

    @Override
    public synchronized void addKeyListener(KeyListener pListener) {
        if (mPane != null) {
            mPane.addKeyListener(pListener);
        } else {
            super.addKeyListener(pListener);
        }
    }

    @Override
    public synchronized void addFocusListener(FocusListener pListener) {
        if (mPane != null) {
            mPane.addFocusListener(pListener);
        } else {
            super.addFocusListener(pListener);
        }
    }

    void addStyleSheet(ContextActionManager pStyleSheet) {
        mStyleSheets.add(pStyleSheet);
        refresh(1);
    }

    void removeStyleSheet(ContextActionManager pStyleSheet) {
        mStyleSheets.remove(pStyleSheet);
        refresh(1);
    }

    InputMap getKeyMap() {
        return mPane.getInputMap();
    }

    void exportToClipboard(int pAction) {
        mPane.getTransferHandler().exportToClipboard(mPane, getToolkit().getSystemClipboard(), pAction);
    }

    void importFromClipboard() {
        Clipboard clipboard = getToolkit().getSystemClipboard();
        Transferable contents = clipboard.getContents(null);
        if (contents != null) {
            mPane.getTransferHandler().importData(new TransferHandler.TransferSupport(mPane, contents));
        }
    }

    private void updateActions() {
        if (mEditorKit != null) {
            for (XMLAction action : mEditorKit.getActions()) {
                action.update(this);
            }
        }
    }

    private static void addRules(Map<String, Map<String, String>> pRules, Map<String, Map<String, String>> pAdded) {
        for (Map.Entry<String, Map<String, String>> rule : pAdded.entrySet()) {
            Map<String, String> properties = new HashMap<String, String>(pRules.getOrDefault(rule.getKey(),
                                                                                             new HashMap<String, String>()));
            properties.putAll(rule.getValue());
            pRules.put(rule.getKey(), properties);
        }
    }

    // the icon of an element the view shows as a replaced element: by the formatter its style names
    // (-ro-replacedelement), an image formatter for img
    private Icon getReplacement(Element pElement, Map<String, String> pStyle) {
        String formatter = pStyle.get("-ro-replacedelement");
        if (formatter == null && !"img".equalsIgnoreCase(pElement.getNodeName())) {
            return null;
        }
        final ReplacedElement element;
        try {
            Class<?> type = formatter == null ? ImageFormatter.class : Class.forName(formatter.replaceAll("[\"']", ""));
            element = ((ReplacedElementObjectFormatter) type.getConstructor(BoxView.class)
                                                            .newInstance(new BoxView(pElement, mImageObserver)))
                .getReplacedElement();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No formatter " + formatter, e);
        }
        return new Icon() {
            public int getIconWidth() {
                return element.getIntrinsicWidth();
            }

            public int getIconHeight() {
                return element.getIntrinsicHeight();
            }

            public void paintIcon(Component pComponent, Graphics pGraphics, int pX, int pY) {
                Graphics2D graphics = (Graphics2D) pGraphics.create();
                graphics.translate(pX, pY);
                element.paintContent(graphics);
                graphics.dispose();
            }
        };
    }

    /**
     * Copies, cuts, pastes, drags and drops through the kit's export and import handlers.
     */
    private final class Transfer extends TransferHandler {

        @Override
        public int getSourceActions(JComponent pComponent) {
            return COPY_OR_MOVE;
        }

        @Override
        protected Transferable createTransferable(JComponent pComponent) {
            Transferable transferable = mEditorKit.getExportHandler().createTransferable(JXMLComponent.this);
            mExported = transferable == null ? null : mCaret.getSelection().createRange();
            return transferable;
        }

        @Override
        protected void exportDone(JComponent pComponent, Transferable pData, int pAction) {
            final Range exported = mExported;
            mExported = null;
            if (exported != null) {
                if (pAction == MOVE && mEditable) {
                    mEditorKit.edit("Cut", () -> {
                        exported.deleteContents();
                        return new BoundaryPoint(exported.getStartContainer(), exported.getStartOffset());
                    });
                }
                exported.detach();
            }
        }

        @Override
        public boolean canImport(TransferSupport pSupport) {
            return mEditable && isEnabled() && isInitialized()
                   && mEditorKit.getImportHandler().findImportFlavor(pSupport.getDataFlavors()) != null;
        }

        @Override
        public boolean importData(TransferSupport pSupport) {
            if (!canImport(pSupport)) {
                return false;
            }
            if (pSupport.isDrop()) {
                mCaret.setDotIndex(mPane.viewToModel2D(pSupport.getDropLocation().getDropPoint()));
            }
            return mEditorKit.getImportHandler().importData(JXMLComponent.this, pSupport.getTransferable());
        }
    }
}
