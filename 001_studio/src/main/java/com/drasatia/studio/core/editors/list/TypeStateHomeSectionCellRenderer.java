/*
 * Renders a cell whose value is a list of three items as a small form: a content-type icon and a
 * state icon on the top row and a bold, highlighted home-section name on the bottom row. Each
 * render call clears the panel, builds a fresh JGoodies FormLayout and new child renderers, and
 * adds their components in a fixed order: type, state, name. getToolTipText relies on that order,
 * matching three fixed rectangles to component indexes 0, 1 and 2 and delegating to the child
 * under the pointer. Sizes come from the generic type icon passed in.
 */
package com.drasatia.studio.core.editors.list;

import com.drasatia.studio.core.search.ContentTypeCellRenderer;
import com.drasatia.studio.core.search.StateCellRenderer;
import com.drasatia.studio.core.table.AbstractJComponentTableCellRenderer;
import com.drasatia.swing.MarkupHighlightingCellRenderer;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

class TypeStateHomeSectionCellRenderer extends AbstractJComponentTableCellRenderer {
    private final Color mHighlight;
    private final Icon mGenericTypeIcon;
    private final int mIconWidth;
    private final int mIconHeight;

    /**
     * The icon size is read once from the generic icon; the preferred height and the tooltip
     * rectangles both assume the type and state icons have this size.
     */
    public TypeStateHomeSectionCellRenderer(Color pHighlight, Icon pGenericIcon) {
        mHighlight = pHighlight;
        mGenericTypeIcon = pGenericIcon;
        mIconWidth = mGenericTypeIcon.getIconWidth();
        mIconHeight = mGenericTypeIcon.getIconHeight();
    }

    /**
     * Override since we need to take the icon row, the gap and the text line into account.
     */
    @Override
    public Dimension getPreferredSize() {
        JLabel component = new JLabel("dummy");
        Dimension labelSize = component.getPreferredSize();

        // Icon row plus the 5-pixel gap plus one text line, matching the "p, 5px:g, p" rows; a
        // 16-pixel icon and a 16-pixel label give 37. Width 0 leaves the width to the table
        // column.
        return new Dimension(0, mIconHeight + 5 + labelSize.height);
    }

    @Override
    public String getToolTipText(MouseEvent pEvent) {
        // Listed in the same order the components are added: the state icon is taken to start one
        // icon width plus the 30-pixel gap column from the left, and the name to fill the lower
        // half of the cell.
        List<Rectangle> componentBounds =
                Arrays.asList(new Rectangle(0, 0, mIconWidth, mIconHeight), // ctype icon
                              new Rectangle(mIconWidth + 30, 0, mIconWidth, mIconHeight), // state
                                                                                          // icon
                              new Rectangle(0, getHeight() / 2, getWidth(), getHeight() / 2)); // homesection
                                                                                               // name
        for (int i = 0; i < componentBounds.size() && i < getComponentCount(); i++) {
            Rectangle rectangle = componentBounds.get(i);
            if (rectangle.contains(pEvent.getPoint())) {
                Component component = getComponent(i);
                if (component instanceof JComponent) {
                    return ((JComponent)component).getToolTipText(pEvent);
                } else {
                    // The first matching rectangle decides; if its child is not a JComponent the
                    // search stops and the panel's own tooltip is used.
                    break;
                }
            }
        }

        return super.getToolTipText(pEvent);
    }

    @Override
    @SuppressWarnings("unchecked")
    public JComponent getTableCellRendererComponent(JTable pTable,
                                                    Object pValue,
                                                    boolean pIsSelected,
                                                    boolean pHasFocus,
                                                    int pRow,
                                                    int pColumn) {
        // The same instance renders every cell, so the previous cell's children must go; a null
        // value leaves the panel empty.
        removeAll();
        if (pValue != null) {
            // The list needs at least three elements, otherwise get throws
            // IndexOutOfBoundsException.
            List<Object> listValue = (List<Object>)pValue;
            // Columns are type icon, 30-pixel gap, state icon and a growing filler; rows are the
            // icons, a gap of at least 5 pixels that may grow, and the name line.
            FormLayout layout = new FormLayout("l:d:n, 30px, l:d:n, l:d:g", "p, 5px:g, p");
            CellConstraints cc = new CellConstraints();
            setLayout(layout);

            // ctype icon
            TableCellRenderer typeCellRenderer = new ContentTypeCellRenderer(mGenericTypeIcon);
            Component type = typeCellRenderer.getTableCellRendererComponent(pTable,
                                                                            listValue.get(0),
                                                                            pIsSelected,
                                                                            pHasFocus,
                                                                            pRow,
                                                                            pColumn);
            add(type, cc.xy(1, 1));

            // state
            TableCellRenderer stateCellRenderer = new StateCellRenderer();
            // Focus is forced off here as well, whatever the cell's own focus state.
            Component state = stateCellRenderer.getTableCellRendererComponent(pTable,
                                                                              listValue.get(1),
                                                                              false, // no
                                                                                     // selection
                                                                                     // of these
                                                                              false,
                                                                              pRow,
                                                                              pColumn);
            add(state, cc.xy(3, 1));

            // homesection name
            layout.appendColumn(FormFactory.DEFAULT_COLSPEC);
            TableCellRenderer columnRenderer = new MarkupHighlightingCellRenderer(mHighlight,
                                                                                  1,
                                                                                  "em");
            Component homesectionCellRenderer = columnRenderer.getTableCellRendererComponent(pTable,
                                                                                             listValue.get(2),
                                                                                             pIsSelected,
                                                                                             pHasFocus,
                                                                                             1,
                                                                                             pColumn);
            // Bold is derived from the font the renderer holds after being configured.
            homesectionCellRenderer.setFont(homesectionCellRenderer.getFont()
                                                                   .deriveFont(Font.BOLD));
            // Spans columns 1 to 4 so the name can run beneath both icons.
            add(homesectionCellRenderer, cc.xyw(1, 3, 4));
        }

        return this;
    }
}
