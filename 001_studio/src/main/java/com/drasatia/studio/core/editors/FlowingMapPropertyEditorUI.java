/*
 * Builds a map property editor whose label and editor pairs sit side by side and wrap across the
 * available width instead of stacking in a grid. For each entry in mEditors, initLayout puts the
 * label and the editor's root component into one small form panel, then adds that panel to the
 * transparent, flow-laid root component.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.studio.core.binding.MapPropertyBinding;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.layout.WrappingFlowLayout;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class FlowingMapPropertyEditorUI extends MapPropertyEditorUI {
	
	public FlowingMapPropertyEditorUI(MapPropertyBinding pBinding,
	  ResourceRecorder pResourceRecorder, PropertyEditorFactory pPropertyEditorFactory) {
		super(pBinding, pResourceRecorder, pPropertyEditorFactory);
		SwingHelper.initialize(this);
	}
	
	@Override
	public void initLayout() {
		getRootComponent().setOpaque(false);
		
		WrappingFlowLayout layout = new WrappingFlowLayout(0, 4, 2);
		// Aligns the panels on their baselines so that label text in neighbouring panels lines up
		// on a row.
		layout.setAlignOnBaseline(true);
		getRootComponent().setLayout(layout);
              
		for (Map.Entry<JLabel, PropertyEditorUI> editor : mEditors) {
			// The label column takes the smaller of its preferred width and 80, a 4px gap follows,
			// and the editor column uses its preferred width.
			JPanel panel = new JPanel(new FormLayout("min(p;80), 4px, p", "p"));
                        CellConstraints cellConstraints = new CellConstraints();
                        panel.add(editor.getKey(), cellConstraints.xy(1, 1));
                        panel.add(editor.getValue().getRootComponent(), cellConstraints.xy(3, 1));
                        
			getRootComponent().add(panel);
		}
	}
}
