/*
 * Shows a set of property editors stacked vertically in one panel that has the text-area
 * background and a light gray outline.
 */
package com.drasatia.studio.core.editors.set;

import com.drasatia.studio.core.editors.PropertyEditorSupport;
import com.drasatia.studio.core.editors.VerticalMapPropertyEditorUI;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.swing.SwingHelper;

import java.awt.Color;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.UIManager;

public final class BoxPropertySetUI extends AbstractPropertySetUI {
    
    public BoxPropertySetUI(List<PropertyEditorUI> pPropertyEditorUIs, PropertyEditorSupport pPropertyEditorSupport) {
        super(pPropertyEditorUIs, pPropertyEditorSupport);
        // The superclass fields are assigned before this call, so the init sequence can build
        // mEditors and mRootPanel before initLayout uses them.
        SwingHelper.initialize(this);
    }
    
    @Override
    public void initLayout() {
        VerticalMapPropertyEditorUI.layout(mRootPanel, mEditors.entrySet());
        mRootPanel.setBackground(UIManager.getColor("TextArea.background"));
        // The light gray line becomes the outer border, and whatever border the panel already had
        // is kept inside it.
        mRootPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY), mRootPanel.getBorder()));
    }

}
