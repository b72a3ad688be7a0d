/*
 * A single Swing panel acts as both renderer and editor for an index page tree whose nodes are
 * areas, groups, teasers and fake drop-zone nodes. Each render call picks a component: teaser rows
 * get a shared TeaserPanel, fake nodes get a thin throwaway label, and all other rows reuse this
 * panel's title field, lock label and count label. Borders are rebuilt per row by walking the
 * row's path below the root area, stacking a colored right bar for each enclosing area or group
 * and adding a gutter where the next row leaves the branch. Editing first renders the cell, then
 * restyles the title field and records the node that getCellEditorValue writes the new group label
 * into.
 */
package com.drasatia.studio.core.index;

import com.drasatia.domain.Property;
import com.drasatia.domain.index.Area;
import com.drasatia.domain.index.Element;
import com.drasatia.domain.index.Group;
import com.drasatia.domain.index.ListTeaser;
import com.drasatia.domain.index.Teaser;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.SwingHelper;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import org.jdesktop.application.Application;

/**
 * Keeps and renders nodes from {@link IndexPageTreeModel}. You can edit group
 * titles.
 *
 * You can also edit teasers.
 */
@SuppressWarnings("javadoc")
public class IndexPageTreeCellRenderer
        extends JPanel
        implements TreeCellRenderer,
                   TreeCellEditor {

    /**
     * Background of nested area rows and the color of the bar an area draws down the right edge of
     * every descendant row.
     */
    private static final Color AREA_COLOR = new Color(0xfff8c0);
    private static final Color GROUP_COLOR = new Color(0xd0e8c0);
    /**
     * Read from the look and feel once, at class load, so later look-and-feel changes are not
     * picked up here.
     */
    private static final Color TEASER_COLOR =
            UIManager.getColor("Tree.background");

    /**
     * A top-level area blends into the tree instead of getting the area color.
     */
    private static Color createRootAreaBackgroundColor(JTree pTree) {
        return pTree.getBackground();
    }

    /**
     * Outside layer adds 3 px of tree-colored spacing above and below; the inner 3 px light gray
     * top line separates one top-level area from the previous rows.
     */
    private static Border createRootareaBorder(JTree pTree) {
        return createCompoundBorder(
                BorderFactory.createMatteBorder(3, 0, 3, 0,
                                                createRootAreaBackgroundColor(
                                                        pTree)),
                BorderFactory.createMatteBorder(3, 0, 0, 0, Color.LIGHT_GRAY));
    }

    /**
     * Returns the other border when one is null, and null when both are, so calculateBorderFor can
     * start from a null result and keep wrapping layers around it.
     */
    private static Border createCompoundBorder(Border pOutsideBorder,
                                               Border pInsideBorder) {
        if (pOutsideBorder == null || pInsideBorder == null) {
            return pOutsideBorder == null ? pInsideBorder : pOutsideBorder;
        } else {
            return BorderFactory.createCompoundBorder(pOutsideBorder,
                                                      pInsideBorder);
        }
    }

    /**
     * A strip TREE_WHITESPACE_GUTTER_HEIGHT px high in the tree background, painted at the bottom
     * of a row to separate it from a following row in another branch.
     */
    private static Border createUnderSeparatorBorder(JTree pTree) {
        return BorderFactory.createMatteBorder(0, 0,
                                               TREE_WHITESPACE_GUTTER_HEIGHT,
                                               0,
                                               pTree.getBackground());
    }

    /**
     * Gap of the same width on the right, so the bars of neighbouring nesting levels show a
     * tree-colored strip between them.
     */
    private static Border createRightSeparatorBorder(JTree pTree) {
        return BorderFactory.createMatteBorder(0, 0, 0,
                                               TREE_WHITESPACE_GUTTER_HEIGHT,
                                               pTree.getBackground());
    }

    private static final Border EMPTY_BORDER =
            BorderFactory.createEmptyBorder();
    /**
     * Used as the gutter below rows, the gap beside each bar and the height of drop-zone rows.
     */
    private static final int TREE_WHITESPACE_GUTTER_HEIGHT = 4;
    /**
     * Each nesting level thus adds a 4 px gap plus a 16 px bar, 20 px in all, to a row's right
     * inset.
     */
    private static final int VERTICAL_BAR_WIDTH = 16;
    private static final Border GROUP_RIGHT_BORDER =
            BorderFactory.createMatteBorder(0, 0, 0, VERTICAL_BAR_WIDTH,
                                            GROUP_COLOR);
    private static final Border AREA_RIGHT_BORDER =
            BorderFactory.createMatteBorder(0, 0, 0, VERTICAL_BAR_WIDTH,
                                            AREA_COLOR);
    /**
     * A selected area or group paints its bar in the selection color, and because the bar repeats
     * in every descendant row the selection shows down the whole branch.
     */
    private static final Border SELECTED_RIGHT_BORDER =
            BorderFactory.createMatteBorder(0, 0, 0, VERTICAL_BAR_WIDTH,
                                            UIManager.getColor(
                                                    "Tree.selectionBackground"));
    /**
     * Grayed foreground for rows that are not enabled, either because the tree is not editable or
     * the callback refuses the path.
     */
    private static final Color DISABLED_FOREGROUND =
            SwingHelper.grayify(UIManager.getColor("Tree.foreground"));

    /**
     * A copy-on-write list lets the title field's action listener iterate while listeners are
     * added or removed.
     */
    private final List<CellEditorListener> mListeners =
            new CopyOnWriteArrayList<CellEditorListener>();
    private final JTextField mTitleField;
    private final JLabel mLockLabel;
    private final JLabel mDescriptionLabel;
    private final JLabel mChildCountLabel;
    private final TeaserPanel mTeaserPanel;
    private final JTree mTree;
    /**
     * Set once getTreeCellEditorComponent has run; isVisible reports this flag instead of the
     * normal component state.
     */
    private boolean mEditor;
    /**
     * Node whose group label getCellEditorValue updates; replaced each time the editor component
     * is requested.
     */
    private AbstractIndexPageNode<?> mEditedNode;
    private Callback mCallback;
    private TeaserPanel.Callback mTeaserPanelCallback;
    private Font mTitleFieldFont;

    /**
     * UIManager returns null for a key that is not defined, in which case setFont falls back to
     * the inherited font.
     */
    private Font mRootAreaTitleFieldFont;

    public IndexPageTreeCellRenderer(JTree pTree,
                                     final ResourceRecorder pResourceRecorder,
                                     final PropertyEditorFactory pPropertyEditorFactory,
                                     Callback pCallback,
                                     TeaserPanel.Callback pTeaserPanelCallback) {
        // Columns alternate 3dlu gaps with the title field, a growing left-aligned lock label
        // column, a fixed-width description column and the child count label, all in a single row.
        super(new FormLayout("3dlu,p,3dlu,l:d:g,3dlu,75,3dlu,p", "p"));

        mTree = pTree;
        mCallback = pCallback;
        mTeaserPanelCallback = pTeaserPanelCallback;

        CellConstraints cc = new CellConstraints();

        mTitleField =
                ComponentFactory.getInstance().
                        createTextField("");
        mLockLabel = new JLabel();
        SwingHelper.enableNonOpaqueTextComponentsWithGTK(mTitleField);
        // The text field border is swapped for an empty border with the same insets, so the text
        // sits in the same place whether rendered or edited while rows draw no frame; the editor
        // restores the real border.
        Insets insets = UIManager.getBorder("TextField.border").
                getBorderInsets(mTitleField);
        mTitleField.setBorder(
                BorderFactory.createEmptyBorder(insets.top,
                                                insets.left,
                                                insets.bottom,
                                                insets.right));

        // Pressing Enter in the title field tells every registered editor listener that editing
        // stopped, which makes the tree fetch getCellEditorValue and end the edit.
        mTitleField.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent pEvent) {
                for (CellEditorListener listener : mListeners) {
                    // A fresh event per listener; its source is this anonymous listener, not the
                    // editor panel.
                    ChangeEvent event = new ChangeEvent(this);
                    listener.editingStopped(event);
                }
            }
        });
        mTitleFieldFont = UIManager.getFont("IndexPage.titleFont");
        mRootAreaTitleFieldFont = UIManager.getFont("IndexPage.rootAreaTitleFont");

        // One TeaserPanel serves every teaser row and is reconfigured on each render call, so all
        // its state must be set each time.
        mTeaserPanel =
                new TeaserPanel(pTree,
                                pResourceRecorder,
                                pPropertyEditorFactory,
                                mTeaserPanelCallback);
        // Borders of descendant rows depend on whether an ancestor path is selected, so any
        // selection change repaints the whole tree rather than only the changed rows.
        mTree.addTreeSelectionListener(new TreeSelectionListener() {

            @Override
            public void valueChanged(TreeSelectionEvent e) {
                mTree.repaint();
            }
        });

        mDescriptionLabel = new JLabel();
        mChildCountLabel = new JLabel();
        // Components go into the even columns; the odd columns are the fixed gaps.
        add(mTitleField, cc.xy(2, 1));
        add(mLockLabel, cc.xy(4, 1));
        add(mDescriptionLabel, cc.xy(6, 1));
        add(mChildCountLabel, cc.xy(8, 1));
    }

    @Override
    public Component getTreeCellRendererComponent(JTree pTree,
                                                  Object pValue,
                                                  boolean pSelected,
                                                  boolean pExpanded,
                                                  boolean pLeaf,
                                                  int pRow,
                                                  boolean pFocused) {
        // Every tree value must be an AbstractIndexPageNode; anything else fails with a
        // ClassCastException.
        AbstractIndexPageNode<?> node = (AbstractIndexPageNode<?>) pValue;

        // Computed before the fake check so drop zones carry the same right bars as the rows
        // around them.
        Border border = calculateBorderFor(pTree, pRow, node);

        if (node.isFake()) {
            return createDropZoneRenderer(pTree, node, pSelected, pRow, border);
        }

        // The panel is reused for every row, so the lock label is hidden first and shown again
        // only for a root area that has a lock label.
        mLockLabel.setVisible(false);
        // A row is enabled only when the tree is editable and the callback accepts the path of
        // this row.
        boolean enabled =
                pTree.isEditable() &&
                mCallback.isEnabled(pTree.getPathForRow(pRow));

        // For teasers, selection colors win over enabled colors; disabled teasers use the grayed
        // foreground on the plain tree background.
        if (node.isTeaserNode()) {
            mTeaserPanel.setIsCellRenderer(true);
            if (pSelected) {
                mTeaserPanel.
                        setForeground(UIManager.getColor("Tree.selectionForeground"));
                mTeaserPanel.
                        setBackground(UIManager.getColor("Tree.selectionBackground"));
            } else if (enabled) {
                mTeaserPanel.
                        setForeground(UIManager.getColor("Tree.foreground"));
                mTeaserPanel.setBackground(TEASER_COLOR);
            } else {
                mTeaserPanel.setForeground(DISABLED_FOREGROUND);
                mTeaserPanel.setBackground(pTree.getBackground());
            }
            // Teaser node values are Property<Element>; a Teaser is handed over as the element, a
            // ListTeaser as the whole property, and any other element type throws.
            @SuppressWarnings("unchecked")
            Property<Element> value =
                    (Property<Element>) node.getNodeValue();
            Element element = value.getValue();
            if (element instanceof Teaser) {
                Teaser teaser = (Teaser) element;
                mTeaserPanel.setTeaser(teaser);
            } else if (element instanceof ListTeaser) {
                mTeaserPanel.setListTeaserProperty(value);
            } else {
                throw new IllegalStateException("Element not teaser: " +
                                                element);
            }

            // A null border, returned for unknown rows or paths shorter than two, leaves whatever
            // border the shared panel already had.
            if (border != null) {
                mTeaserPanel.setBorder(border);
            }
            mTeaserPanel.setEnabled(enabled);
            return mTeaserPanel;
        }

        boolean isRootArea = false;
        // Colors the label based on its type.
        Color foreground = enabled
                           ? UIManager.getColor("Tree.foreground")
                           : DISABLED_FOREGROUND;
        Color background;
        String groupType = "";
        // An area counts as a root area when its parent has no parent; it then gets the tree
        // background, the root title font and a lock label looked up by descriptor name.
        if (node.isAreaNode()) {
            Area area = (Area) node.getNodeValue();
            if (area.getParent().getParent() == null) {
                background = createRootAreaBackgroundColor(pTree);
                isRootArea = true;
            } else {
                background = AREA_COLOR;
            }
            mTitleField.setText(area.getDescriptor().getLabel());
            if (isRootArea) {
                // The callback returns null for no lock; otherwise its icon and text are copied
                // onto the lock label and its tooltip onto the whole panel.
                JLabel alabel = mCallback.getAreaLockLabel(area.getDescriptor().getName());
                if (alabel != null) {
                    mLockLabel.setIcon(alabel.getIcon());
                    mLockLabel.setText(alabel.getText());
                    this.setToolTipText(alabel.getToolTipText());
                    mLockLabel.setVisible(true);
                }
            }
        } else if (node.isGroupNode()) {
            // A group whose label is derived shows the localized untitled text; getCellEditorValue
            // turns that exact text back into a null label.
            background = GROUP_COLOR;
            Group group = (Group) ((Property<?>) node.getNodeValue()).getValue();
            mTitleField.setText(group.isLabelDerived()
                                ? getString("untitledGroup")
                                : group.getLabel());
            // The group descriptor label becomes the prefix of the child count text.
            groupType = group.getDescriptor().getLabel();
        } else if (node.isTeaserNode()) {
            background = TEASER_COLOR;
        } else {
            background = pTree.getBackground();
        }

        // A row that is itself the drop target turns orange, though selection still overrides the
        // background below.
        if (isDropLocation(pTree, pRow)) {
            background = Color.ORANGE;
        }
        setForeground(
                pSelected
                ? UIManager.getColor("Tree.selectionForeground")
                : foreground);
        setBackground(
                pSelected
                ? UIManager.getColor("Tree.selectionBackground")
                : background);
        if (border != null) {
            setBorder(border);
        }

        if (isRootArea) {
            mTitleField.setFont(mRootAreaTitleFieldFont);
        } else {
            mTitleField.setFont(mTitleFieldFont);
        }

        // The child labels take the colors just chosen for the panel so the whole row reads as one
        // cell.
        mChildCountLabel.setForeground(getForeground());
        mTitleField.setForeground(getForeground());
        mTitleField.setBackground(getBackground());

        // Counts teasers found by IndexPageTreeModel.findTeasers, not direct children; a group of
        // type "News" with three teasers shows "News: " plus the nItems text formatted with 3.
        int childCount = IndexPageTreeModel.findTeasers(node).size();
        String groupTypePrefix =
                node.isGroupNode()
                ? groupType + ": "
                : "";
        // With no teasers only the group type shows, which is empty for areas; one teaser uses the
        // singular oneItem text.
        switch (childCount) {
            case 0:
                mChildCountLabel.setText(groupType);
                break;
            case 1:
                mChildCountLabel.setText(groupTypePrefix +
                                         getString("oneItem"));
                break;
            default:
                mChildCountLabel.setText(groupTypePrefix +
                                         getString("nItems",
                                                   childCount));
        }
        setEnabled(enabled);
        return this;
    }

    /**
     * Fake nodes are drawn as a new invisible label per call, only as high as the gutter, colored
     * to mark a drop position.
     */
    private Component createDropZoneRenderer(JTree pTree,
                                             AbstractIndexPageNode<?> pDropZone,
                                             boolean pSelected,
                                             int pRow,
                                             Border pBorder) {
        /*
          TODO: set different border colors on different levels.
         */
        boolean isDrop = isDropLocation(pTree,
                                        pRow);

        // Reports itself invisible and asks for the full width and the 4 px gutter height, so the
        // row stays thin and stretches to the clamp in setBounds.
        JLabel label = new JLabel() {

            @Override
            public boolean isVisible() {
                return false;
            }

            @Override
            public Dimension getPreferredSize() {
                Dimension size = super.getPreferredSize();
                size.width = Short.MAX_VALUE;
                size.height = TREE_WHITESPACE_GUTTER_HEIGHT;
                return size;
            }

            @Override
            public void setBounds(int pX,
                                  int pY,
                                  int pWidth,
                                  int pHeight) {
                // Keeps the row inside the tree: in a 500 px wide tree at x = 60, a requested
                // width of 32767 becomes 440.
                super.setBounds(pX,
                                pY,
                                Math.min(mTree.getWidth() - pX, pWidth),
                                pHeight);
            }

            // After the border paints, everything left of the right inset is filled with the
            // background, hiding the border's top, bottom and left parts so only the right-hand
            // bars stay visible.
            @Override
            protected void paintBorder(Graphics pGraphics) {
                super.paintBorder(pGraphics);

                Insets insets = getInsets();
                pGraphics.setColor(getBackground());
                pGraphics.fillRect(0,
                                   0,
                                   getWidth() - insets.right,
                                   getHeight());
            }
        };

        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setOpaque(true);
        // Orange marks the current drop target, the selection color a selected drop zone, and the
        // tree background any other.
        label.setBackground(
                isDrop
                ? Color.ORANGE
                : pSelected
                  ? UIManager.getColor("Tree.selectionBackground")
                  : pTree.getBackground());
        label.setForeground(UIManager.getColor("Tree.foreground"));
        // Enabled only while it is the drop target or selected.
        label.setEnabled(isDrop || pSelected);
        if (pBorder != null) {
            label.setBorder(pBorder);
        }

        return label;
    }

    /**
     * Checks if the supplied row index points to a node that is a drop
     * location.
     *
     * @param pTree the tree to look for a drop location in.
     * @param pRow the row number to look up.
     *
     * @return <code>true</code> if the supplied row is a drop location.
     */
    private boolean isDropLocation(JTree pTree,
                                   int pRow) {
        /*
          TODO: move into IndexPageTree? (or the model)
         */
        JTree.DropLocation dropLocation = pTree.getDropLocation();
        // A child index of -1 means the drop goes onto the path's node itself rather than between
        // its children; only then does the row showing that path count.
        return dropLocation != null &&
               dropLocation.getChildIndex() == -1 &&
               pTree.getRowForPath(dropLocation.getPath()) == pRow;
    }

    /*
       TODO: we should actually make sure that the _last_ sibling does _not_
       receive an under-gutter, while the others do. Not sure if it matters,
       though...
     */
    private static Border calculateBorderFor(JTree pTree,
                                             int pRow,
                                             AbstractIndexPageNode<?> pNode) {
        /*
          Probably the quickest solution is to add a whitespace under all
          relevant nodes/paths (ie. where target == last child index and among
          children belonging to a group). In order to do that we need to know
          the next node of the current path.
         */
        TreePath pathForRow = pTree.getPathForRow(pRow);

        /*
          Paths are made up of nodes: [indexPage, rootArea, ..., teaserNode]
          so the path will always be >= 2
         */
        if (pathForRow == null || pathForRow.getPathCount() < 2) {
            // Unknown rows and one-element paths get no border, so callers keep the component's
            // previous one.
            return null;
        }

        /*
          If the node is on the second level (body areas,
          see IndexPageTreeModel::createIndexPageEntries()), we cannot access
          the parent node, since it is <code>null</code> so we must deal, i.e.
          create the respectable border needed.
         */
        if (pNode.getParent() == null ||
            pNode.getParent().getParent() == null) {
            // Nodes on the first or second level, whose parent or grandparent is null, all get the
            // root area border.
            return createRootareaBorder(pTree);
        }

        boolean addedWhitespace = false;

        Border result = null;
        // The next row decides where the gutter goes; it is null for the last row, which then only
        // gets the final gutter.
        TreePath pathForNextRow = pTree.getPathForRow(pRow + 1);

        boolean nextNodeIsFakeNode = false;
        // When the next row is a drop zone, which is already gutter-high, the final gutter is
        // skipped.
        if (pathForNextRow != null && (pathForNextRow.getLastPathComponent() instanceof AbstractIndexPageNode)) {
            AbstractIndexPageNode<?> node = (AbstractIndexPageNode<?>) pathForNextRow.getLastPathComponent();
            if (node.isFake()) {
                nextNodeIsFakeNode = true;
            }
        }

        /*
          Starts on the third level, where group nodes are first and for each
          of these iterations we match sibling nodes. If one of these pairs
          differ, they are NOT considered siblings (i.e. some parent parent
          differs hence so do the siblings).
         */
        for (int i = 2; i < pathForRow.getPathCount(); i++) {
            // Level 2 is the first level below the root area; each node on this row's path is
            // compared with the node at the same level on the next row's path.
            AbstractIndexPageNode<?> item =
                    (AbstractIndexPageNode<?>) pathForRow.
                            getPathComponent(i);

            if (pathForNextRow != null) {
                AbstractIndexPageNode<?> next = null;
                // A shorter next path leaves next null, so this level counts as diverging.
                if (i < pathForNextRow.getPathCount()) {
                    next =
                            (AbstractIndexPageNode<?>) pathForNextRow.
                                    getPathComponent(i);
                }

                // Only the first diverging level adds the gutter, inside the bars of the shared
                // ancestors, so their bars run unbroken through the gap while deeper bars stop
                // above it.
                if (!item.equals(next)) {
                    /*
                      Add an under-gutter, since the current node is NOT next
                      to the next node.
                     */
                    if (!addedWhitespace) {
                        addedWhitespace = true;
                        result =
                                addWhitespaceBelow(pTree,
                                                   result);
                    }
                }
            }

            // Each level wraps a gap and then its own bar inside the earlier layers, so the
            // shallowest level's bar sits furthest right; for [page, root, area, group, teaser]
            // the right inset is 4+16+4+16+4 = 44 px.
            result =
                    createCompoundBorder(
                            result,
                            createRightSeparatorBorder(pTree));
            // The selection check uses the path only up to this level, so a selected ancestor
            // shows its selection bar in every descendant row.
            result =
                    createCompoundBorder(
                            result,
                            createBorderFor(
                                    item,
                                    pTree.
                                            isPathSelected(subPath(
                                                    pathForRow,
                                                    0,
                                                    i + 1))));
        }

        // Without a divergence on the path, the gutter goes innermost, under all bars.
        if (!addedWhitespace && !nextNodeIsFakeNode) {
            result = addWhitespaceBelow(pTree, result);
        }

        return result;
    }

    /**
     * Copies pLength path elements from pStart; subPath(p, 0, 3) keeps the first three nodes.
     */
    private static TreePath subPath(TreePath pPath,
                                    int pStart,
                                    int pLength) {
        return new TreePath(Arrays.copyOfRange(pPath.getPath(),
                                               pStart,
                                               pStart + pLength));
    }

    /**
     * The gutter is wrapped inside the given border, so bars already in pBorder span the gutter
     * too.
     */
    private static Border addWhitespaceBelow(JTree pTree,
                                             Border pBorder) {
        Border result = pBorder;
        result =
                createCompoundBorder(result,
                                     createUnderSeparatorBorder(pTree));
        return result;
    }

    /**
     * Any selected node that is not fake or a teaser gets the selection bar; unselected areas and
     * groups get their color, and everything else gets an empty border that adds no inset.
     */
    private static Border createBorderFor(AbstractIndexPageNode<?> pNode,
                                          boolean pSelected) {
        if (pSelected && !pNode.isFake() && !pNode.isTeaserNode()) {
            return SELECTED_RIGHT_BORDER;
        } else if (pNode.isAreaNode()) {
            return AREA_RIGHT_BORDER;
        } else if (pNode.isGroupNode()) {
            return GROUP_RIGHT_BORDER;
        }

        return EMPTY_BORDER;
    }

    /**
     * Keys are prefixed with this class's qualified name in the application's resource map; pArgs
     * fill format arguments such as the count in nItems.
     */
    private String getString(String pKey,
                             Object... pArgs) {
        return Application.getInstance().getContext().
                getResourceMap().
                getString("com.drasatia.studio.core.index.IndexPageTreeCellRenderer." +
                          pKey,
                          pArgs);
    }

    /**
     * The editor is the renderer output with focus forced on, after which the title field is
     * restyled as a normal text field.
     */
    @Override
    public Component getTreeCellEditorComponent(JTree pTree,
                                                Object pValue,
                                                boolean pSelected,
                                                boolean pExpanded,
                                                boolean pLeaf,
                                                int pRow) {
        Component component =
                getTreeCellRendererComponent(pTree,
                                             pValue,
                                             pSelected,
                                             pExpanded,
                                             pLeaf,
                                             pRow,
                                             true);

        /*
          The renderer component is reused as the editor, so the title field
          gets the regular text field colors and border instead of the tree's.
         */
        mTitleField.setForeground(UIManager.getColor("TextField.foreground"));
        mTitleField.setBackground(UIManager.getColor("TextField.background"));
        mTitleField.setBorder(UIManager.getBorder("TextField.border"));
        this.mEditor = true;

        mEditedNode = (AbstractIndexPageNode<?>) pValue;

        // Takes the teaser panel out of renderer mode; the next render call of a teaser switches
        // it back.
        mTeaserPanel.setIsCellRenderer(false);

        return component;
    }

    /**
     * Writes the title text into the edited group and returns the same property; isCellEditable
     * only allows group nodes, which is what makes the Property<Group> cast hold.
     */
    @Override
    public Property<Group> getCellEditorValue() {
        String textValue = mTitleField.getText();
        if (textValue.equals(getString("untitledGroup"))) {
            textValue = null;
        }
        @SuppressWarnings("unchecked")
        Property<Group> group =
                (Property<Group>) mEditedNode.getNodeValue();
        group.getValue().setLabel(textValue);
        return group;
    }

    /**
     * Decided from the tree's lead selection, not the event: only a group node whose path the
     * callback enables can be edited.
     */
    @Override
    public boolean isCellEditable(EventObject pEvent) {
        TreePath selectionPath = mTree.getLeadSelectionPath();

        if (selectionPath != null) {
            AbstractIndexPageNode<?> lastPathComponent =
                    (AbstractIndexPageNode<?>) selectionPath.
                            getLastPathComponent();

            return lastPathComponent.isGroupNode() && mCallback.isEnabled(
                    selectionPath);
        }

        return false;
    }

    @Override
    public boolean shouldSelectCell(EventObject pEvent) {
        /*
          Always allow selection.
         */
        return true;
    }

    /*
       We leave it to the tree to know what to do about this.
     */
    @Override
    public boolean stopCellEditing() {
        // Notifies no listeners; only Enter in the title field fires editingStopped.
        return true;
    }

    /*
      We don't have any state to revert to.
     */
    @Override
    public void cancelCellEditing() {
    }

    @Override
    public void addCellEditorListener(CellEditorListener pListener) {
        mListeners.add(pListener);
    }

    @Override
    public void removeCellEditorListener(CellEditorListener pListener) {
        mListeners.remove(pListener);
    }

    /**
     * Reports visibility from mEditor rather than the normal component state.
     */
    @Override
    public boolean isVisible() {
        return mEditor;
    }

    /**
     * Asks for as much width as possible so the row fills the tree; setBounds then clamps it.
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        size.width = Short.MAX_VALUE;
        return size;
    }

    @Override
    public void setBounds(int pX,
                          int pY,
                          int pWidth,
                          int pHeight) {
        // Clamps the width to the tree's right edge, like the drop-zone label.
        super.setBounds(pX,
                        pY,
                        Math.min(mTree.getWidth() - pX, pWidth),
                        pHeight);
    }

    /**
     * Lets the owner supply per-area lock labels and per-path enabled state.
     */
    public static interface Callback {

        /**
         * Returns a label whose icon, text and tooltip are copied into the root area row, or null
         * when the area shows no lock.
         */
        JLabel getAreaLockLabel(String pAreaName);

        /**
         * Queries if an object at the tree path location is enabled, meaning that
         * you can edit the value.
         *
         * @param pTreePathLocation present tree model location.
         *
         * @return <code>true</code> if enabled, otherwise <code>false</code>.
         */
        boolean isEnabled(TreePath pTreePathLocation);
    }
}
