/*
 * Provides the shared base for editors that show one content summary: a title label, an optional
 * thumbnail panel and a root panel that each subclass fills in its own initLayout. initComponents
 * creates the root panel and initLayout styles it, so subclasses must call both supers before
 * adding anything to mRootPanel. Until setValueToUI and setThumbnailIcon supply real data, the
 * title shows loading text and the thumbnail shows a loading icon. setIndex and setView act only
 * through the thumbnail, setState also recolors the title, and the nested field configuration
 * decides which child properties subclasses render.
 */
package com.drasatia.studio.core.editors.summary;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.ListPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.module.Module;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.binding.ContentSummaryBinding;
import com.drasatia.studio.core.editors.FieldEditorConfiguration;
import com.drasatia.studio.core.editors.related.AbstractContentSummaryUI;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.jgoodies.forms.factories.Borders;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.jdesktop.application.ResourceMap;

public abstract class AbstractContentSummaryPropertyEditorUI extends AbstractContentSummaryUI {

    /**
     * Resolved once at class load from the studio singleton; every icon and string constant below
     * is looked up through it, so the studio context must exist before this class is first used.
     */
    protected static final ResourceMap sResourceMap = ContentStudio.getInstance().getContext().getResourceMap();

    protected static final Icon ICON_LOADING = sResourceMap.getIcon( "com.drasatia.studio.core.editors.summary.ContentSummaryPropertyEditorUI.loadingIcon" );
    protected static final Icon ICON_LOADING_SMALL = sResourceMap.getIcon( "com.drasatia.studio.core.editors.summary.ContentSummaryPropertyEditorUI.smallLoadingIcon" );

    private static final Icon STATE_PUBLISHED = sResourceMap.getIcon("com.drasatia.studio.core.editors.summary.ContentSummaryPropertyEditorUI.liveIcon");
    private static final Icon STATE_UNPUBLISHED = sResourceMap.getIcon("com.drasatia.studio.core.editors.summary.ContentSummaryPropertyEditorUI.notLiveIcon");

    private static final String LOADING_TEXT = sResourceMap.getString( "com.drasatia.studio.core.editors.summary.ContentSummaryPropertyEditorUI.loading" );

    private static final int DEFAULT_LARGE_ICON_SIZE = 64;

    protected final ContentStudio mContentStudio = ContentStudio.getInstance();

    protected JPanel mRootPanel;

    /**
     * Starts as italic loading text with the small loading icon; setValueToUI later replaces both
     * with the content type icon and the title.
     */
    protected final JLabel mTitleLabel = new JLabel( "<html><i>" + LOADING_TEXT + "</i></html>",
                                                     ICON_LOADING_SMALL,
                                                     SwingConstants.LEADING ) {
        
        @Override
        public Dimension getPreferredSize() {

            Dimension size = super.getPreferredSize();

            // Caps the preferred width at 40 pixels so a long title cannot widen the editor: a
            // measured width of 180 becomes 40, while 30 is kept. The full title stays reachable
            // through the tooltip.
            if ( size.width > 40 )
                size.width= 40;
            return size;
        }
    };

    protected final ThumbnailPanel mIconLabel;

    protected AbstractContentSummaryPropertyEditorUI( ContentSummaryBinding pBinding,
                                                      ResourceRecorder pResourceRecorder,
                                                      PropertyEditorFactory pPropertyEditorFactory ) {

        this( pBinding, pResourceRecorder, pPropertyEditorFactory, DEFAULT_LARGE_ICON_SIZE );
    }

    public AbstractContentSummaryPropertyEditorUI( ContentSummaryBinding pBinding,
                                                      ResourceRecorder pResourceRecorder,
                                                      PropertyEditorFactory pPropertyEditorFactory,
                                                      int pMaxThumbnailSize ) {

        super( pBinding, pResourceRecorder, pPropertyEditorFactory );

        // A thumbnail is built only when the binding has child bindings; with none it stays null,
        // which is why every method touching it checks for null first. The size is the default 64
        // or a subclass value such as 200.
        mIconLabel = mBinding.getChildBindings().size() == 0 ? null : new ThumbnailPanel( pMaxThumbnailSize );
    }

    @Override
    public void initComponents() {

        super.initComponents();
        mRootPanel = new JPanel();
    }

    @Override
    public void initLayout() {

        super.initLayout();

        mRootPanel.setBorder( Borders.DLU2_BORDER );
        mRootPanel.setOpaque(false);
        mRootPanel.setFocusable(false);

        // The large loading icon fills the thumbnail until setThumbnailIcon supplies a real one.
        if ( mIconLabel != null )
            mIconLabel.setIcon( ICON_LOADING );
    }

    public void setIndex( int pIndex ) {

        if ( mIconLabel != null )
            mIconLabel.setIndex( pIndex );
    }

    public void setState( boolean pLive ) {

        if ( mIconLabel != null ) {
            Icon newIcon = pLive ? STATE_PUBLISHED : STATE_UNPUBLISHED;
            mIconLabel.setStateIcon( newIcon );
        }

        // The title turns red for unpublished content even when there is no thumbnail; published
        // content returns to the look-and-feel text color.
        mTitleLabel.setForeground( pLive ? UIManager.getColor( "TextArea.foreground" ) : Color.RED );
    }

    public void setView( String view ) {

        // Only the exact string full shows the thumbnail; any other value hides it, and a null
        // view throws because equals is called on it.
        boolean visibility= view.equals( "full" );

        if ( mIconLabel != null )
            mIconLabel.setVisible( visibility );
    }

    public JPanel getRootComponent() {
        return mRootPanel;
    }

    protected void setValueToUI( AbstractContentSummaryUI.Value pValue ) {

        ContentDescriptor contentDescriptor = pValue.getContentDescriptor();
        Icon contentTypeIcon = getContentTypeIcon( contentDescriptor );
        mTitleLabel.setIcon( contentTypeIcon );
        String title = pValue.getTitle();
        mTitleLabel.setText( title );
        mTitleLabel.setToolTipText( title );
    }

    protected void setThumbnailIcon(Icon pIcon) {

        if ( mIconLabel != null )
            mIconLabel.setIcon(pIcon);
    }

    protected static class DefaultContentSummaryFieldEditorConfiguration implements FieldEditorConfiguration {

        public boolean exclude( PropertyDescriptor pPropertyDescriptor ) {

            Module hiddenElement = pPropertyDescriptor.getModule( Module.UI_MODULE_NAMESPACE, "hidden" );

            boolean hidden = hiddenElement != null;

            // Excludes a property when its UI module is marked hidden, or when it is a list whose
            // elements are content summaries, so a summary editor never nests further summary
            // lists; a plain property without the hidden module is kept.
            return hidden || ( pPropertyDescriptor instanceof ListPropertyDescriptor && ( ( ListPropertyDescriptor ) pPropertyDescriptor ).getElementDescriptor().getType().equals( ContentSummary.class ) );
        }

        public boolean includeLabels( PropertyDescriptor pPropertyDescriptor ) {
            return true;
        }

        public boolean isReadOnly( PropertyDescriptor pPropertyDescriptor ) {
            return false;
        }

        public JComponent decorate( PropertyEditorUI pPropertyEditorUI ) {
            return pPropertyEditorUI.getRootComponent();
        }

    }
}
