/*
 * Renders a search result as one table cell: a centered thumbnail in a fixed 48-pixel column on
 * the left, and the result's summary text, wrapped and highlighted, in the remaining width.
 * getTableCellRendererComponent primes both child renderers with the cell's values and returns
 * this panel, whose doLayout places them side by side. When the icon manager hands back its
 * loading icon, a single shared one-second timer repaints the table, so the cell is rendered again
 * and the thumbnail lookup repeats.
 */
package com.drasatia.studio.core.search;

import com.drasatia.domain.ContentReference;
import com.drasatia.studio.core.IconManager;
import com.drasatia.studio.core.table.AbstractJComponentTableCellRenderer;
import com.drasatia.swing.HighlightingCellRenderer;
import com.drasatia.swing.MarkupHighlightingCellRenderer;
import com.drasatia.swing.ScaledIcon;
import com.drasatia.swing.SwingHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * This renderer has no border, but shows a centered icon in a column with
 * fixed width, and the highlighted summary text in the rest
 */
public class IconAndTextRenderer extends AbstractJComponentTableCellRenderer {
    /**
     * Width of the icon column and height of the preferred size; thumbnails are scaled to this
     * square.
     */
    protected static final int ICON_SIZE = 48;
    /** Used to render the icon. */
    protected final DefaultTableCellRenderer mIconLabel;
    /** Used to render the text. */
    protected final HighlightingCellRenderer mTextArea;
    private final IconManager mIconManager;
    private final Icon mGenericTypeIcon;
    /**
     * Created on the first loading icon and reused afterwards; its listener stops it after firing,
     * so each start or restart gives exactly one repaint.
     */
    private Timer mRepaintTimer;

    /** Creates a new instance of IconAndTextRenderer */
    public IconAndTextRenderer(final Color pHighlight, final IconManager pIconManager, Icon pGenericIcon) {
        mIconManager = pIconManager;
        mGenericTypeIcon = pGenericIcon;
        // Opaque, so paintComponent must cover every pixel itself.
        setOpaque(true);

        // icon
        mIconLabel = new DefaultTableCellRenderer() {
            @Override
            protected void setValue(Object value) {
                // The icon column is given an Icon as its value, so it shows only that icon and no
                // text; a null value leaves the column empty.
                setIcon((Icon) value);
            }
        };
        mIconLabel.setVerticalAlignment(SwingConstants.CENTER);
        mIconLabel.setHorizontalAlignment(SwingConstants.CENTER);

        // text
        mTextArea = new MarkupHighlightingCellRenderer(pHighlight, 3, "em");
        mTextArea.setWrapStyleWord(true);
        mTextArea.setLineWrap(true);

        add(mIconLabel);
        add(mTextArea);
    }

    @Override
    public Dimension getPreferredSize() {
        // With a 48-pixel icon this is 49 by 48; the table decides the real cell width.
        return new Dimension(ICON_SIZE + 1, ICON_SIZE); // one-pixel space
    }

    @Override
    public void doLayout() {
        mIconLabel.setBounds(0, 0, ICON_SIZE, getHeight());
        // Text starts right after the icon column; for example, a 300-pixel cell gives the text
        // 252 pixels.
        mTextArea.setBounds(ICON_SIZE, 0, getWidth() - ICON_SIZE, getHeight());
    }

    @Override
    protected void paintComponent(Graphics pGraphics) {
        // fill up whole background
        pGraphics.setColor(getBackground());
        pGraphics.fillRect(0, 0, getWidth(), getHeight());
        super.paintComponent(pGraphics);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.JComponent#getToolTipText()
     */
    @Override
    public String getToolTipText() {
        // The tooltip is the text renderer's tooltip, passed through SwingHelper.limitToolTipText
        // with a limit of 600.
        return SwingHelper.limitToolTipText(mTextArea.getToolTipText(), 600);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        ContentReference result = (ContentReference) value;

        // For a null value neither child is updated, so they keep whatever the previous cell set.
        if (result != null) {
            Icon icon = getContentIcon(result, table);
            mIconLabel.getTableCellRendererComponent(table, icon, isSelected, hasFocus, row, column);
            mTextArea.getTableCellRendererComponent(table, result.getSummary(), isSelected, hasFocus, row, column);
        }
        return this;
    }

    private Icon getContentIcon(ContentReference pResult, JTable pTable) {
        String thumbnailURL = pResult.getThumbnailURI();
        Icon icon;

        if (thumbnailURL != null) {
            icon = mIconManager.getIcon(URI.create(thumbnailURL));

            // The loading icon is returned unscaled. The timer's repaint makes the table call this
            // again, and restart pushes that repaint back another second each time another cell is
            // still loading.
            if (icon == mIconManager.getLoadingIcon()) {
                if (mRepaintTimer == null) {
                    mRepaintTimer = new Timer(1000, new ActionListener() {
                        @Override
                        public void actionPerformed(final ActionEvent e) {
                            mRepaintTimer.stop();
                            pTable.repaint();
                        }
                    });
                    mRepaintTimer.start();
                } else {
                    mRepaintTimer.restart();
                }
            } else {
                icon = new ScaledIcon(icon, ICON_SIZE, ICON_SIZE);
            }
        } else {
            // No thumbnail URI means an empty icon column.
            icon = null;
        }

        return icon;
    }
}
