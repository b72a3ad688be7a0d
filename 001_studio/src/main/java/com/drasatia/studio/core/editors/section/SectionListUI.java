/*
 * Builds a compact Swing control for one piece of content: a list icon, a rounded badge counting
 * the section's lists that the content is in, and an arrow button that opens a popup of
 * checkboxes, one per list link on the section content. setValueToUI reads the section's LISTS
 * property and the content-usage binding's URI list into the inherited mButtonModels, and
 * setComponentState then rebuilds the popup and badge from those models, so every refresh calls
 * them in that order. Toggling a checkbox writes back through the inherited
 * setBindingValueIfNecessary and recounts the badge. Changes to this panel's own "selected"
 * property swap icons and badge colors through updateIcon.
 */
package com.drasatia.studio.core.editors.section;

import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.Link;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;

import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.painter.Painter;

/**
 * Displays a popup that lets the user select which of the lists configured on the section the
 * {@link Content} is used in.
 */
public class SectionListUI extends AbstractSectionInboxListPanel implements UIInitSequence,
        Disposable {
    private static final Icon LISTS_ICON = RESOURCE_MAP
            .getIcon("com.drasatia.studio.core.editors.section.SectionListPanel.lists.icon"); //$NON-NLS-1$

    private static final Icon LISTS_SELECTED_ICON = RESOURCE_MAP
            .getIcon("com.drasatia.studio.core.editors.section.SectionListPanel.lists.selected.icon"); //$NON-NLS-1$

    /**
     * The two colors swap roles between states: unselected, the badge text is white on this color;
     * selected, the text is this color on white.
     */
    private static Color SELECTED_FOREGROUND = new Color(97, 125, 153);

    private static Color DEFAULT_FOREGROUND = Color.white;

    private static final int RADIUS = 5;

    /**
     * Fixes the badge height; a third of it, 16 / 3 = 5 in integer division, is also the button's
     * top and bottom inset and the popup's upward offset.
     */
    private static final int PREFERRED_HEIGHT = 16;

    /**
     * Paints the unselected badge background in SELECTED_FOREGROUND, while SELECTED_PAINTER paints
     * it white, which inverts the badge against its text color.
     */
    private static RoundedBackgroundPainter DEFAULT_PAINTER = new RoundedBackgroundPainter(RADIUS,
            SELECTED_FOREGROUND);

    private static RoundedBackgroundPainter SELECTED_PAINTER = new RoundedBackgroundPainter(RADIUS,
            DEFAULT_FOREGROUND);

    // UI Widgets //
    private JLabel mListLabel;

    private JXLabel mNumberOfList;

    private JPanel mRootPanel;

    private JPopupMenu mPopUpMenu;

    private JButton mPopUpMenuButton;

    private PropertyChangeListener mBindingValueListener;

    private BindingListener<Object> mBindingListener;

    /**
     * Holds the URIs of the lists the content is in; setValueToUI sets it to null while the usage
     * binding is unbound.
     */
    private List<URI> mContentUsage = new ArrayList<URI>();

    /**
     * Number of section lists whose href appears in mContentUsage, computed in setValueToUI and
     * shown as the badge's first text in setComponentState.
     */
    private int mTotalSelectedList = 0;

    /**
     * True only when both the section content and the usage list are present and the section has a
     * LISTS property; it gates both the popup and the checkbox rebuild.
     */
    private boolean mListAvailable;

    private MouseAdapter mMouseListener;

    private PropertyChangeListener mSectionContentListener;

    private PropertyChangeListener mSelectedListener;

    SectionListUI(AbstractPropertyBinding pSectionBinding,
            AbstractPropertyBinding pContentUsageBinding, Content pSectionContent,
            DefaultUndoManager pUndoManager) {
        super(pSectionBinding, pUndoManager, pContentUsageBinding, pSectionContent);

        // Field initializers such as mContentUsage have already run at this point, after the super
        // constructor has stored the bindings and section content.
        SwingHelper.initialize(this);
    }

    @Override
    public void initModels() {
        // Empty implementation.
    }

    @Override
    public void initCommands() {
        // Empty implementation.
    }

    @Override
    public void initComponents() {
        this.mListLabel = new JLabel();
        this.mListLabel.setIcon(LISTS_ICON);

        // The preferred size is measured before and after the border is set, so the border width
        // can be included in the final preferred size.
        this.mNumberOfList = new RoundedLabel();
        // The size is measured with no border, then again after the border is set;
        // calculatePreferredSize keeps the bordered width and fixes the height at
        // PREFERRED_HEIGHT.
        Dimension dimensionWithoutBorder = mNumberOfList.getPreferredSize();
        mNumberOfList.setForeground(DEFAULT_FOREGROUND);
        mNumberOfList.setBackgroundPainter(DEFAULT_PAINTER);
        mNumberOfList.setBorder(new RoundedBorder(RADIUS));

        Dimension dimensionWithBorder = mNumberOfList.getPreferredSize();

        Dimension preferredSize = this.calculatePreferredSize(dimensionWithoutBorder,
                dimensionWithBorder);

        this.mNumberOfList.setPreferredSize(preferredSize);
        // The badge starts hidden; syncSectionBarLabel shows it only once at least one list is
        // selected.
        this.mNumberOfList.setLineWrap(true);
        this.mNumberOfList.setVisible(false);

        this.mPopUpMenuButton = new JButton();
        this.mPopUpMenuButton.setBorder(BorderFactory
                .createEmptyBorder(PREFERRED_HEIGHT / 3, 2, 5, 2));
        this.mPopUpMenuButton.setOpaque(false);
        this.mPopUpMenuButton.setFocusable(false);
        this.mPopUpMenuButton.setContentAreaFilled(false);
        this.mPopUpMenuButton.setIcon(ARROW_ICON);
        this.mPopUpMenuButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // Only creates an empty menu; its checkboxes are added and replaced by setComponentState.
        this.populatePopupMenu();

        this.mRootPanel = new JPanel();
        this.mRootPanel.setOpaque(false);
    }

    @Override
    public void initListeners() {
        this.mBindingListener = new BindingListener<Object>() {
            @Override
            public void bindingUpdated(BindingEvent<Object> pEvent) {
                // The UI refreshes when the binding first becomes bound, or when a modification
                // ends; state changes during a modification are ignored here so the popup is not
                // rebuilt while the user is editing.
                if (pEvent.getOldState() == BindingState.UNBOUND) {
                    setValueToUI();
                    setComponentState();
                } else if (pEvent.getOldState().isModification()
                        && !pEvent.getNewState().isModification()) {
                    setValueToUI();
                    setComponentState();
                }
            }
        };

        // Refreshes on every change of the binding's "value" property, whatever the binding state.
        this.mBindingValueListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent pEvent) {
                setValueToUI();
                setComponentState();
            }
        };

        this.mContentUsageBinding.addBindingListener(mBindingListener);
        this.mContentUsageBinding.addPropertyChangeListener("value", mBindingValueListener);

        this.mMouseListener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent pEvent) {
                maybeShowPopup(pEvent);
            }
        };
        this.mPopUpMenuButton.addMouseListener(mMouseListener);

        this.mSectionContentListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent pEvt) {
                setValueToUI();
                setComponentState();
            }
        };

        this.mSelectedListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent pEvt) {
                updateIcon();
            }
        };

        // These two listeners watch properties of this panel itself, not of the bindings.
        this.addPropertyChangeListener("sectionContent", mSectionContentListener);
        this.addPropertyChangeListener("selected", mSelectedListener);
    }

    @Override
    public void initLayout() {
        // Three columns (icon, badge, arrow button) separated by 1dlu gaps in a single 12dlu row.
        this.mRootPanel.setLayout(new FormLayout("p,1dlu,p,1dlu,p", "12dlu"));
        CellConstraints cc = new CellConstraints();

        this.mRootPanel.add(this.mListLabel, cc.xy(1, 1));
        this.mRootPanel.add(this.mNumberOfList, cc.xy(3, 1));
        this.mRootPanel.add(this.mPopUpMenuButton, cc.xy(5, 1));
    }

    @Override
    public void initState() {
        this.setValueToUI();
        this.setComponentState();
    }

    @Override
    public JComponent getRootComponent() {
        return this.mRootPanel;
    }

    @Override
    public void dispose() {
        // Removes each listener added in initListeners, using the same property names, so the
        // bindings stop calling back into this panel.
        mButtonModels.clear();

        mPopUpMenuButton.removeMouseListener(mMouseListener);
        this.mContentUsageBinding.removeBindingListener(this.mBindingListener);
        this.mContentUsageBinding.removePropertyChangeListener("value", this.mBindingValueListener);
        this.removePropertyChangeListener("sectionContent", mSectionContentListener);
        this.removePropertyChangeListener("selected", mSelectedListener);
    }

    private void populatePopupMenu() {
        this.mPopUpMenu = new JPopupMenu();
    }

    private Dimension calculatePreferredSize(Dimension pDimensionWithoutBorder,
            Dimension pDimensionWithBorder) {
        // Example: 20 px wide without the border and 31 px with it gives an 11 px border, so the
        // result is 31 x 16; the width always equals the bordered width.
        int borderWidth = pDimensionWithBorder.width - pDimensionWithoutBorder.width;
        int heightWithBoarder = PREFERRED_HEIGHT;
        int widthWithBorder = pDimensionWithoutBorder.width + borderWidth;
        return new Dimension(widthWithBorder, heightWithBoarder);
    }

    /**
     * Only a left single click acts; a read-only section binding blocks the popup entirely.
     */
    private void maybeShowPopup(MouseEvent pEvent) {
        if (SwingHelper.isLeftSingleClick(pEvent)) {
            if (mSectionBinding.isReadOnly()) {
                return;
            }
            // The click toggles the popup: it opens when hidden and lists exist, and otherwise
            // closes.
            if (!mPopUpMenu.isVisible() && mListAvailable) {
                // Make sure the size is correct.
                this.mPopUpMenu.pack();
                // Opens under the root panel, raised by 16 / 3 = 5 px so it overlaps the control's
                // lower edge.
                this.mPopUpMenu.show(this.mRootPanel, 0, this.mRootPanel.getHeight()
                        - PREFERRED_HEIGHT / 3);
            } else {
                this.mPopUpMenu.setVisible(false);
            }
        }
    }

    /**
     * Outlines the badge with a rounded rectangle in the graphics' current color.
     */
    private static class RoundedBorder implements Border {
        int radius;

        RoundedBorder(int radius) {
            this.radius = radius;
        }

        public Insets getBorderInsets(Component c) {
            // With RADIUS 5 the insets are 6 on top, left and bottom and 5 on the right.
            return new Insets(this.radius + 1, this.radius + 1, this.radius + 1, this.radius);
        }

        public boolean isBorderOpaque() {
            // The border reports itself opaque even though it draws only an outline.
            return true;
        }

        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            g.drawRoundRect(x, y, width - 1, height - 1, radius, radius);
        }
    }

    /**
     * Fills the label's bounds, less one pixel in each direction, with a rounded rectangle of the
     * given color.
     */
    private static class RoundedBackgroundPainter implements Painter<JXLabel> {
        private final int mRadius;

        private final Color mBackgrounColor;

        public RoundedBackgroundPainter(int pRadius, Color pBackgrounColor) {
            this.mRadius = pRadius;
            this.mBackgrounColor = pBackgrounColor;
        }

        @Override
        public void paint(Graphics2D pGraphics, JXLabel pLabel, int pWidth, int pHeight) {
            pGraphics.setColor(this.mBackgrounColor);
            pGraphics.fillRoundRect(0, 0, pWidth - 1, pHeight - 1, this.mRadius, this.mRadius);
        }
    }

    /**
     * Called when "selected" changes; switches both icons, the badge text color and its background
     * painter together so they stay consistent.
     */
    public void updateIcon() {
        boolean selected = isSelected();

        this.mListLabel.setIcon(selected ? LISTS_SELECTED_ICON : LISTS_ICON);
        this.mPopUpMenuButton.setIcon(selected ? ARROW_SELECTED_ICON : ARROW_ICON);
        this.mNumberOfList.setForeground(selected ? SELECTED_FOREGROUND : DEFAULT_FOREGROUND);
        this.mNumberOfList.setBackgroundPainter(selected ? SELECTED_PAINTER : DEFAULT_PAINTER);

    }

    /**
     * Counts the models that are currently selected. Example: two of three lists checked shows
     * "2"; none checked hides the badge instead of showing "0".
     */
    private void syncSectionBarLabel() {
        int size = 0;
        for (LinkButtonModel linkButtonModel : super.mButtonModels) {
            if (linkButtonModel.isSelected()) {
                size++;
            }
        }

        if (size == 0) {
            mNumberOfList.setVisible(false);
        } else {
            mNumberOfList.setVisible(true);
            mNumberOfList.setText(String.valueOf(size));
        }

    }

    private void setComponentState() {
        // Skipped while the base class flags its own value change, so writing the binding does not
        // rebuild the popup mid-edit.
        if (this.mIgnoreValueChangeEvent) {
            return;
        }

        // Clearing first keeps repeated refreshes from adding duplicate checkboxes.
        this.mPopUpMenu.removeAll();
        // Badge text is set from the last computed count here, but its visibility changes only
        // through syncSectionBarLabel when lists are available.
        this.mNumberOfList.setText("" + mTotalSelectedList); //$NON-NLS-1$
        this.mRootPanel.revalidate();

        if (this.mListAvailable) {
            for (final LinkButtonModel listButtonModel : super.mButtonModels) {
                JCheckBox checkbox = new JCheckBox();
                // The checkbox shares the LinkButtonModel, so its checked state is the model's
                // selection set in setValueToUI.
                checkbox.setModel(listButtonModel);
                checkbox.setText(listButtonModel.getLink().getTitle());
                checkbox.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent pEvent) {
                        // The badge is recounted only when setBindingValueIfNecessary returns
                        // true.
                        if (setBindingValueIfNecessary(listButtonModel,
                                pEvent.getStateChange() == ItemEvent.SELECTED)) {
                            syncSectionBarLabel();
                        }
                    }
                });
                mPopUpMenu.add(checkbox);
            }
            syncSectionBarLabel();
        }
        this.mRootPanel.revalidate();
        this.mRootPanel.repaint();
    }

    private void setValueToUI() {
        // Models and usage are reset first, so an unbound binding or missing section content
        // leaves no lists and a count of zero.
        super.mButtonModels.clear();
        mContentUsage = null;

        if (this.mContentUsageBinding.getState() != BindingState.UNBOUND) {
            // Unchecked cast: the binding's value is taken to be a list of list URIs.
            mContentUsage = (java.util.List<java.net.URI>) this.mContentUsageBinding.getValue();
        }

        int selected = 0;
        boolean listAvailable = false;

        // Both the section content and the usage list must be present; otherwise listAvailable
        // stays false.
        if (mSectionContent != null && mContentUsage != null) {
            List<Link> sectionLists = (List) mSectionContent
                    .getProperty(ContentDescriptorArchetypes.LISTS);

            if (sectionLists != null) {
                listAvailable = true;

                for (Link listLink : sectionLists) {
                    LinkButtonModel listButtonModel = new LinkButtonModel(listLink);
                    mButtonModels.add(listButtonModel);
                    // Membership is tested by the link's href. Example: lists A, B and C with
                    // usage [A, C] give selected = 2, with the A and C models checked.
                    if (mContentUsage.contains(listLink.getHref())) {
                        selected++;
                        listButtonModel.setSelected(true);
                    }
                }
            }
        }

        // Both fields are written only after the loop, from the local results.
        this.mListAvailable = listAvailable;
        this.mTotalSelectedList = selected;
    }

    /**
     * Widens its preferred size by the text's pixel width on top of the width the superclass
     * computes; the height comes unchanged from the superclass.
     */
    private class RoundedLabel extends JXLabel {

        @Override
        public Dimension getPreferredSize() {
            Dimension size = super.getPreferredSize();
            FontMetrics fontMetrics = getFontMetrics(getFont());

            // Example: if the text "12" measures 14 px, the reported width is the superclass width
            // plus 14.
            int textWidth = fontMetrics.stringWidth(this.getText());
            size.width = textWidth + size.width;

            return size;
        }

    }
}
