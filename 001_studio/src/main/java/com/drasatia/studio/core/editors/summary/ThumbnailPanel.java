/*
 * Shows a thumbnail with a bold index number above it and can overlay a publication state icon on
 * the image. Every icon set here is wrapped so it is scaled to the panel's maximum size, and the
 * overlay is recomposed whenever either the image or the state icon changes. With no icon the
 * label reserves a square of the maximum size, so an empty thumbnail keeps its place in the
 * layout.
 */
package com.drasatia.studio.core.editors.summary;

import com.drasatia.swing.OverlayIcon;
import com.drasatia.swing.ScaledIcon;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.TextIcon;
import com.drasatia.swing.UIInitSequence;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.jdesktop.swingx.JXLabel;

public class ThumbnailPanel extends JPanel implements UIInitSequence {

    private final JLabel mIndexLabel;
    private Icon mStateIcon;
    private final MaxSizeIconLabel mThumbnailIcon;

    public ThumbnailPanel(int pMaxSize) {

        mThumbnailIcon = new MaxSizeIconLabel( pMaxSize );
        mIndexLabel = new JLabel("1");

        SwingHelper.initialize( this );
    }

    public void setStateIcon( Icon pStateIcon ) {

        mStateIcon = pStateIcon;
        mThumbnailIcon.updateIcon();
    }

    public void setIndex( int pIndex ) {

        // Takes a zero-based index and shows it one-based: index 0 displays 1, index 4 displays 5.
        mIndexLabel.setText( String.valueOf( pIndex + 1 ) );
        mIndexLabel.revalidate();
    }

    Icon getIcon() {

        return mThumbnailIcon.getIcon();
    }

    public void initModels() {}

    public void initCommands() {}

    public void initComponents() {}

    public void initListeners() {}

    public void initLayout() {

        setLayout( new BorderLayout() );
        setFocusable( false );
        setBackground(UIManager.getColor("TextArea.background"));
        mIndexLabel.setFont( mIndexLabel.getFont().deriveFont( Font.BOLD ) );
        add( mIndexLabel, BorderLayout.NORTH );
        add( mThumbnailIcon, BorderLayout.CENTER );
    }

    public void initState() {}

    public JComponent getRootComponent() {
        
        return this;
    }

    public void setIcon(Icon pThumbnailIcon) {

        // A real icon clears any text on the label; a null icon leaves the text and removes the
        // image.
        if ( pThumbnailIcon != null )
            mThumbnailIcon.setText( null );

        mThumbnailIcon.setIcon(pThumbnailIcon);
    }

    public void setThumbnailText(String pText) {

        // Renders the text as an icon filling the full square, for example 200 by 200 in a gallery
        // thumbnail; it then passes through the same scaling as any other icon.
        int iconSize = mThumbnailIcon.mMaxSize;
        TextIcon textIcon= new TextIcon( pText, iconSize, iconSize );
        mThumbnailIcon.setIcon( textIcon );
    }

    private class MaxSizeIconLabel extends JXLabel {

        private int mMaxSize;
        private Icon mScaledIcon;


        public MaxSizeIconLabel( int pMaxSIze ) {
            super();
            mMaxSize = pMaxSIze;
            setHorizontalAlignment(SwingConstants.CENTER);
            setFocusable(false);
            setLineWrap(true);
        }

        public void setIcon( Icon pIcon ) {

            // Overrides the label's setIcon so every caller, setThumbnailText included, gets the
            // scaled wrapper; updateIcon then applies it through the base setter.
            mScaledIcon= pIcon == null ? null : new ScaledIcon( pIcon, mMaxSize, mMaxSize );
            updateIcon();
        }

        @Override
        public Dimension getPreferredSize() {

            Dimension preferredSize= super.getPreferredSize();

            // Without an icon the label claims a square of the maximum size, for example 64 by 64,
            // plus the border's bottom inset in height.
            if ( getIcon() == null ) {
                preferredSize.width= mMaxSize;
                preferredSize.height= mMaxSize;

                Border border= getBorder();
                if ( border != null )
                    preferredSize.height+= border.getBorderInsets( this ).bottom;
            }

            return preferredSize;
        }

        public void updateIcon() {

            Icon icon= mScaledIcon;

            // The state icon is overlaid only on an existing image; with no image no icon is set
            // even when a state is known.
            if ( mScaledIcon != null && mStateIcon != null )
                icon= new OverlayIcon(mScaledIcon, mStateIcon);

            super.setIcon( icon );
        }
    }
}
