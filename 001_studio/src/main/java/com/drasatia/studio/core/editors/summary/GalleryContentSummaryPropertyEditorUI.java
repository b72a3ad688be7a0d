/*
 * Lays out a content summary for gallery display as a vertical stack of title, thumbnail when
 * present, and a panel of child field editors. The thumbnail and field panel share a thick border
 * in the text-area background color, and the field panel sits on the active tab background. Unlike
 * the default layout, changing the view hides only the field panel.
 */
package com.drasatia.studio.core.editors.summary;

import com.drasatia.domain.ContentBase;
import com.drasatia.studio.core.binding.ContentSummaryBinding;
import com.drasatia.studio.core.editors.DefaultContentEditor;
import com.drasatia.studio.core.editors.FieldEditorFactory;
import com.drasatia.studio.core.editors.PropertyEditorSupport;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.layout.VerticalLayout;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;

import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.apache.commons.lang.Validate;

public class GalleryContentSummaryPropertyEditorUI extends AbstractContentSummaryPropertyEditorUI {

    private final PropertyEditorSupport mPropertyEditorSupport;

    private JPanel mCenterPanel;

    public GalleryContentSummaryPropertyEditorUI( ContentSummaryBinding pBinding,
                                                  ResourceRecorder pResourceRecorder,
                                                  PropertyEditorFactory pPropertyEditorFactory ) {

        super( pBinding,
               pResourceRecorder,
               pPropertyEditorFactory,
               200 );
        
        // Rejects a null recorder with an IllegalArgumentException, since it feeds both the
        // property editor support and the field factory.
        Validate.notNull( pResourceRecorder, "Property editor recorder may not be null" );

        mPropertyEditorSupport= new PropertyEditorSupport( ( ContentBase ) mBinding.getContext(),
                                                           null,
                                                           mResourceRecorder,
                                                           pPropertyEditorFactory );

        SwingHelper.initialize( this );
    }

    @Override
    public void initLayout() {

        super.initLayout();

        mRootPanel.setLayout( new VerticalLayout( 0, false ) );

        FieldEditorFactory factory = new FieldEditorFactory( mPropertyEditorSupport,
                                                             new DefaultContentSummaryFieldEditorConfiguration(),
                                                             mResourceRecorder );

        PanelBuilder builder = new PanelBuilder( new FormLayout( "f:p:g" ) );
        
        // Dialog units are converted to pixels against the root panel's font, so the one-unit
        // margin and two-unit colored border scale with that font.
        int dlu = Sizes.DLUX1.getPixelSize( mRootPanel );
        // Replaces the two-unit border set by the base initLayout with a one-unit empty margin.
        mRootPanel.setBorder( BorderFactory.createEmptyBorder( dlu, dlu, dlu, dlu ) );
        
        Border colorBorder = BorderFactory.createLineBorder(UIManager.getColor("TextArea.background"), Sizes.DLUX2.getPixelSize(mRootPanel));

        JPanel panel = builder.getPanel();

        if (mIconLabel != null) {
            mIconLabel.setBorder(colorBorder);
        }
        
        panel.setBorder( colorBorder );
        panel.setBackground( DefaultContentEditor.ACTIVE_TAB_BACKGROUND );
        // Fills the same panel object fetched above, so the border and background already set on
        // it remain.
        factory.populatePanelWithBindings(mBinding.getChildBindings(), Collections.emptyList(), builder);
        mRootPanel.add( mTitleLabel );

        // No thumbnail panel exists when the binding has no child bindings
        if ( mIconLabel != null )
            mRootPanel.add( mIconLabel );

        
        mRootPanel.add( mCenterPanel = panel );
    }

    public void setView( String view ) {

        boolean visibility= view.equals( "full" );
        // Only the field panel is hidden; the base setView is not called, so the thumbnail stays
        // visible in every view. Must follow initLayout, which creates mCenterPanel.
        mCenterPanel.setVisible( visibility );

    }

    @Override
    public void dispose() {
        super.dispose();
        mPropertyEditorSupport.disposeAll();
    }
}
