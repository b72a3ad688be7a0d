/*
 * Renders a ContentReference table cell as a bold title strip above the icon-and-text layout
 * inherited from IconAndTextRenderer. Each render call first feeds the reference's display name
 * (or an empty string for null) to a highlighting title renderer, then lets the superclass fill
 * its icon label and text area, and returns this panel. doLayout places the title across the full
 * width at the top, and tooltips come from the title only when the pointer is inside that strip.
 */
package com.drasatia.studio.core.editors.list;

import com.drasatia.domain.ContentReference;
import com.drasatia.studio.core.IconManager;
import com.drasatia.studio.core.search.IconAndTextRenderer;
import com.drasatia.swing.MarkupHighlightingCellRenderer;
import com.drasatia.swing.SwingHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;

class TitleIconAndTextCellRenderer extends IconAndTextRenderer {
    private final MarkupHighlightingCellRenderer mTitleCellRenderer;
    private final int mTitleHeight;

    public TitleIconAndTextCellRenderer(Color pHighlight,
                                        IconManager pIconManager,
                                        Icon pGenericIcon) {
        super(pHighlight, pIconManager, pGenericIcon);
        mTitleCellRenderer = new MarkupHighlightingCellRenderer(pHighlight,
                                                                1,
                                                                "em");
        // title height is the height of a single-line label plus some padding
        mTitleHeight = (int)new JLabel("dummy").getPreferredSize().getHeight() + 3;
        // Added once here; its bounds are set by hand in doLayout rather than by a layout manager.
        add(mTitleCellRenderer);
    }

    @Override
    public Dimension getPreferredSize() {
        // Width 49 is just past the 48-pixel icon column; height is the title strip plus 48 for
        // the icon row, e.g. a 16-pixel label gives 19 + 48 = 67.
        return new Dimension(49, mTitleHeight + 48);
    }

    @Override
    public void doLayout() {
        // The title takes the top mTitleHeight pixels; below it the icon gets a fixed 48-pixel
        // column and the text the rest, so a 300x67 cell with mTitleHeight 19 gives the icon
        // (0,19,48,48) and the text (48,19,252,48).
        mTitleCellRenderer.setBounds(0, 0, getWidth(), mTitleHeight);
        mIconLabel.setBounds(0, mTitleHeight, 48, getHeight() - mTitleHeight);
        mTextArea.setBounds(48, mTitleHeight, getWidth() - 48, getHeight() - mTitleHeight);
    }

    @Override
    public String getToolTipText(MouseEvent pEvent) {
        // Points above the title height fall in the title strip, whose tooltip is capped by
        // limitToolTipText; all other points go to the superclass.
        if (pEvent.getY() < mTitleHeight) {
            return SwingHelper.limitToolTipText(mTitleCellRenderer.getToolTipText(), 400);
        }

        return super.getToolTipText(pEvent);
    }

    @Override
    public Component getTableCellRendererComponent(JTable pTable,
                                                   Object pValue,
                                                   boolean pIsSelected,
                                                   boolean pHasFocus,
                                                   int pRow,
                                                   int pColumn) {
        // The cast requires ContentReference values in this column; any other type throws
        // ClassCastException.
        ContentReference contentReference = (ContentReference)pValue;
        String displayName = contentReference == null ? "" : contentReference.getDisplayName();
        mTitleCellRenderer.getTableCellRendererComponent(pTable,
                                                         displayName,
                                                         pIsSelected,
                                                         pHasFocus,
                                                         pRow,
                                                         pColumn);
        // Bold is derived from whatever font the title renderer holds after being configured, on
        // every call.
        mTitleCellRenderer.setFont(mTitleCellRenderer.getFont().deriveFont(Font.BOLD));
        // Called after the title is set up, and given the raw value, null included.
        super.getTableCellRendererComponent(pTable, pValue, pIsSelected, pHasFocus, pRow, pColumn);

        return this;
    }
}
