package com.drasatia.swing.panel.collapsible;

import com.drasatia.swing.Disposable;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.dock.DockPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.UIManager;

import org.jdesktop.application.session.PropertySupport;

/**
 * A column of sections, each a titled header above its content; clicking the header collapses or
 * expands the section. Plain components and the expanded sections that fill (all of them in a
 * container made to fill) share the height left over; the others keep their preferred height, the
 * column starting at the top. A section's collapsed state is session state under its title.
 * <p>
 * A section may be given a {@link DockPanel} and a toggle action: while the dock panel is visible the
 * section's content moves there from the container that is showing, and the section is hidden; it
 * is hidden too while the toggle action is not selected.
 */
public class CollapsiblePanelContainer implements Disposable {

    private final boolean mFill;

    private final RootPanel mRootPanel = new RootPanel();

    private final GridBagLayout mLayout = new GridBagLayout();

    /**
     * Keyed by content, not section. Adding the same content again replaces its entry.
     */
    private final Map<JComponent, Section> mSections = new HashMap<JComponent, Section>();

    /**
     * Undo steps for the docked sections, run once by dispose.
     */
    private final List<Runnable> mDisposers = new ArrayList<Runnable>();

    /**
     * The filler is always the last child and sits one row below the last added component.
     */
    private final Component mFiller = Box.createGlue();

    /**
     * The next free row. The filler sits in this row.
     */
    private int mRows;

    public CollapsiblePanelContainer() {
        this(false);
    }

    /**
     * @param pFill whether every expanded section takes a share of the height left over.
     */
    public CollapsiblePanelContainer(boolean pFill) {
        mFill = pFill;
        mRootPanel.setLayout(mLayout);
        // a filler below the rest takes the height nothing else takes
        mRootPanel.add(mFiller, constraints(0, 0.0001));
    }

    public JComponent getRootComponent() {
        return mRootPanel;
    }

    /**
     * Adds a component that is not collapsible and takes a share of the height left over.
     */
    public void addComponent(JComponent pComponent) {
        // Weight 1: a plain component always shares the leftover height.
        add(pComponent, 1);
    }

    /**
     * @param pHeaderComponent a component shown in the header after the title, may be null.
     * @param pFill whether the section, when expanded, takes a share of the height left over.
     * @param pCollapsed whether the section starts collapsed.
     */
    public void addCollapsiblePanel(JComponent pContent, String pTitle, JComponent pHeaderComponent,
            boolean pFill, boolean pCollapsed) {
        // A container made to fill overrides a section's own false.
        final Section section = new Section(pContent, pTitle, pHeaderComponent, mFill || pFill);
        mSections.put(pContent, section);
        // Added with weight 0 before setCollapsed, which edits the row constraints already stored
        // in the layout and sets the real weight.
        add(section, 0);
        section.setCollapsed(pCollapsed);
    }

    /**
     * Adds a section whose content moves to the dock panel while that is visible.
     *
     * @param pToggleAction the action whose selected state shows the section.
     */
    public void addCollapsiblePanel(final JComponent pContent, String pTitle, JLabel pHeaderComponent,
            boolean pFill, boolean pCollapsed, final DockPanel pDockPanel, final Action pToggleAction) {
        addCollapsiblePanel(pContent, pTitle, pHeaderComponent, pFill, pCollapsed);
        final Section section = mSections.get(pContent);
        final PropertyChangeListener sync = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent pEvent) {
                final boolean docked = pDockPanel.isVisible();
                // Not docked: the content goes back into the section body if it is elsewhere.
                if (!docked && pContent.getParent() != section.mBody) {
                    section.mBody.add(pContent, BorderLayout.CENTER);
                } else if (docked && mRootPanel.isShowing()) {
                    pDockPanel.setCollapsiblePanel(pContent);
                }
                // Shown only when not docked and the toggle action's selected state is exactly
                // Boolean.TRUE.
                section.setVisible(!docked && Boolean.TRUE.equals(pToggleAction.getValue(Action.SELECTED_KEY)));
                mRootPanel.revalidate();
            }
        };
        final HierarchyListener showingListener = new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent pEvent) {
                // Reacts only to showing changes, not to moves or resizes.
                if ((pEvent.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                    if (mRootPanel.isShowing()) {
                        // On becoming visible, re-syncs so the content can be claimed for the dock
                        // panel.
                        sync.propertyChange(null);
                    } else if (pDockPanel.getCollapsiblePanel() == pContent) {
                        pDockPanel.setCollapsiblePanel(null);
                    }
                }
            }
        };
        pDockPanel.addPropertyChangeListener(DockPanel.VISIBLE_PROPERTY, sync);
        pToggleAction.addPropertyChangeListener(sync);
        mRootPanel.addHierarchyListener(showingListener);
        mDisposers.add(new Runnable() {
            public void run() {
                pDockPanel.removePropertyChangeListener(DockPanel.VISIBLE_PROPERTY, sync);
                pToggleAction.removePropertyChangeListener(sync);
                mRootPanel.removeHierarchyListener(showingListener);
                if (pDockPanel.getCollapsiblePanel() == pContent) {
                    pDockPanel.setCollapsiblePanel(null);
                }
            }
        });
        // The first sync sets the content's place and the section's visibility at once.
        sync.propertyChange(null);
    }

    /**
     * Restores the collapsed state of the section of the given content from a map of session states
     * by component path name (see {@link SwingHelper#getComponentPathname(Component)}).
     *
     * @param pStateMap the states, may be null.
     */
    public void restoreState(JComponent pContent, Map<String, Object> pStateMap) {
        final Section section = mSections.get(pContent);
        final String pathname = section == null ? null : SwingHelper.getComponentPathname(section);
        // Nothing is restored for an unknown content, a section without a path name, a null map or
        // a missing state.
        if (pStateMap != null && pathname != null && pStateMap.get(pathname) != null) {
            // The section is both the component and its own PropertySupport.
            section.setSessionState(section, pStateMap.get(pathname));
        }
    }

    public void dispose() {
        // Each disposer detaches its listeners and releases the dock panel. The list is cleared so
        // a second dispose does nothing.
        for (Runnable disposer : mDisposers) {
            disposer.run();
        }
        mDisposers.clear();
        mSections.clear();
    }

    private void add(Component pComponent, double pWeight) {
        // Inserted at the filler's index, just before it, so the filler stays the last child.
        mRootPanel.add(pComponent, constraints(mRows++, pWeight), mRootPanel.getComponentCount() - 1);
        // Moves the filler down to the row below the new last row.
        mLayout.setConstraints(mFiller, constraints(mRows, 0.0001));
    }

    private static GridBagConstraints constraints(int pRow, double pWeight) {
        // Full width with weightx 1, and anchored at the top.
        return new GridBagConstraints(0, pRow, 1, 1, 1, pWeight, GridBagConstraints.NORTH,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
    }

    private final class Section extends JPanel implements PropertySupport {

        private final JPanel mBody = new JPanel(new BorderLayout());

        private final JLabel mTitleLabel;

        private final boolean mSectionFill;

        private boolean mCollapsed;

        Section(JComponent pContent, String pTitle, JComponent pHeaderComponent, boolean pFill) {
            super(new BorderLayout());
            setName(pTitle);
            setOpaque(false);
            // A grey line above each section separates it from the one before.
            setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY));
            mSectionFill = pFill;

            mTitleLabel = new JLabel(pTitle);
            mTitleLabel.setFont(mTitleLabel.getFont().deriveFont(Font.BOLD));
            final JPanel header = new JPanel(new BorderLayout(5, 0));
            header.setOpaque(false);
            header.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            header.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            header.add(mTitleLabel, BorderLayout.WEST);
            if (pHeaderComponent != null) {
                header.add(pHeaderComponent, BorderLayout.EAST);
            }
            header.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent pEvent) {
                    // A click anywhere on the header toggles the section.
                    setCollapsed(!mCollapsed);
                }
            });
            mBody.setOpaque(false);
            mBody.add(pContent, BorderLayout.CENTER);
            add(header, BorderLayout.NORTH);
            add(mBody, BorderLayout.CENTER);
        }

        void setCollapsed(boolean pCollapsed) {
            mCollapsed = pCollapsed;
            // Collapsing hides only the body; the header stays.
            mBody.setVisible(!pCollapsed);
            mTitleLabel.setIcon(UIManager.getIcon(pCollapsed ? "Tree.collapsedIcon" : "Tree.expandedIcon"));
            final GridBagConstraints constraints = mLayout.getConstraints(this);
            // Weight 1 only when the section fills and is expanded; otherwise it keeps its
            // preferred height.
            constraints.weighty = mSectionFill && !pCollapsed ? 1 : 0;
            mLayout.setConstraints(this, constraints);
            mRootPanel.revalidate();
            mRootPanel.repaint();
        }

        public Object getSessionState(Component pComponent) {
            // The session state is a Boolean.
            return mCollapsed;
        }

        public void setSessionState(Component pComponent, Object pState) {
            // Any state other than Boolean.TRUE expands the section.
            setCollapsed(Boolean.TRUE.equals(pState));
        }
    }

    /**
     * The column follows the width of a scroll pane around it, and fills its height.
     */
    private static final class RootPanel extends JPanel implements Scrollable {

        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        public int getScrollableUnitIncrement(Rectangle pVisibleRect, int pOrientation, int pDirection) {
            // Scrolls 16 pixels per unit.
            return 16;
        }

        public int getScrollableBlockIncrement(Rectangle pVisibleRect, int pOrientation, int pDirection) {
            // A block scroll moves one visible height.
            return pVisibleRect.height;
        }

        public boolean getScrollableTracksViewportWidth() {
            // Always as wide as the viewport, so there is never a horizontal scroll bar.
            return true;
        }

        public boolean getScrollableTracksViewportHeight() {
            // Stretches to a taller viewport so fillers share the space. When the viewport is
            // shorter, the column keeps its preferred height and scrolls.
            return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
        }
    }
}
