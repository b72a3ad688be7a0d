package com.drasatia.swing;

import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.ConstantSize;
import com.jgoodies.forms.layout.FormSpec;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.TreeModelListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.lang.StringUtils;

/**
 * Swing utilities.
 */
public final class SwingHelper {

    /**
     * Is shown the components of a tree, see {@link SwingHelper#visitChildren}.
     */
    public interface ComponentVisitor {
        void visit(Component pComponent);
    }

    /**
     * Keyed by extension plus ":large" or ":small". It also holds null for extensions without an
     * icon, so they are not looked up again. It is accessed only inside the synchronized
     * getIconForExtension.
     */
    private static final Map<String, Icon> sExtensionIcons = new HashMap<String, Icon>();

    private SwingHelper() {
    }

    /**
     * Builds a user interface part: runs initModels, initCommands, initComponents, initListeners,
     * initLayout and initState, in that order.
     */
    public static void initialize(UIInitSequence pSequence) {
        // Keep this order: each step can rely on what the earlier steps have set up.
        pSequence.initModels();
        pSequence.initCommands();
        pSequence.initComponents();
        pSequence.initListeners();
        pSequence.initLayout();
        pSequence.initState();
    }

    // --- actions and keys ---------------------------------------------------------------------

    /**
     * Binds the action's accelerator to the action in the component, see
     * {@link #bindAction(Action, JComponent, KeyStroke, int...)}.
     */
    public static void bindAction(Action pAction, JComponent pComponent, int... pConditions) {
        bindAction(pAction, pComponent, (KeyStroke) pAction.getValue(Action.ACCELERATOR_KEY), pConditions);
    }

    /**
     * Registers the action in the action map of the component and binds the key stroke (if not null)
     * to it in the input maps of the given conditions ({@link JComponent#WHEN_FOCUSED} if none).
     */
    public static void bindAction(Action pAction, JComponent pComponent, KeyStroke pKeyStroke, int... pConditions) {
        // The action object itself is the action map key, so binding the same action again
        // replaces its entry rather than adding one.
        pComponent.getActionMap().put(pAction, pAction);
        if (pKeyStroke == null) {
            return;
        }
        // An empty condition list means the binding applies only while the component has the
        // focus.
        final int[] conditions = pConditions.length == 0 ? new int[] { JComponent.WHEN_FOCUSED } : pConditions;
        for (int condition : conditions) {
            pComponent.getInputMap(condition).put(pKeyStroke, pAction);
        }
    }

    /**
     * @return the key stroke of the key with the menu shortcut modifier of the platform.
     */
    public static KeyStroke getShortcutKeyStroke(int pKeyCode) {
        // Command on the Mac, Ctrl elsewhere.
        return KeyStroke.getKeyStroke(pKeyCode,
                Platform.get() == Platform.Mac ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK);
    }

    /**
     * Makes Tab and Shift-Tab move the focus (text areas insert tabs otherwise).
     */
    public static void setTabAsFocusTraversalKey(JComponent pComponent) {
        // These sets replace the component's own, so other traversal keys such as Ctrl-Tab stop
        // working here.
        pComponent.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
                Collections.singleton(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0)));
        pComponent.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
                Collections.singleton(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK)));
    }

    // --- component creation and set-up ---------------------------------------------------------

    /**
     * @param pText the text; "&amp;" marks the mnemonic.
     */
    public static JLabel createLabelFor(JComponent pComponent, String pText) {
        final JLabel label = new JLabel();
        if (pText != null) {
            final TextWithMnemonic text = new TextWithMnemonic(pText);
            label.setText(text.getText());
            // A negative index means the text marks no mnemonic.
            if (text.getMnemonicIndex() >= 0) {
                label.setDisplayedMnemonic(text.getMnemonic());
                label.setDisplayedMnemonicIndex(text.getMnemonicIndex());
            }
        }
        label.setLabelFor(pComponent);
        return label;
    }

    public static JScrollPane scroll(JComponent pComponent) {
        final JScrollPane scrollPane = new JScrollPane(pComponent);
        // One wheel notch or arrow click scrolls 16 pixels.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        return scrollPane;
    }

    /**
     * Keeps a click on the button from taking the focus.
     */
    public static void preventClickingFromFocusing(AbstractButton pButton) {
        // Keyboard focus traversal can still reach the button.
        pButton.setRequestFocusEnabled(false);
    }

    /**
     * Orients the component as the default locale reads.
     */
    public static void fixComponentOrientation(Component pComponent) {
        fixComponentOrientation(pComponent, false);
    }

    /**
     * Orients the component (and all its children, if asked) as the default locale reads.
     */
    public static void fixComponentOrientation(Component pComponent, boolean pRecursive) {
        final ComponentOrientation orientation = ComponentOrientation.getOrientation(Locale.getDefault());
        if (pRecursive) {
            pComponent.applyComponentOrientation(orientation);
        } else {
            pComponent.setComponentOrientation(orientation);
        }
    }

    /**
     * Makes the GTK look and feel respect a text component that is not opaque.
     */
    public static void enableNonOpaqueTextComponentsWithGTK(JTextComponent pComponent) {
        // Other look and feels are left as they are. Under GTK, the basic UI replaces the GTK
        // painting of the field.
        if (!"GTK".equals(UIManager.getLookAndFeel().getID())) {
            return;
        }
        if (pComponent instanceof JTextField) {
            pComponent.setUI(new BasicTextFieldUI());
        } else if (pComponent instanceof JTextArea) {
            pComponent.setUI(new BasicTextAreaUI());
        }
    }

    /**
     * Selects the whole text when the component gains the focus.
     */
    public static void installAutoSelectionListener(final JTextComponent pComponent) {
        pComponent.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent pEvent) {
                // Temporary focus changes, such as to a popup menu, are ignored so they do not
                // reset the selection. Selecting later lets the pending focus and mouse handling
                // finish first, since it could otherwise move the caret.
                if (!pEvent.isTemporary()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            pComponent.selectAll();
                        }
                    });
                }
            }
        });
    }

    /**
     * Makes Escape restore the text the component had when it gained the focus.
     */
    public static void installEscapeResetsValueListener(final JTextComponent pComponent) {
        final class ResetAction extends AbstractAction implements FocusListener {
            /**
             * The text at install time covers an Escape before the first focus gain.
             */
            private String mValue = pComponent.getText();

            public void focusGained(FocusEvent pEvent) {
                // A snapshot is taken on every focus gain, so Escape restores the text the field
                // had on entry.
                mValue = pComponent.getText();
            }

            public void focusLost(FocusEvent pEvent) {
            }

            public void actionPerformed(ActionEvent pEvent) {
                pComponent.setText(mValue);
            }
        }
        final ResetAction resetAction = new ResetAction();
        pComponent.addFocusListener(resetAction);
        // The binding is active only while the field has the focus.
        bindAction(resetAction, pComponent, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
    }

    /**
     * Paints the hint in the empty text field while it has not the focus.
     */
    public static void displayHintIfEmpty(final JTextField pField, final String pHint) {
        // Replaces any highlighter set before. super.paint still draws the selection under the
        // hint.
        pField.setHighlighter(new DefaultHighlighter() {
            @Override
            public void paint(Graphics pGraphics) {
                super.paint(pGraphics);
                if (pField.getDocument().getLength() == 0 && !pField.hasFocus()) {
                    final Graphics2D g = (Graphics2D) pGraphics.create();
                    g.setFont(pField.getFont());
                    g.setColor(grayify(pField.getForeground()));
                    final FontMetrics metrics = g.getFontMetrics();
                    // This is the baseline that centres the text vertically. A height of 24, font
                    // height 16 and ascent 12 give (24 - 16) / 2 + 12 = 16.
                    final int y = (pField.getHeight() - metrics.getHeight()) / 2 + metrics.getAscent();
                    g.drawString(pHint, pField.getInsets().left, y);
                    g.dispose();
                }
            }
        });
        // The hint depends on the focus, so each focus change needs a repaint.
        pField.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent pEvent) {
                pField.repaint();
            }

            public void focusLost(FocusEvent pEvent) {
                pField.repaint();
            }
        });
    }

    /**
     * Sets the widths of the columns from a comma separated list of JGoodies column specifications,
     * e.g. "20px, 50px:grow": a column whose size is constant and that does not grow keeps that
     * width; a growing column starts with it and takes its share of the extra room.
     */
    public static void configureColumnSizes(JTableHeader pHeader, String pColumnSpecs) {
        final ColumnSpec[] specs = ColumnSpec.decodeSpecs(pColumnSpecs);
        final TableColumnModel columns = pHeader.getColumnModel();
        // Surplus specs and surplus columns are ignored.
        for (int i = 0; i < specs.length && i < columns.getColumnCount(); i++) {
            final TableColumn column = columns.getColumn(i);
            // Columns whose size is not constant are left untouched.
            if (specs[i].getSize() instanceof ConstantSize) {
                final int width = ((ConstantSize) specs[i].getSize()).getPixelSize(pHeader);
                column.setPreferredWidth(width);
                // Minimum and maximum pin a column that does not grow to its width.
                if (specs[i].getResizeWeight() == FormSpec.NO_GROW) {
                    column.setMinWidth(width);
                    column.setMaxWidth(width);
                }
            }
        }
    }

    /**
     * Shows a selection in the colours of an inactive selection while the list or table has not the
     * focus.
     */
    public static void addSelectionColorFocusListener(final JComponent pComponent) {
        pComponent.addFocusListener(new FocusListener() {
            // The colour is taken at install time and refreshed on each permanent focus loss, so a
            // colour set while focused is kept.
            private Color mActive = getSelectionBackground(pComponent);

            public void focusGained(FocusEvent pEvent) {
                setSelectionBackground(pComponent, mActive);
            }

            public void focusLost(FocusEvent pEvent) {
                if (!pEvent.isTemporary()) {
                    mActive = getSelectionBackground(pComponent);
                    setSelectionBackground(pComponent, grayify(mActive));
                }
            }
        });
    }

    private static Color getSelectionBackground(JComponent pComponent) {
        if (pComponent instanceof JList) {
            return ((JList<?>) pComponent).getSelectionBackground();
        }
        // Returns null for other components, which setSelectionBackground then ignores.
        return pComponent instanceof JTable ? ((JTable) pComponent).getSelectionBackground() : null;
    }

    private static void setSelectionBackground(JComponent pComponent, Color pColor) {
        if (pColor == null) {
            return;
        }
        if (pComponent instanceof JList) {
            ((JList<?>) pComponent).setSelectionBackground(pColor);
        } else if (pComponent instanceof JTable) {
            ((JTable) pComponent).setSelectionBackground(pColor);
        }
    }

    /**
     * Selects the item (of a list, table or tree) under the mouse when a popup menu is triggered.
     *
     * @param pKeepSelection whether a selection containing the item stays as it is.
     */
    public static void ensureItemUnderPopupTriggerIsSelected(final JComponent pComponent,
                                                             final boolean pKeepSelection) {
        pComponent.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent pEvent) {
                select(pEvent);
            }

            @Override
            public void mouseReleased(MouseEvent pEvent) {
                select(pEvent);
            }

            private void select(MouseEvent pEvent) {
                // Checked on both press and release because platforms differ on which of them is
                // the popup trigger.
                if (!pEvent.isPopupTrigger()) {
                    return;
                }
                final Point point = pEvent.getPoint();
                if (pComponent instanceof JList) {
                    final JList<?> list = (JList<?>) pComponent;
                    final int index = list.locationToIndex(point);
                    // locationToIndex also returns the nearest cell for points below the last one,
                    // hence the bounds check.
                    if (index >= 0 && list.getCellBounds(index, index).contains(point)
                            && !(pKeepSelection && list.isSelectedIndex(index))) {
                        list.setSelectedIndex(index);
                    }
                } else if (pComponent instanceof JTable) {
                    final JTable table = (JTable) pComponent;
                    final int row = table.rowAtPoint(point);
                    // rowAtPoint gives -1 outside the rows.
                    if (row >= 0 && !(pKeepSelection && table.isRowSelected(row))) {
                        table.setRowSelectionInterval(row, row);
                    }
                } else if (pComponent instanceof JTree) {
                    final JTree tree = (JTree) pComponent;
                    final TreePath path = tree.getPathForLocation(point.x, point.y);
                    if (path != null && !(pKeepSelection && tree.isPathSelected(path))) {
                        tree.setSelectionPath(path);
                    }
                }
            }
        });
    }

    /**
     * Adds the listeners to the model of the tree, and moves them to every new model of the tree.
     */
    public static void addStickyTreeModelListeners(JTree pTree, final TreeModelListener... pListeners) {
        // A tree without a model gets the listeners only when a model is set.
        for (TreeModelListener listener : pListeners) {
            if (pTree.getModel() != null) {
                pTree.getModel().addTreeModelListener(listener);
            }
        }
        // On each model change the listeners leave the old model and join the new one, so they
        // follow the tree.
        pTree.addPropertyChangeListener(JTree.TREE_MODEL_PROPERTY, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent pEvent) {
                for (TreeModelListener listener : pListeners) {
                    if (pEvent.getOldValue() != null) {
                        ((TreeModel) pEvent.getOldValue()).removeTreeModelListener(listener);
                    }
                    if (pEvent.getNewValue() != null) {
                        ((TreeModel) pEvent.getNewValue()).addTreeModelListener(listener);
                    }
                }
            }
        });
    }

    /**
     * Tells the listener, as a change of the given property, whenever the mouse enters or leaves
     * the component (moving over its children counts as being over it).
     */
    public static void addMouseHoverListener(final JComponent pComponent, final String pPropertyName,
                                             final PropertyChangeListener pListener) {
        final AWTEventListener mouseListener = new AWTEventListener() {
            // Hover starts as false, and the listener is told only about changes.
            private boolean mHover;

            public void eventDispatched(AWTEvent pEvent) {
                final MouseEvent event = (MouseEvent) pEvent;
                // This sees every mouse event of the application, and only enter and exit events
                // under the component matter. Moving between children gives an exit and an enter,
                // but the containment test keeps the hover true.
                if ((event.getID() != MouseEvent.MOUSE_ENTERED && event.getID() != MouseEvent.MOUSE_EXITED)
                        || !SwingUtilities.isDescendingFrom(event.getComponent(), pComponent)) {
                    return;
                }
                final boolean hover = pComponent.contains(
                        SwingUtilities.convertPoint(event.getComponent(), event.getPoint(), pComponent));
                if (hover != mHover) {
                    mHover = hover;
                    // The old value is always the opposite of the new one.
                    pListener.propertyChange(new PropertyChangeEvent(pComponent, pPropertyName, !hover, hover));
                }
            }
        };
        // Listens only while the component is displayable, so that it can be collected.
        final HierarchyListener installer = new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent pEvent) {
                if ((pEvent.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0) {
                    // Removed first so the listener is never registered twice.
                    Toolkit.getDefaultToolkit().removeAWTEventListener(mouseListener);
                    if (pComponent.isDisplayable()) {
                        Toolkit.getDefaultToolkit().addAWTEventListener(mouseListener, AWTEvent.MOUSE_EVENT_MASK);
                    }
                }
            }
        };
        pComponent.addHierarchyListener(installer);
        // The hierarchy event comes only on a change, so an already displayable component is
        // hooked up now.
        if (pComponent.isDisplayable()) {
            Toolkit.getDefaultToolkit().addAWTEventListener(mouseListener, AWTEvent.MOUSE_EVENT_MASK);
        }
    }

    // --- mouse events --------------------------------------------------------------------------

    public static boolean isLeftSingleClick(MouseEvent pEvent) {
        return SwingUtilities.isLeftMouseButton(pEvent) && pEvent.getClickCount() == 1;
    }

    public static boolean isLeftDoubleClick(MouseEvent pEvent) {
        return SwingUtilities.isLeftMouseButton(pEvent) && pEvent.getClickCount() == 2;
    }

    public static boolean isRightSingleClick(MouseEvent pEvent) {
        return SwingUtilities.isRightMouseButton(pEvent) && pEvent.getClickCount() == 1;
    }

    // --- component tree ------------------------------------------------------------------------

    /**
     * Shows every component below the root (and the root itself, if asked) to the visitor.
     */
    public static void visitChildren(Component pRoot, ComponentVisitor pVisitor, boolean pIncludeRoot) {
        if (pIncludeRoot) {
            pVisitor.visit(pRoot);
        }
        if (pRoot instanceof Container) {
            // Depth first, each parent before its children.
            for (Component child : ((Container) pRoot).getComponents()) {
                visitChildren(child, pVisitor, true);
            }
        }
    }

    public static Container getAncestorOfClass(Class<?> pClass, Component pComponent) {
        return SwingUtilities.getAncestorOfClass(pClass, pComponent);
    }

    /**
     * @return the path of names from the component up to its window ("name/parent/.../window"), an
     *         unnamed parent being named after its class and place; null if the component has no name.
     */
    public static String getComponentPathname(Component pComponent) {
        if (pComponent.getName() == null) {
            return null;
        }
        final StringBuilder path = new StringBuilder(pComponent.getName());
        // Stops at the window, so names from above it are not added. A component named "ok" in an
        // unnamed panel in a window named "main" gives "ok/JPanel0/main".
        for (Component c = pComponent; c.getParent() != null && !(c instanceof Window); c = c.getParent()) {
            final Container parent = c.getParent();
            String name = parent.getName();
            if (name == null) {
                final Container grandParent = parent.getParent();
                // An unnamed parent takes its z-order among its siblings, or 0 if it has no
                // parent.
                final int index = grandParent == null ? 0 : grandParent.getComponentZOrder(parent);
                name = parent.getClass().getSimpleName();
                if (name.isEmpty()) {
                    // Anonymous classes have an empty simple name, so the superclass name is used,
                    // as in "AnonymousJPanel2".
                    name = "Anonymous" + parent.getClass().getSuperclass().getSimpleName();
                }
                name += index;
            }
            path.append('/').append(name);
        }
        return path.toString();
    }

    /**
     * Shows the tabs holding the component and scrolls it into view.
     *
     * @param pRequestFocus whether the component is to get the focus as well.
     */
    public static void requestVisible(Component pComponent, boolean pRequestFocus) {
        // Selects the tab at every level, so nested tabbed panes all show the component.
        for (Component c = pComponent; c.getParent() != null; c = c.getParent()) {
            if (c.getParent() instanceof JTabbedPane) {
                final JTabbedPane tabs = (JTabbedPane) c.getParent();
                if (tabs.indexOfComponent(c) >= 0) {
                    tabs.setSelectedComponent(c);
                }
            }
        }
        if (pComponent instanceof JComponent) {
            ((JComponent) pComponent).scrollRectToVisible(new Rectangle(pComponent.getSize()));
        } else if (pComponent.getParent() instanceof JComponent) {
            ((JComponent) pComponent.getParent()).scrollRectToVisible(pComponent.getBounds());
        }
        if (pRequestFocus) {
            pComponent.requestFocusInWindow();
        }
    }

    /**
     * @return where to show the popup, relative to the invoker: just below it, moved up and left as
     *         far as needed to stay inside the invoker's window.
     */
    public static Point getPopupLocation(Component pInvoker, Component pPopup) {
        // The invoker must be showing and inside a window.
        final Point location = new Point(0, pInvoker.getHeight());
        final Point invokerOnScreen = pInvoker.getLocationOnScreen();
        final Rectangle window = SwingUtilities.getWindowAncestor(pInvoker).getBounds();
        final Dimension popupSize = pPopup.getPreferredSize();
        // Only moves left or up, never right or down. With the window's right edge at 1000, the
        // invoker at 900 and the popup 150 wide, x becomes 1000 - 1050 = -50.
        location.x = Math.min(location.x, window.x + window.width - (invokerOnScreen.x + popupSize.width));
        location.y = Math.min(location.y, window.y + window.height - (invokerOnScreen.y + popupSize.height));
        return location;
    }

    // --- threads -------------------------------------------------------------------------------

    /**
     * @throws IllegalStateException if not called on the event dispatch thread.
     */
    public static void assertEDT() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Not on the event dispatch thread: " + Thread.currentThread().getName());
        }
    }

    /**
     * Runs the runnable on the event dispatch thread: now if this is it, later otherwise.
     */
    public static void runOnEDT(Runnable pRunnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            pRunnable.run();
        } else {
            SwingUtilities.invokeLater(pRunnable);
        }
    }

    /**
     * Runs the runnable on the event dispatch thread and waits for it; what it throws is thrown here.
     */
    public static void runOnEDTAndWait(Runnable pRunnable) {
        // Runs directly on the event dispatch thread because invokeAndWait throws when called from
        // it.
        if (SwingUtilities.isEventDispatchThread()) {
            pRunnable.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(pRunnable);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the catch cleared.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for the event dispatch thread", e);
        } catch (InvocationTargetException e) {
            // Unchecked causes are rethrown unwrapped, so the caller sees the runnable's own
            // exception; checked ones are wrapped.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        }
    }

    // --- files ---------------------------------------------------------------------------------

    /**
     * Opens the file in the editor the desktop has for it (or the program it opens it with).
     */
    public static void openFileInExternalEditor(File pFile) throws IOException {
        final Desktop desktop = Desktop.getDesktop();
        // Desktops without an edit action open the file instead.
        if (desktop.isSupported(Desktop.Action.EDIT)) {
            desktop.edit(pFile);
        } else {
            desktop.open(pFile);
        }
    }

    public static Icon getIconForFile(File pFile, boolean pLarge) {
        final FileSystemView view = FileSystemView.getFileSystemView();
        return pLarge ? view.getSystemIcon(pFile, 32, 32) : view.getSystemIcon(pFile);
    }

    /**
     * @param pExtension a file name extension, with or without the dot.
     * @return the icon the desktop shows for files with that extension, or null.
     */
    public static synchronized Icon getIconForExtension(String pExtension, boolean pLarge) {
        // With the dot stripped, ".txt" and "txt" share one cache entry.
        final String extension = StringUtils.removeStart(pExtension, ".");
        final String key = extension + (pLarge ? ":large" : ":small");
        if (!sExtensionIcons.containsKey(key)) {
            Icon icon = null;
            try {
                // The system icon is looked up for an actual file, so a temporary one with the
                // extension is made and deleted right after.
                final File file = File.createTempFile("icon", "." + extension);
                try {
                    icon = getIconForFile(file, pLarge);
                } finally {
                    file.delete();
                }
            } catch (IOException e) {
                // no icon then
            }
            // Also stores null after a failure, so that extension is not tried again.
            sExtensionIcons.put(key, icon);
        }
        return sExtensionIcons.get(key);
    }

    // --- colours and painting ------------------------------------------------------------------

    /**
     * @return a light grey of the brightness of the colour.
     */
    public static Color grayify(Color pColor) {
        // Averages the channels, then moves halfway to white, keeping alpha. Pure red gives 85,
        // then 85 + 85 = 170.
        int value = (pColor.getRed() + pColor.getGreen() + pColor.getBlue()) / 3;
        value += (255 - value) / 2;
        return new Color(value, value, value, pColor.getAlpha());
    }

    /**
     * @return the colour as "#rrggbb".
     */
    public static String toHex(Color pColor) {
        // Alpha is dropped.
        return String.format("#%02x%02x%02x", pColor.getRed(), pColor.getGreen(), pColor.getBlue());
    }

    public static Color determinePlatformSpecificBorderColor() {
        // Falls back to grey when the look and feel lacks the key.
        final Color color = UIManager.getColor(Platform.get() == Platform.Mac ? "Separator.foreground" : "controlShadow");
        return color != null ? color : Color.GRAY;
    }

    public static void enableAA(Graphics2D pGraphics) {
        pGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    /**
     * pAlpha must be between 0 and 1. This replaces the current composite.
     */
    public static void setAlpha(Graphics pGraphics, float pAlpha) {
        ((Graphics2D) pGraphics).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, pAlpha));
    }

    /**
     * Fades the background of the component from the one colour to the other.
     *
     * @param pMillis the time the fade takes.
     */
    public static void animateBackground(final JComponent pComponent, final Color pFrom, final Color pTo,
                                         final int pMillis) {
        // Progress follows the clock, so late timer ticks do not stretch the fade.
        final long start = System.currentTimeMillis();
        pComponent.setBackground(pFrom);
        // Ticks every 40 ms, about 25 times a second.
        final Timer timer = new Timer(40, null);
        timer.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent pEvent) {
                // Zero or negative durations count as 1 ms and finish on the first tick. At 200 ms
                // into a 500 ms fade, part is 0.4.
                final float part = Math.min(1F, (System.currentTimeMillis() - start) / (float) Math.max(1, pMillis));
                pComponent.setBackground(new Color(
                        mix(pFrom.getRed(), pTo.getRed(), part),
                        mix(pFrom.getGreen(), pTo.getGreen(), part),
                        mix(pFrom.getBlue(), pTo.getBlue(), part),
                        mix(pFrom.getAlpha(), pTo.getAlpha(), part)));
                if (part >= 1F) {
                    // Ends exactly on the target colour before stopping.
                    pComponent.setBackground(pTo);
                    timer.stop();
                }
            }
        });
        timer.start();
    }

    private static int mix(int pFrom, int pTo, float pPart) {
        // From 0 to 200 at 0.4 gives 80.
        return Math.round(pFrom + (pTo - pFrom) * pPart);
    }

    /**
     * Paints a dashed frame with the text in its middle: where things can be dropped.
     */
    public static void paintDropZone(JComponent pComponent, Graphics pGraphics, String pText, Color pColor) {
        final Graphics2D g = (Graphics2D) pGraphics.create();
        enableAA(g);
        g.setColor(pColor);
        // Uses a 2-pixel line with 6-pixel dashes and 4-pixel gaps.
        g.setStroke(new BasicStroke(2F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10F, new float[] { 6F, 4F }, 0F));
        // The frame sits 4 pixels inside each edge, so the stroke is not cut at the borders.
        g.drawRoundRect(4, 4, pComponent.getWidth() - 9, pComponent.getHeight() - 9, 10, 10);
        g.dispose();
        // paintMessageZone makes its own copy, so the stroke set above does not reach it.
        paintMessageZone(pComponent, pGraphics, pText, pColor);
    }

    /**
     * Paints the text in the middle of the component.
     */
    public static void paintMessageZone(JComponent pComponent, Graphics pGraphics, String pText, Color pColor) {
        if (pText == null) {
            return;
        }
        final Graphics2D g = (Graphics2D) pGraphics.create();
        enableAA(g);
        g.setColor(pColor);
        g.setFont(pComponent.getFont());
        final FontMetrics metrics = g.getFontMetrics();
        // The text is centred both ways. Width 200 and text width 60 put it at x = 70.
        g.drawString(pText, (pComponent.getWidth() - metrics.stringWidth(pText)) / 2,
                (pComponent.getHeight() - metrics.getHeight()) / 2 + metrics.getAscent());
        g.dispose();
    }

    /**
     * @return the text, cut to at most the given length.
     */
    public static String limitToolTipText(String pText, int pMaxLength) {
        // Longer texts end in "..." within the length. A length under 4 throws
        // IllegalArgumentException.
        return pText == null ? null : StringUtils.abbreviate(pText, pMaxLength);
    }
}
