/*
 * Lays out the editors built by the base class as a two-column form of right-aligned labels and
 * stretching editors. Only the first mMaxEditors pairs of mEditors are added, in list order; the
 * rest are created but never placed. Each label gets the property's description as its tooltip,
 * and each editor loses its border.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.studio.core.binding.MapPropertyBinding;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.SwingHelper;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A Map property editor UI that only shows the first editors, up to a
 * maximum number.
 */
public class MaxNumberMapPropertyEditorUI
    extends MapPropertyEditorUI {

    /**
     * Limit used by the three-argument constructor.
     */
    private final static int MAX = 4;

    private final int mMaxEditors;

    public MaxNumberMapPropertyEditorUI(MapPropertyBinding pBinding,
                                        ResourceRecorder pResourceRecorder,
                                        PropertyEditorFactory pPropertyEditorFactory,
                                        int pMaxEditors) {
        super(pBinding,
              pResourceRecorder,
              pPropertyEditorFactory);
        mMaxEditors = pMaxEditors;
        SwingHelper.initialize(this);
    }

    public MaxNumberMapPropertyEditorUI(MapPropertyBinding pBinding,
                                        ResourceRecorder pResourceRecorder,
                                        PropertyEditorFactory pPropertyEditorFactory) {
        this(pBinding,
             pResourceRecorder,
             pPropertyEditorFactory,
             MAX);
    }

    public void initLayout() {
        // Column 1 holds labels, right-aligned and capped at 80 wide. The labels ask for
        // Integer.MAX_VALUE width, so the cap is what sets the column. Column 2 starts at zero
        // width and takes all the remaining space.
        PanelBuilder builder = new PanelBuilder(new FormLayout("r:min(p;80), f:0:g"),
                                                getRootComponent());
        // Example: with 6 visible editors and a limit of 4, only the first 4 are laid out. With 2
        // editors, both are laid out.
        int max = Math.min(mMaxEditors, mEditors.size());
        // One row is added before the loop and one more after each pair, so the form always ends
        // in an empty row. With no editors it holds that row alone.
        builder.appendRow("f:p");
        for (int i = 0; i < max; i++) {
            Map.Entry<JLabel, PropertyEditorUI> editor = mEditors.get(i);
            builder.add(editor.getKey());
            editor.getKey().setToolTipText(editor.getValue().getPropertyDescriptor().getDescription());
            builder.nextColumn();
            JComponent jComponent = editor.getValue().getRootComponent();
            jComponent.setBorder(BorderFactory.createEmptyBorder());
            builder.add(jComponent);
            builder.appendRow("f:p");
            builder.nextLine();
        }
    }
}
