/*
 * Renders list cells for suggestion results. An Atom entry appears as a two-column row: a group
 * cell on the left, with a bold title above a summary on the right. Any other value appears as a
 * single plain label. calculateWidth sizes the columns from the whole model ahead of rendering.
 * The same component instances are reconfigured and returned for every cell, so each render call
 * resets colors, borders and text. Consecutive entries that share a top link are drawn as one
 * group, and text wider than its column fades out.
 */
package com.drasatia.studio.core.editors.collection;

import com.drasatia.abdera.AbderaUtils;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ConstantSize;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.net.URI;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.text.View;

import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Link;
import org.apache.abdera.model.Text;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public final class SuggestionListCellRenderer
        implements ListCellRenderer<Object>, UIInitSequence {

    /**
     * Upper bounds in dialog units, converted to pixels against a component's font when widths are
     * computed: 400 for the whole row and 70 for the group column.
     */
    private static final ConstantSize MAX_WIDTH = Sizes.dluX(400);
    private static final ConstantSize MAX_GROUP_WIDTH = Sizes.dluX(70);

    private static final Color BORDER_COLOR =
            SwingHelper.determinePlatformSpecificBorderColor();
    /**
     * Each border pair below differs only in a visible or invisible one-pixel bottom edge, so rows
     * with and without a separator keep the same height.
     */
    private static final Border BOTTOM_BORDER = BorderFactory
            .createMatteBorder(0, 0, 1, 0, BORDER_COLOR);
    private static final Border BOTTOM_EMPTY_BORDER = BorderFactory
            .createEmptyBorder(0, 0, 1, 0);
    private static final Border RIGHT_BORDER = BorderFactory
            .createMatteBorder(0, 0, 0, 1, BORDER_COLOR);
    
    private static final Border LABEL_BORDER1 = BorderFactory
            .createCompoundBorder(BOTTOM_BORDER, Borders.DLU2_BORDER);

    private static final Border LABEL_BORDER2 = BorderFactory
            .createCompoundBorder(BOTTOM_EMPTY_BORDER, Borders.DLU2_BORDER);
    
    /**
     * The group borders add a one-pixel right line that separates the group column from the title
     * and summary column.
     */
    private static final Border GROUP_BORDER1 = BorderFactory
            .createCompoundBorder(RIGHT_BORDER, LABEL_BORDER1);

    private static final Border GROUP_BORDER2 = BorderFactory
            .createCompoundBorder(RIGHT_BORDER, LABEL_BORDER2);

    /**
     * These components are shared by every rendered cell and reused rather than created per cell.
     */
    private Label mGroupLabel;
    private Label mTitleLabel;
    private Label mSummaryLabel;
    private JPanel mRootPanel;
    private JLabel mStringLabel;

    public SuggestionListCellRenderer() {
        // SwingHelper.initialize drives the UIInitSequence methods. initLayout dereferences the
        // components built in initComponents, so it has to run after them.
        SwingHelper.initialize(this);
    }

    public void initModels() {
    }

    public void initCommands() {
    }

    public void initComponents() {
        mGroupLabel = new Label();
        mTitleLabel = new Label();
        mSummaryLabel = new Label();
        mRootPanel = new JPanel();

        mStringLabel = new JLabel();
    }

    public void initListeners() {
    }

    public void initLayout() {
        mGroupLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        mGroupLabel.setVerticalAlignment(SwingConstants.TOP);
        mGroupLabel.setForeground(UIManager.getColor("List.foreground"));
        mGroupLabel.setBackground(UIManager.getColor("List.background"));
        
        mTitleLabel.setFont(mTitleLabel.getFont().deriveFont(Font.BOLD));

        mGroupLabel.setOpaque(true);
        mTitleLabel.setOpaque(false);
        mSummaryLabel.setOpaque(false);
        mRootPanel.setOpaque(true);

        mStringLabel.setOpaque(true);

        // Two columns, the second of which grows. The group label spans both rows, so it sits
        // beside both the title and the summary.
        mRootPanel.setLayout(new FormLayout("f:d, f:d:g",
                                            "f:d, f:d"));

        CellConstraints cellConstraints = new CellConstraints();
        mRootPanel.add(mGroupLabel, cellConstraints.xywh(1, 1, 1, 2));
        mRootPanel.add(mTitleLabel, cellConstraints.xy(2, 1));
        mRootPanel.add(mSummaryLabel, cellConstraints.xy(2, 2));
    }

    public void initState() {
    }

    @Override
    public JComponent getRootComponent() {
        return mRootPanel;
    }

    /**
     * Measures every entry with a scratch JLabel so the shared labels keep their state, then fixes
     * the preferred widths of the three labels. Until this is called, Label reports its natural
     * width and never fades text. A null model, or one with no entries, leaves both widths at zero
     * before clamping.
     */
    public void calculateWidth(List<?> pModel,
                               int pMinWidth) {
        JLabel renderer = new JLabel();
        int groupWidth = 0;
        int labelWidth = 0;

        if (pModel != null) {
            for (Object element : pModel) {
                if (element instanceof Entry) {
                    Entry entry = (Entry)element;

                    Link topLink = getTopLink(entry);
                    if (topLink != null) {
                        groupWidth = Math.max(groupWidth,
                                              getPreferredWidth(renderer,
                                                                topLink.getTitle(),
                                                                mGroupLabel.getFont(),
                                                                GROUP_BORDER1));
                    }

                    // Measured after the same conversion used for rendering, so HTML titles are
                    // measured with their markup laid out.
                    String title =
                            toString(entry.getTitleElement(),
                                     renderer.getForeground());
                    labelWidth = Math.max(labelWidth,
                                          getPreferredWidth(renderer,
                                                            title,
                                                            mTitleLabel
                                                                    .getFont(),
                                                            LABEL_BORDER1));

                    String summary =
                            toString(entry.getSummaryElement(),
                                     renderer.getForeground());
                    labelWidth = Math.max(labelWidth,
                                          getPreferredWidth(renderer,
                                                            summary,
                                                            mSummaryLabel
                                                                    .getFont(),
                                                            LABEL_BORDER1));
                }
            }
        }

        // The clamps apply in this order. Say pMinWidth is 300, the group is 80 and the widest
        // label is 150. The label is raised to 220 so the row reaches the minimum, then lowered
        // only if it exceeds the 400-unit limit minus 80. The maximum therefore wins over the
        // minimum.
        groupWidth = Math.min(groupWidth,
                              MAX_GROUP_WIDTH.getPixelSize(mGroupLabel));
        labelWidth = Math.max(labelWidth,
                              pMinWidth - groupWidth);
        labelWidth = Math.min(labelWidth,
                              MAX_WIDTH.getPixelSize(mRootPanel) - groupWidth);

        mGroupLabel.setPreferredWidth(groupWidth);
        mTitleLabel.setPreferredWidth(labelWidth);
        mSummaryLabel.setPreferredWidth(labelWidth);
    }

    /**
     * Sets text, font and border on the passed label in place; the caller reuses one scratch label
     * for every measurement.
     */
    private int getPreferredWidth(JLabel pLabel,
                                  String pText,
                                  Font pFont,
                                  Border pBorder) {
        pLabel.setText(pText);
        pLabel.setFont(pFont);
        pLabel.setBorder(pBorder);
        
        return pLabel.getPreferredSize().width;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> pList,
                                                  Object pValue,
                                                  int pIndex,
                                                  boolean pSelected,
                                                  boolean pCellHasFocus) {
        ListModel<?> model = pList.getModel();

        // Colors come from the look and feel according to selection state; pCellHasFocus plays no
        // part.
        Color foreground =
                UIManager.getColor(pSelected ? "List.selectionForeground"
                                            : "List.foreground");
        Color background =
                UIManager.getColor(pSelected ? "List.selectionBackground"
                                            : "List.background");

        // Entries get the two-column panel; every other value is shown as text in the single
        // label.
        if (pValue instanceof Entry) {
            return createEntryRenderer(model,
                                       (Entry)pValue,
                                       pIndex,
                                       foreground,
                                       background);
        }
        else {
            // A null value renders as an empty string.
            return createStringRenderer(model,
                                        pValue == null ? "" : pValue.toString(),
                                        pIndex,
                                        foreground,
                                        background);

        }
    }

    private Component createStringRenderer(ListModel<?> pModel,
                                           String pString,
                                           int pIndex,
                                           Color pForeground,
                                           Color pBackground) {
        // The last row gets the invisible bottom edge, so no separator is drawn under the final
        // item.
        boolean last = pIndex == pModel.getSize() - 1;
        mStringLabel.setForeground(pForeground);
        mStringLabel.setBackground(pBackground);
        mStringLabel.setText(pString);
        mStringLabel.setBorder(last ? LABEL_BORDER2 : LABEL_BORDER1);

        return mStringLabel;
    }

    private Component createEntryRenderer(ListModel<?> pModel,
                                          Entry pEntry,
                                          int pIndex,
                                          Color pForeground,
                                          Color pBackground) {
        boolean last = pIndex == pModel.getSize() - 1;

        setGroup(mGroupLabel, pModel, pEntry, pIndex, last);
        setText(mTitleLabel,
                pEntry.getTitleElement(),
                pForeground,
                pBackground,
                false);
        // Only the summary carries the row separator, because it is the bottom cell of the right
        // column. The title always gets the invisible edge, so spacing stays equal.
        setText(mSummaryLabel,
                pEntry.getSummaryElement(),
                pForeground,
                pBackground,
                !last);
        // The labels in the right column are transparent, so the panel background supplies the
        // cell's selection color behind them.
        mRootPanel.setBackground(pBackground);

        return mRootPanel;
    }

    private void setGroup(JLabel pLabel,
                          ListModel<?> pModel,
                          Entry pEntry,
                          int pIndex,
                          boolean pLast) {
        
        Link topLink = getTopLink(pEntry);
        // Entries without a top link hide the group cell entirely.
        pLabel.setVisible(topLink != null);
        if (topLink != null) {
            URI topURI = AbderaUtils.toURI(topLink.getHref());

            Entry previous = getEntry(pModel,
                                      pIndex - 1);
            Entry next = getEntry(pModel,
                                  pIndex + 1);

            boolean previousInSameGroup = hasTop(previous,
                                                 topURI);
            boolean nextInSameGroup = hasTop(next,
                                             topURI);
            // Suppose three consecutive entries share the same top href. The first shows the group
            // title and the next two show empty text. Only the third gets a bottom line, and only
            // if it is not the list's last row, so the group cell looks merged across the three
            // rows.
            boolean bottomBorder = !nextInSameGroup && !pLast;

            pLabel.setText(previousInSameGroup ? "" : topLink.getTitle());
            pLabel.setBorder(bottomBorder ? GROUP_BORDER1 : GROUP_BORDER2);
        }
    }

    /**
     * Returns null both out of range and for non-entry elements, so neighbouring strings never
     * join a group.
     */
    private Entry getEntry(ListModel<?> pModel,
                          int pIndex) {
        if (pIndex < 0 || pIndex >= pModel.getSize()) {
            return null;
        }

        Object element = pModel.getElementAt(pIndex);
        return element instanceof Entry ? (Entry)element : null;
    }

    private Link getTopLink(Entry pEntry) {
        // A null entry yields null, so callers can pass the neighbours from getEntry directly.
        return pEntry == null ? null : pEntry.getLink("http://www.vizrt.com/types/relation/top");
    }

    private boolean hasTop(Entry pEntry,
                           URI pTopURI) {
        // Two entries are in the same group only if both have a top link and their hrefs are equal
        // as URIs.
        if (pEntry == null || pTopURI == null) {
            return false;
        }

        Link topLink = getTopLink(pEntry);
        if (topLink == null) {
            return false;
        }

        URI topURI = AbderaUtils.toURI(topLink.getHref());
        return pTopURI.equals(topURI);
    }
    
    /**
     * Blank or missing text gives an empty string, and plain text is returned unchanged. Other
     * text types are wrapped in an HTML document. Its body uses a grayed foreground, while em
     * elements keep the full foreground without italics. Span elements get a fixed background.
     */
    private String toString(Text pText,
                            Color pForeground) {
        if (pText == null || StringUtils.isBlank(pText.getValue())) {
            return "";
        }
        
        if (pText.getTextType() == Text.Type.TEXT) {
            return pText.getValue();
        }
        else {
            return String
                    .format("<html>"
                            + "<head><style>"
                            + "body{color:%s;}"
                            + "em{color:%s;font-style:normal}"
                            + "span{background-color:#ECE9D8;}"
                            + "</style></head>"
                            + "<body>%s</body>"
                            + "</html>",
                            SwingHelper.toHex(SwingHelper.grayify(pForeground)),
                            SwingHelper.toHex(pForeground),
                            pText.getValue());
        }
    }
    
    /**
     * Only the value "right" of the UI_ALIGN attribute, in any letter case, aligns right. Anything
     * else, including a missing attribute or missing text, aligns left.
     */
    private int getAlignment(Text pText) {
        if (pText != null) {
            String align =
                    pText.getAttributeValue(AbderaUtils.UI_ALIGN);
            if ("right".equalsIgnoreCase(align)) {
                return SwingConstants.RIGHT;
            }
        }
        
        return SwingConstants.LEFT;
    }

    private void setText(Label pLabel,
                         Text pText,
                         Color pForeground,
                         Color pBackground,
                         boolean pBottomBorder) {
        // The border choice and the alignment are reapplied on every call, because the same label
        // serves every row.
        pLabel.setForeground(pForeground);
        pLabel.setBackground(pBackground);
        pLabel.setBorder(pBottomBorder ? LABEL_BORDER1 : LABEL_BORDER2);
        pLabel.setText(toString(pText,
                                pForeground));
        pLabel.setAlignment(getAlignment(pText));
    }

    /**
     * Label with a fixed preferred width that fades out text too long to fit.
     */
    private static class Label
            extends JLabel {

        /**
         * Width in pixels of the fade strip painted over the clipped end of long text.
         */
        private static final int SHADOW_WIDTH = 66;

        /**
         * A value of zero or below means no fixed width, so preferred size and insets behave as in
         * JLabel.
         */
        private int mPreferredWidth = -1;
        private int mAlignment = SwingConstants.LEFT;
        /**
         * Recomputed by every getInsets call and read by paintComponent to decide whether to draw
         * the fade.
         */
        private boolean mLongText = false;

        public void setPreferredWidth(int pPreferredWidth) {
            mPreferredWidth = pPreferredWidth;
        }

        public void setAlignment(int pAlignment) {
            Validate.isTrue(pAlignment == SwingConstants.LEFT
                            || pAlignment == SwingConstants.RIGHT,
                            "Invalid alignment: ",
                            pAlignment);
            mAlignment = pAlignment;
        }
        
        @Override
        public Dimension getPreferredSize() {
            Dimension preferredSize = super.getPreferredSize();
            // Only the width is fixed; the height still follows the text and font.
            if (mPreferredWidth > 0) {
                preferredSize.width = mPreferredWidth;
            }

            return preferredSize;
        }

        @Override
        public Insets getInsets() {
            return getInsets(null);
        }

        @Override
        public Insets getInsets(Insets pInsets) {
            Insets insets = super.getInsets();
            mLongText = false;

            if (mPreferredWidth > 0) {
                int textWidth = getTextWidth();
                // Say the width is 200, the insets are 4 and 4, and the text is 300 wide. The
                // right inset becomes 200 - 300 - 4 = -104, so the text area is exactly 300.
                // JLabel then lays out the whole text without shortening it, and the component
                // bounds clip it.
                if (insets.left + textWidth + insets.right > mPreferredWidth) {
                    mLongText = true;

                    if (mAlignment == SwingConstants.LEFT) {
                        insets.right = mPreferredWidth - textWidth - insets.left;
                    }
                    else if (mAlignment == SwingConstants.RIGHT) {
                        insets.left = mPreferredWidth - textWidth - insets.right;
                    }
                }
            }

            return insets;
        }

        private int getTextWidth() {
            // For HTML text, Swing keeps the rendering View under the "html" client property, and
            // its horizontal span gives the laid-out width. Plain text is measured with font
            // metrics instead.
            View view = (View)getClientProperty("html");
            if (view != null) {
                return (int)view.getPreferredSpan(View.X_AXIS);
            }
            else {
                FontMetrics fontMetrics = getFontMetrics(getFont());
                return fontMetrics.stringWidth(getText());
            }
        }

        @Override
        protected void paintComponent(Graphics pGraphics) {
            // This call must come first, because the UI's painting asks for the insets and so sets
            // mLongText for the current text.
            super.paintComponent(pGraphics);

            if (mLongText) {

                // A copy of the Graphics keeps the antialiasing hint and the translation from
                // reaching later painting; it is disposed at the end.
                Graphics2D gc = (Graphics2D)pGraphics.create();
                gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                    RenderingHints.VALUE_ANTIALIAS_ON);

                int width = getWidth();
                int height = getHeight();

                Color color1 = getBackground();
                // Same color with alpha zero, the transparent end of the gradient.
                Color color2 = new Color(color1.getRGB() & 0x00FFFFFF, true);
                if (mAlignment == SwingConstants.LEFT) {
                    // Left-aligned text is clipped on the right, so the strip is moved to the
                    // right edge. The gradient runs from transparent at the strip's left to the
                    // full background at the label's edge. With a width of 200, the strip covers x
                    // 134 to 200.
                    gc.setPaint(new GradientPaint(SHADOW_WIDTH,
                                                  0f,
                                                  color1,
                                                  0f,
                                                  0f,
                                                  color2));
                    gc.translate(width - SHADOW_WIDTH,
                                 0);
                    gc.fillRect(0,
                                0,
                                SHADOW_WIDTH,
                                height);
                }
                else if (mAlignment == SwingConstants.RIGHT) {
                    // Right-aligned text is clipped on the left, so the strip covers x 0 to 66. It
                    // is opaque at the left edge and fades to transparent.
                    gc.setPaint(new GradientPaint(0f,
                                                  0f,
                                                  color1,
                                                  SHADOW_WIDTH,
                                                  0f,
                                                  color2));
                    gc.fillRect(0,
                                0,
                                SHADOW_WIDTH,
                                height);
                }
                gc.dispose();
            }
        }
    }
}
