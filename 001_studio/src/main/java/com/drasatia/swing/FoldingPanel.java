/*
 * The panel has no layout manager and reports its content's size with the height scaled by mShown,
 * the shown fraction from 0 to 1. setFolded flips mFolded and makes the content visible. It then
 * either starts a 20 ms Swing timer that moves mShown by STEP each tick and relayouts, or jumps
 * straight to the end value. finish stops the timer and hides the content once it is folded.
 * During a slide, doLayout gives the content its full preferred height, anchored at the top or
 * bottom, so the shrinking panel clips it.
 */
package com.drasatia.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * A panel around a content that folds it away and unfolds it, sliding (animated) or at once. A
 * folded content is invisible; changes are told as property "folded".
 */
public class FoldingPanel extends JPanel {

    /** The way the content slides out when unfolding. */
    public enum Direction {
        Up, Down
    }

    /**
     * Fraction added or removed per timer tick, so a full slide takes about five ticks.
     */
    private static final float STEP = 0.2f;

    private final JComponent mContent;

    private final Direction mDirection;

    private final Timer mTimer;

    private boolean mFolded;

    /**
     * 1 means fully unfolded, which is the starting state.
     */
    private float mShown = 1f;

    public FoldingPanel(JComponent pContent, Direction pDirection) {
        super(null);
        mContent = pContent;
        mDirection = pDirection;
        add(pContent);
        mTimer = new Timer(20, new ActionListener() {
            public void actionPerformed(ActionEvent pEvent) {
                // The direction is read from mFolded on every tick, so reversing mid-slide turns
                // the slide around from the current fraction; the clamp makes sure exactly 0 or 1
                // is reached despite float drift.
                mShown = Math.max(0f, Math.min(1f, mShown + (mFolded ? -STEP : STEP)));
                if (mShown == 0f || mShown == 1f) {
                    finish();
                }
                revalidate();
                repaint();
            }
        });
    }

    public boolean isFolded() {
        return mFolded;
    }

    public void setFolded(boolean pFolded) {
        setFolded(pFolded, true);
    }

    public void setFolded(boolean pFolded, boolean pAnimate) {
        if (mFolded == pFolded) {
            return;
        }
        mFolded = pFolded;
        // The content must be visible to be painted during either slide; finish hides it again
        // when folding ends.
        mContent.setVisible(true);
        if (pAnimate) {
            mTimer.start();
        } else {
            // Without animation, the fraction jumps to its end value and finish sets the final
            // visibility at once.
            mShown = pFolded ? 0f : 1f;
            finish();
        }
        revalidate();
        repaint();
        firePropertyChange("folded", !pFolded, pFolded);
    }

    @Override
    public Dimension getPreferredSize() {
        // For example, a content preferred height of 100 with mShown 0.4 and no insets yields a
        // panel height of 40.
        return getFoldedSize(mContent.getPreferredSize());
    }

    @Override
    public Dimension getMinimumSize() {
        return getFoldedSize(mContent.getMinimumSize());
    }

    @Override
    public void doLayout() {
        final Insets insets = getInsets();
        final int width = getWidth() - insets.left - insets.right;
        final int height = getHeight() - insets.top - insets.bottom;
        // Fully shown, the content fills the whole inner area, stretching past its preferred
        // height if the panel is taller.
        if (mShown >= 1f) {
            mContent.setBounds(insets.left, insets.top, width, height);
        } else {
            final int contentHeight = mContent.getPreferredSize().height;
            // With Down, the content's bottom is aligned with the panel's: an inner height of 40
            // and a content height of 100 give y = -60, showing the bottom 40 pixels. Up keeps y
            // at 0, so the top part shows.
            final int y = mDirection == Direction.Down ? height - contentHeight : 0;
            mContent.setBounds(insets.left, insets.top + y, width, contentHeight);
        }
    }

    private Dimension getFoldedSize(Dimension pContentSize) {
        final Insets insets = getInsets();
        return new Dimension(pContentSize.width + insets.left + insets.right,
                Math.round(pContentSize.height * mShown) + insets.top + insets.bottom);
    }

    private void finish() {
        // The timer is stopped before the final visibility is set, so no later tick moves mShown
        // again.
        mTimer.stop();
        mContent.setVisible(!mFolded);
    }

    /**
     * Folds and unfolds a panel, showing the text and icon of the next step.
     */
    public static class ToggleAction extends AbstractAction {

        /**
         * Ready-made arrow icons that callers can pass as the folded or unfolded icon.
         */
        public static final Icon ICON_DOWN = new ArrowIcon(true);

        public static final Icon ICON_UP = new ArrowIcon(false);

        private final FoldingPanel mPanel;

        /**
         * @param pFoldedText the text while the panel is folded.
         * @param pUnfoldedText the text while the panel is unfolded.
         */
        public ToggleAction(FoldingPanel pPanel, final TextWithMnemonic pFoldedText, final Icon pFoldedIcon,
                final TextWithMnemonic pUnfoldedText, final Icon pUnfoldedIcon) {
            mPanel = pPanel;
            final PropertyChangeListener listener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent pEvent) {
                    ConfigurationUtil.configureAction(ToggleAction.this,
                            mPanel.isFolded() ? pFoldedText : pUnfoldedText);
                    putValue(SMALL_ICON, mPanel.isFolded() ? pFoldedIcon : pUnfoldedIcon);
                }
            };
            pPanel.addPropertyChangeListener("folded", listener);
            // Called once with a null event to set the initial text and icon; the listener never
            // reads its event.
            listener.propertyChange(null);
        }

        public void actionPerformed(ActionEvent pEvent) {
            // Folding through the action is always animated.
            mPanel.setFolded(!mPanel.isFolded());
        }
    }

    private static class ArrowIcon implements Icon {
        private final boolean mDown;

        ArrowIcon(boolean pDown) {
            mDown = pDown;
        }

        public void paintIcon(Component pComponent, Graphics pGraphics, int pX, int pY) {
            // Without a component, the arrow falls back to dark gray.
            pGraphics.setColor(pComponent == null ? Color.DARK_GRAY : pComponent.getForeground());
            // The triangle's base is at pY + 2 with its tip at pY + 6 when pointing down, and the
            // reverse when pointing up, inside the 9 by 9 icon.
            final int top = mDown ? pY + 2 : pY + 6;
            final int bottom = mDown ? pY + 6 : pY + 2;
            pGraphics.fillPolygon(new int[] { pX, pX + 8, pX + 4 }, new int[] { top, top, bottom }, 3);
        }

        public int getIconWidth() {
            return 9;
        }

        public int getIconHeight() {
            return 9;
        }
    }
}
