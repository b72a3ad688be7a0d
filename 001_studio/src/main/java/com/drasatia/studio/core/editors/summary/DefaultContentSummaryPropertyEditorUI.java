/*
 * Lays out a content summary in a border layout: title on top, thumbnail on the left when present,
 * and a form of field editors for the binding's child properties in the center. A property editor
 * support bound to the binding's context content backs those editors and is disposed together with
 * this editor.
 */
package com.drasatia.studio.core.editors.summary;

import com.drasatia.domain.ContentBase;
import com.drasatia.studio.core.binding.ContentSummaryBinding;
import com.drasatia.studio.core.editors.FieldEditorFactory;
import com.drasatia.studio.core.editors.PropertyEditorSupport;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.SwingHelper;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.util.Collections;

import javax.swing.JPanel;

public class DefaultContentSummaryPropertyEditorUI extends AbstractContentSummaryPropertyEditorUI {

    protected final PropertyEditorSupport mPropertyEditorSupport;

    private JPanel mCenterPanel;

    public DefaultContentSummaryPropertyEditorUI( ContentSummaryBinding pBinding,
                                                  ResourceRecorder pResourceRecorder,
                                                  PropertyEditorFactory pPropertyEditorFactory ) {

        super( pBinding, pResourceRecorder, pPropertyEditorFactory );

        mPropertyEditorSupport = new PropertyEditorSupport( ( ContentBase ) mBinding.getContext(),
                                                            null,
                                                            mResourceRecorder,
                                                            pPropertyEditorFactory );

        // Runs last in the constructor, so mPropertyEditorSupport is already assigned when the
        // object is handed to SwingHelper.
        SwingHelper.initialize( this );
    }

    @Override
    public void initLayout() {

        super.initLayout();

        mRootPanel.setLayout( new BorderLayout() );

        FieldEditorFactory factory = createFieldEditorFactory();

        // A single filling, growing column stacks the child field editors one per row.
        PanelBuilder panelBuilder = new PanelBuilder( new FormLayout( "f:p:g" ) );
        factory.populatePanelWithBindings( mBinding.getChildBindings(), Collections.emptyList(), panelBuilder );

        mRootPanel.add( mCenterPanel = panelBuilder.getPanel(), BorderLayout.CENTER );
        if ( mIconLabel != null )
            mRootPanel.add( mIconLabel, BorderLayout.WEST );

        mRootPanel.add( mTitleLabel, BorderLayout.NORTH );
    }

    /**
     * Overridable so subclasses can change how child fields are filtered or decorated; the default
     * drops properties rejected by the shared configuration.
     */
    protected FieldEditorFactory createFieldEditorFactory() {

        return new FieldEditorFactory( mPropertyEditorSupport, new DefaultContentSummaryFieldEditorConfiguration(), mResourceRecorder );
    }

    public void setView( String view ) {

        super.setView( view );
        boolean visibility= view.equals( "full" );
        // mCenterPanel is created in initLayout, so setView must come after layout; any view other
        // than full hides both the thumbnail and the fields, leaving only the title.
        mCenterPanel.setVisible( visibility );

    }

    @Override
    public void dispose() {
        super.dispose();
        // Disposes the child field editors after the base class has released its own resources.
        mPropertyEditorSupport.disposeAll();
    }
}
