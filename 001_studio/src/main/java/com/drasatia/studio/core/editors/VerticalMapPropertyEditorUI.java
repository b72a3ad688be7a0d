/*
 * Lays out a map property's label and editor pairs as a two-column form, one pair per row. The
 * static layout method does this on any panel it is given. It also adds a light gray bottom line
 * to text-like editors and sets every editor's background to the panel's, both at once and
 * whenever the panel's background changes.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.studio.core.binding.MapPropertyBinding;
import com.drasatia.studio.core.editors.collection.CollectionPropertyEditorUI;
import com.drasatia.studio.core.editors.xhtml.XHTMLPropertyEditorUI;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.SwingHelper;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

public final class VerticalMapPropertyEditorUI extends MapPropertyEditorUI {
    public VerticalMapPropertyEditorUI(final MapPropertyBinding pMapBinding, final ResourceRecorder pResourceRecorder, final PropertyEditorFactory pPropertyEditorFactory) {
        super(pMapBinding, pResourceRecorder, pPropertyEditorFactory);

        SwingHelper.initialize(this);
    }

    public void initLayout() {
        layout(getRootComponent(), mEditors);
    }

    public static void layout(final JPanel pPanel, final Collection<Map.Entry<JLabel, PropertyEditorUI>> pEditors) {
        pPanel.setOpaque(true);

        // The label column is left-aligned at its default width, held between 0 and 114dlu; after
        // a 2dlu gap the editor column fills its cell and takes all extra width. Rows are
        // top-aligned, so a label stays beside the top of a tall editor.
        final DefaultFormBuilder formBuilder = new DefaultFormBuilder(new FormLayout("l:[0dlu, d, 114dlu], 2dlu, f:0:g"), pPanel);
        formBuilder.setDefaultRowSpec(RowSpec.decode("t:d"));
        formBuilder.setBorder(Borders.DLU2_BORDER);

        for (final Map.Entry<JLabel, PropertyEditorUI> editor : pEditors) {
            // Each append moves past the gap column, so the label lands in column 1, the editor in
            // column 3, and the next label starts a new row.
            formBuilder.append(editor.getKey());

            final JComponent rootComponent = editor.getValue().getRootComponent();
            if (rootComponent instanceof JTextComponent || rootComponent instanceof XHTMLPropertyEditorUI || editor.getValue() instanceof CollectionPropertyEditorUI) {
                // The compound border keeps the editor's existing border inside the new bottom
                // line.
                rootComponent.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY), rootComponent.getBorder()));
            }
            
            formBuilder.append(rootComponent);
        }

        pPanel.addPropertyChangeListener("background", new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent pEvent) {
                updateBackground(pPanel, pEditors);
            }
        });

        // The listener only reacts to later changes, so the current background is applied once
        // here.
        updateBackground(pPanel, pEditors);
    }

    private static void updateBackground(final JPanel pPanel, final Collection<Map.Entry<JLabel, PropertyEditorUI>> pEditors) {
        final Color background = pPanel.getBackground();

        for (final Map.Entry<JLabel, PropertyEditorUI> editor : pEditors) {
            final JComponent rootComponent = editor.getValue().getRootComponent();
            rootComponent.setBackground(background);
        }
    }
}
