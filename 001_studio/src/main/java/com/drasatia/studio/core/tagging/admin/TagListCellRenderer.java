/*
 * Renders each list value, which must be a TagEntity, by reconfiguring one shared panel that holds
 * a tag label and an arrow label. The icons come from the entry's kind and the selection state,
 * and the colours come from the list. When the context has a target, entries that
 * EntryUtils.canMove rejects are drawn disabled.
 */
package com.drasatia.studio.core.tagging.admin;

import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class TagListCellRenderer implements ListCellRenderer, UIInitSequence {

    /**
     * Static, so the icons below are looked up once when the class loads, which needs the
     * Application instance to exist by then.
     */
    private static final ResourceMap sResourceMap = Application.getInstance()
            .getContext()
            .getResourceMap();

    public static final Icon CHILD_ICON = sResourceMap.getIcon("com.drasatia.studio.core.tagging.admin.TagListUI.tag-with-child.icon");
    public static final Icon NO_CHILD_ICON = sResourceMap.getIcon("com.drasatia.studio.core.tagging.admin.TagListUI.tag-no-child.icon");
    public static final Icon TAG_STRUCTURE_ICON = sResourceMap.getIcon("com.drasatia.studio.core.tagging.admin.TagListUI.tagstructure.icon");
    public static final Icon ARROW_ICON = sResourceMap.getIcon("com.drasatia.studio.core.tagging.admin.TagBreadcrumbsPanel.child.arrow-gray");
    public static final Icon ARROW_WHITE_ICON = sResourceMap.getIcon("com.drasatia.studio.core.tagging.admin.TagListUI.child.arrow-white");

    private final TagAdminDialogContext mContext;

    private JPanel mRootPanel;
    private JLabel mTagLabel;
    private JLabel mArrowLabel;

    public TagListCellRenderer(final TagAdminDialogContext pContext) {
        mContext = pContext;

        SwingHelper.initialize(this);
    }

    @Override
    public void initModels() {
        // Do nothing
    }

    @Override
    public void initCommands() {
        // Do nothing
    }

    @Override
    public void initComponents() {
        mRootPanel = new JPanel();
        mTagLabel = new JLabel();
        mArrowLabel = new JLabel();
    }

    @Override
    public void initListeners() {
        // Do nothing
    }

    @Override
    public void initLayout() {
        mTagLabel.setOpaque(false);
        mArrowLabel.setOpaque(false);

        // Columns: 3dlu left gap, growing title cell, arrow at its preferred width, 2dlu right
        // gap; the single row fills the cell height.
        mRootPanel.setLayout(new FormLayout("3dlu, f:d:g, p, 2dlu", "f:d"));

        final CellConstraints cellConstraints = new CellConstraints();
        mRootPanel.add(mTagLabel, cellConstraints.xy(2, 1));
        mRootPanel.add(mArrowLabel, cellConstraints.xy(3, 1));
    }

    @Override
    public void initState() {
        // Do nothing
    }

    @Override
    public JComponent getRootComponent() {
        return mRootPanel;
    }

    @Override
    public Component getListCellRendererComponent(final JList pList,
            final Object pValue,
            final int pIndex,
            final boolean pSelected,
            final boolean pCellHasFocus) {
        // Any value that is not a TagEntity makes this cast throw ClassCastException.
        final TagEntity entry = (TagEntity) pValue;

        final Icon tagIcon = getTagIcon(entry);
        final Icon arrowIcon = getArrowIcon(entry, pSelected);
        final Color foreground = getForeground(pList, pSelected);
        final Color background = getBackground(pList, pSelected);

        mTagLabel.setText(entry.getTitle());
        mTagLabel.setIcon(tagIcon);
        mArrowLabel.setIcon(arrowIcon);
        mTagLabel.setForeground(foreground);
        mArrowLabel.setForeground(foreground);
        mRootPanel.setBackground(background);

        // With no target every row follows only the list's enabled state. With a target, a row is
        // also disabled when the entry cannot be moved there.
        final boolean enabled = pList.isEnabled()
                && (mContext.getTarget() == null || EntryUtils.canMove(mContext.getTarget(),
                        entry));

        mTagLabel.setEnabled(enabled);
        mArrowLabel.setEnabled(enabled);
        mRootPanel.setEnabled(enabled);

        // The same panel is returned for every cell, so it only holds the state of the last
        // configured cell.
        return getRootComponent();
    }

    /**
     * The tag-structure icon takes precedence; otherwise leaf tags get the no-child icon and tags
     * with children the child icon.
     */
    private Icon getTagIcon(final TagEntity pTag) {
        if (pTag.isTagStructure()) {
            return TAG_STRUCTURE_ICON;
        }

        return pTag.isLeaf() ? NO_CHILD_ICON : CHILD_ICON;
    }

    /**
     * A plain leaf tag gets no arrow, while tag structures and tags with children do. The white
     * arrow is used on the selection background.
     */
    private Icon getArrowIcon(final TagEntity pTag, final boolean pSelected) {
        if (!pTag.isTagStructure() && pTag.isLeaf()) {
            return null;
        }

        return pSelected ? ARROW_WHITE_ICON : ARROW_ICON;
    }

    private Color getForeground(final JList pList, final boolean pSelected) {
        return pSelected ? pList.getSelectionForeground() : pList.getForeground();
    }

    private Color getBackground(final JList pList, final boolean pSelected) {
        return pSelected ? pList.getSelectionBackground() : pList.getBackground();
    }
}
