/*
 * Shows a content summary as a read-only, word-wrapped text area holding the title, with the
 * thumbnail on its left when one exists. setValueToUI updates the inherited title label and copies
 * the title into the text area.
 */
package com.drasatia.studio.core.editors.summary;

import com.drasatia.studio.core.binding.ContentSummaryBinding;
import com.drasatia.studio.core.editors.related.AbstractContentSummaryUI;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.SwingHelper;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JTextArea;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;

public class SimpleContentSummaryPropertyEditorUI extends AbstractContentSummaryPropertyEditorUI {

    private JTextArea mTextArea;

    public SimpleContentSummaryPropertyEditorUI( ContentSummaryBinding pBinding,
                                                 ResourceRecorder pResourceRecorder,
                                                 PropertyEditorFactory pPropertyEditorFactory ) {

        super( pBinding, pResourceRecorder, pPropertyEditorFactory );

        SwingHelper.initialize( this );
    }

    @Override
    public void initComponents() {

        super.initComponents();

        mTextArea = ComponentFactory.getInstance().createTextArea( "" );
        mTextArea.setEditable( false );
    }

    @Override
    public void initLayout() {

        super.initLayout();

        mRootPanel.setLayout( new BorderLayout() );

        Caret caret = mTextArea.getCaret();

        // With NEVER_UPDATE, replacing the text in setValueToUI does not move the caret or scroll
        // the view to it.
        if ( caret instanceof DefaultCaret ) {
            ( ( DefaultCaret ) caret ).setUpdatePolicy( DefaultCaret.NEVER_UPDATE );
        }

        mTextArea.setWrapStyleWord( true );
        mTextArea.setLineWrap( true );
        mTextArea.setForeground( Color.LIGHT_GRAY );

        mRootPanel.add( mTextArea, BorderLayout.CENTER );
        if ( mIconLabel != null )
            mRootPanel.add( mIconLabel, BorderLayout.WEST );
    }

    protected void setValueToUI( AbstractContentSummaryUI.Value pValue ) {

        super.setValueToUI( pValue );

        mTextArea.setText(pValue.getTitle());
        // Wrapped text can change the area's height, so the root panel is revalidated to lay out
        // again for the new title.
        mRootPanel.revalidate();
    }
}
