/*
 * Renders a search result as a list tile: a 96-pixel thumbnail framed by a selection or plain
 * border, above the result's display name, with the summary as its tooltip.
 * getListCellRendererComponent sets borders, colors and text on the two child components, then
 * setThumbnail chooses the image. That image is the thumbnail from the icon manager, or else the
 * content type's large icon or the generic one, scaled and overlaid with the result's state icon
 * when it has one. getPreferredSize, setBounds and doLayout share the same fixed sizes, so the
 * tile is 24 pixels wider than the framed icon. When the manager returns its loading icon, one
 * shared timer repaints the list a second later so the thumbnail is looked up again.
 */
package com.drasatia.studio.core.search;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentReference;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.IconManager;
import com.drasatia.studio.core.Metadata;
import com.drasatia.studio.search.SearchResultEntryModel;
import com.drasatia.studio.search.State;
import com.drasatia.swing.HighlightingCellRenderer;
import com.drasatia.swing.MarkupHighlightingCellRenderer;
import com.drasatia.swing.OverlayIcon;
import com.drasatia.swing.ScaledIcon;
import com.drasatia.swing.SwingHelper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

/**
 * ListCellRenderer to show large icons.
 */
public final class ListThumbnailCellRenderer extends JComponent implements ListCellRenderer {
    /**
     * A 96-pixel icon plus 4 pixels per side: both lineBorder (3 empty + 1 line) and the selection
     * border (1 empty + 3 rounded) take 4 on each side, so 96 + 8 = 104.
     */
    private static final int ICON_AND_BORDER_SIZE = 104;
    private static final int ICON_SIZE = 96;
    private final Icon mGenericTypeIcon;
    /** For retrieving icons from URLs. */
    private final IconManager mIconManager;
    /**
     * Read once from this component's background at construction; it colors the line in
     * lineBorder, so later background changes do not affect that border.
     */
    private final Color noFocus = getBackground();
    /** Border when no focus. */
    private final Border noFocusBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
    /** Border when not selected. */
    private final Border lineBorder =
            BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3),
                    BorderFactory.createLineBorder(noFocus, 1));
    /** Timer for repainting. */
    private Timer mRepaintTimer;
    /** Cell renderer: Icon label. */
    private final JLabel mIconLabel;
    /** Cell renderer: text label. */
    private final HighlightingCellRenderer mTextLabel;

    /**
     * Creates a new instance of ListThumbnailCellRenderer.
     */
    public ListThumbnailCellRenderer(final Color pHighlightColor, final IconManager pIconManager,
            Icon pGenericIcon) {

        mIconManager = pIconManager;
        mGenericTypeIcon = pGenericIcon;
        mTextLabel = new MarkupHighlightingCellRenderer(pHighlightColor, 3, "em");
        mTextLabel.setLineWrap(true);
        mTextLabel.setWrapStyleWord(true);
        // Not opaque, so the label paints no background of its own and the area behind it shows
        // through.
        mTextLabel.setOpaque(false);

        mIconLabel = new DefaultListCellRenderer() {
            @Override
            protected void paintComponent(Graphics g) {
                // paint area around the scaled icon
                g.setColor(getBackground());

                // Fills only the area inside the border's insets, since the label is non-opaque
                // and nothing else paints its background.
                Insets insets = getInsets();
                g.fillRect(insets.left, insets.top, getWidth() - insets.left - insets.right, getHeight() - insets.top
                        - insets.bottom);
                super.paintComponent(g);
            }
        };

        mIconLabel.setOpaque(false);
        mIconLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // Null layout: doLayout positions the children by hand.
        setLayout(null);
        add(mTextLabel);
        add(mIconLabel);
    }

    private Border getFocusBorder(Color pColor) {
        return BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1),
                new RoundedLineBorder(pColor, 3));
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.JComponent#setBounds(int, int, int, int)
     */
    @Override
    public void setBounds(final int pX, final int pY, int pWidth, final int pHeight) {
        // Caps the width at the preferred width plus 4, so a wide list cell does not stretch the
        // tile; with no insets the tile is at most 132 pixels wide.
        super.setBounds(pX, pY, Math.min(pWidth, getPreferredSize().width + 4), pHeight);
    }

    @Override
    public Dimension getPreferredSize() {
        Insets i = getInsets();
        int fakeLabelHeight = mTextLabel.getPreferredSize().height;

        // Width is the framed icon plus 12 pixels of padding on each side; with no insets and a
        // 16-pixel text height the result is 128 by 120.
        return new Dimension(ICON_AND_BORDER_SIZE + 24 + i.left + i.right, i.top + i.bottom + fakeLabelHeight
                + ICON_AND_BORDER_SIZE);
    }

    @Override
    public void doLayout() {
        Insets i = getInsets();
        int width = ICON_AND_BORDER_SIZE + i.left + i.right;

        // The icon label starts 12 pixels in, matching the left padding, and is 104 plus the
        // vertical insets tall.
        mIconLabel.setBounds(i.left + 12, i.top, width, ICON_AND_BORDER_SIZE + i.top + i.bottom);

        Dimension pref = mTextLabel.getPreferredSize();

        width += 24; // padding left + right.

        // Text wider than the tile (128 pixels with no insets) gets the full width and wraps;
        // narrower text is centered, so text 60 pixels wide gets x = (128 - 60) / 2 = 34.
        if (pref.width > width) {
            mTextLabel.setBounds(i.left, i.top + ICON_AND_BORDER_SIZE, width, pref.height);
        } else {
            mTextLabel.setBounds(i.left + (width - pref.width) / 2, i.top + ICON_AND_BORDER_SIZE, pref.width,
                    pref.height);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList,
     * java.lang.Object, int, boolean, boolean)
     */
    @Override
    public Component getListCellRendererComponent(JList pList, Object pValue, int pIndex, boolean pSelected,
            boolean pFocused) {

        ContentReference result = (ContentReference) pValue;

        setComponentOrientation(pList.getComponentOrientation());
        mIconLabel.setBackground(pList.getBackground());
        // The tile paints no background of its own; the icon label paints the list background
        // inside its border.
        setOpaque(false);

        // Selection is shown only by the icon's rounded border in the list's selection color.
        if (pSelected) {
            mIconLabel.setBorder(getFocusBorder(pList.getSelectionBackground()));
        } else {
            mIconLabel.setBorder(lineBorder);
        }

        setEnabled(pList.isEnabled());
        setFont(pList.getFont());

        // Passes selected as false so the text keeps the list's normal colors, set just below;
        // focus is shown by the text border instead.
        mTextLabel.getListCellRendererComponent(pList, result.getDisplayName(), pIndex, false, pFocused);
        mTextLabel.setBorder(pFocused ? UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);

        mTextLabel.setBackground(pList.getBackground());
        mTextLabel.setForeground(pList.getForeground());

        setThumbnail(result, pList);

        String summary = result.getSummary();

        // For this content type the tooltip is the display name instead of the summary.
        if ("com.drasatia.section".equals(result.getContentType())) {
            summary = result.getDisplayName();
        }

        setToolTipText(summary);

        return this;
    }

    @Override
    public String getToolTipText() {
        // The tooltip is capped through SwingHelper.limitToolTipText with a limit of 600.
        return SwingHelper.limitToolTipText(super.getToolTipText(), 600);
    }

    private void setThumbnail(ContentReference pSearchResult, JList pList) {
        Icon icon;

        if (pSearchResult.getThumbnailURI() != null) {
            icon = mIconManager.getIcon(URI.create(pSearchResult.getThumbnailURI()));

            // The loading icon is still shown, scaled. The timer's repaint makes the list render
            // this cell again, and restart pushes that repaint back another second each time
            // another cell is still loading.
            if (icon == mIconManager.getLoadingIcon()) {
                if (mRepaintTimer == null) {
                    mRepaintTimer = new Timer(1000, new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            mRepaintTimer.stop();
                            pList.repaint();
                        }
                    });
                    mRepaintTimer.start();
                } else {
                    mRepaintTimer.restart();
                }
            }
        } else {
            icon = getLargeIconForContentType(pSearchResult); // no thumbnail,
                                                              // use the content
                                                              // type icon.
        }

        Icon stateIcon = getStateIcon(pSearchResult);

        // Icons from the manager that are already ScaledIcon are used as they are; all others,
        // including the content type icon, are scaled to 96 by 96.
        if (!(icon instanceof ScaledIcon)) {
            icon = new ScaledIcon(icon, ICON_SIZE, ICON_SIZE);
        }

        // A state icon, when present, is drawn over the scaled icon at the same size.
        icon = stateIcon != null ? new OverlayIcon(icon, ICON_SIZE, ICON_SIZE, stateIcon) : icon;

        mIconLabel.setIcon(icon);
    }

    private Icon getStateIcon(ContentReference pSearchResult) {
        State state = getState(pSearchResult);

        return state == null ? null : state.getIcon();
    }

    private State getState(ContentReference pContentReference) {
        if ((pContentReference == null) || (pContentReference.getState() == null)) {
            return null;
        }

        State state = null;

        // A search result entry's own content item state is preferred; if it has none, the state
        // key is looked up in the studio metadata.
        if (pContentReference instanceof SearchResultEntryModel) {
            SearchResultEntryModel reference = (SearchResultEntryModel) pContentReference;

            state = reference.getContentItemState();
        }

        if (state == null) {
            state = ContentStudio.getInstance().getMetadata().getState(pContentReference.getState());
        }

        return state;
    }

    /**
     * Returns the large icon of the content type, or the generic icon if there is none.
     */
    private Icon getLargeIconForContentType(ContentReference pContentReference) {
        Icon largeContentTypeIcon = null;

        // Falls back to mGenericTypeIcon when the result has no content type, when the metadata
        // has no descriptor for it, or when the descriptor has no large icon.
        if (pContentReference.getContentType() != null) {
            Metadata metadata = ContentStudio.getInstance().getMetadata();
            ContentDescriptor contentDescriptor = metadata.getContentDescriptor(pContentReference.getContentType());

            if (contentDescriptor != null) {
                largeContentTypeIcon = metadata.getLargeIconForContentType(contentDescriptor);
            }
        }

        return largeContentTypeIcon != null ? largeContentTypeIcon : mGenericTypeIcon;
    }

    /**
     * Border to draw rounded corners line around the content of a component.
     */
    private static class RoundedLineBorder extends AbstractBorder {
        private final Color mColor;
        private final int mThickness;

        /**
         * Creates a new RoundedLineBorder object.
         * 
         * @param pColor
         *            the line color
         * @param pThickness
         *            the line thickness
         */
        public RoundedLineBorder(final Color pColor, final int pThickness) {
            mColor = pColor;
            mThickness = pThickness;
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.border.Border#paintBorder(java.awt.Component,
         * java.awt.Graphics, int, int, int, int)
         */
        @Override
        public void paintBorder(Component c, Graphics gr, int x, int y, int width, int height) {
            // Draws on a copy of the graphics so the stroke and antialiasing changes do not reach
            // the caller; the copy is disposed at the end.
            Graphics2D g = (Graphics2D) gr.create();

            g.setColor(mColor);
            SwingHelper.enableAA(g);
            g.setStroke(new BasicStroke(mThickness));
            // Pulling the right and bottom edges in by the thickness keeps those strokes inside
            // the given area; the corner arcs are 10 pixels.
            g.drawRoundRect(x, y, width - mThickness, height - mThickness, 10, 10);
            g.dispose();
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * javax.swing.border.AbstractBorder#getBorderInsets(java.awt.Component)
         */
        @Override
        public Insets getBorderInsets(Component c) {
            // Insets equal the thickness on every side, reserving room for the line.
            return new Insets(mThickness, mThickness, mThickness, mThickness);
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.border.AbstractBorder#getBorderInsets(java.awt.Component,
         * java.awt.Insets)
         */
        @Override
        public Insets getBorderInsets(Component c, Insets insets) {
            insets.bottom = insets.right = insets.top = insets.left = mThickness;

            return insets;
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.border.Border#isBorderOpaque()
         */
        @Override
        public boolean isBorderOpaque() {
            // Not opaque: the area outside the rounded corners is left unpainted.
            return false;
        }
    }
}
