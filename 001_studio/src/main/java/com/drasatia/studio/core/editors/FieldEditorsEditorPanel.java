/*
 * Shows the field editors of one PropertyGroup as a single-column form whose width is kept within
 * dialog-unit bounds. All building happens in initLayout, and the other lifecycle hooks do
 * nothing. If the content editor has an update service handler, a listener is attached to the
 * factory before populating, so each field editor laid out alone is reported to it. The handler is
 * disposed in closed().
 */
package com.drasatia.studio.core.editors;

import com.drasatia.domain.PropertyGroup;
import com.drasatia.studio.core.editors.updateservice.PropertyEditorCreatedListener;
import com.drasatia.studio.core.editors.updateservice.UpdateServiceHandler;
import com.drasatia.studio.core.locking.LockManager;
import com.drasatia.swing.SwingHelper;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.lang.Validate;

public class FieldEditorsEditorPanel extends EditorPanel {
	/**
	 * Both widths are in horizontal dialog units, and BoundedWidthPanel converts them to pixels.
	 */
	public static final int MAX_WIDTH = 600;
	public static final int MIN_WIDTH = 255;

	private final PropertyGroup mPropertyGroup;
	private final FieldEditorConfiguration mConfiguration;
	private final UpdateServiceHandler mUpdateServiceHandler;
	
	public FieldEditorsEditorPanel(PropertyGroup pPropertyGroup,
								   AbstractContentEditor pContentEditor,
								   FieldEditorConfiguration pFieldEditorConfiguration) {
		super(pContentEditor);
		Validate.notNull(pPropertyGroup, "PropertyGroup may not be null.");
		mPropertyGroup = pPropertyGroup;
		mConfiguration = pFieldEditorConfiguration;

		// May be null, and the listener and dispose steps are skipped when it is.
		mUpdateServiceHandler = getContentEditor().getUpdateServiceHandler();
		
		SwingHelper.initialize(this);
	}

	@Override
	public void registerLocks(LockManager pLockManager) {
	}

	public void initModels() {
	}

	public void initCommands() {
	}

	public void initComponents() {
	}

	public void initListeners() {
	}

	public void initLayout() {
		int minWidth = MIN_WIDTH;
		// The group with this name gets a smaller minimum of 150 dialog units.
		if (mPropertyGroup.getName().equals("COM.DRASATIA.RELATED")) {
			minWidth = 150;
		}
		JPanel panel = new BoundedWidthPanel(minWidth, MAX_WIDTH);
		panel.setOpaque(false);
		PanelBuilder fieldEditorPanelBuilder =
			new PanelBuilder(new FormLayout("f:d:g"), panel);
			
		FieldEditorFactory editorFactory =
			new FieldEditorFactory(getContentEditor().getPropertyEditorSupport(),
								   mConfiguration, 
								   getContentEditor().getResourceRecorder());
		if (mUpdateServiceHandler != null) {
			// This must be added before populatePanelWithPropertyDescriptors, because events are
			// fired only while the panel is being filled.
			editorFactory.addPropertyEditorCreatedListener(
					new PropertyEditorCreatedListener(mUpdateServiceHandler));
		}
			
		editorFactory.populatePanelWithPropertyDescriptors(mPropertyGroup.getPropertyDescriptors(),
														   mPropertyGroup.getPropertySets(),
														   fieldEditorPanelBuilder);
		setOpaque(false);
		// The outer layout centres the bounded panel horizontally and keeps it at the top.
		setLayout(new FormLayout("c:d:g", "t:d:g"));
		setBorder(Borders.DLU7_BORDER);
		add(panel, new CellConstraints(1, 1));
	}

	public void initState() {
	}

	@Override
	public JComponent getRootComponent() {
		return this;
	}
	
	public void closed() {
		if (mUpdateServiceHandler != null) {
			mUpdateServiceHandler.dispose();
		}
	}
	
	/**
	 * Reports a preferred and maximum width equal to the maximum bound and a minimum width equal
	 * to the minimum bound. Heights come from the layout. The outer form can therefore shrink it
	 * between the two bounds but never grow it past the maximum.
	 */
	private class BoundedWidthPanel extends JPanel {
		private final int mMinWidth;
		private final int mMaxWidth;

		public BoundedWidthPanel(int pMinWidth, int pMaxWidth) {
			// Dialog units are converted to pixels once here, using this panel.
			mMinWidth = Sizes.dialogUnitXAsPixel(pMinWidth, this);
			mMaxWidth = Sizes.dialogUnitXAsPixel(pMaxWidth, this);
		}

		@Override
		public Dimension getPreferredSize() {
			Dimension preferredSize = super.getPreferredSize();
			return new Dimension(mMaxWidth, preferredSize.height);
		}

		@Override
		public Dimension getMinimumSize() {
			Dimension minimumSize = super.getMinimumSize();
			return new Dimension(mMinWidth, minimumSize.height);
		}

		@Override
		public Dimension getMaximumSize() {
			Dimension maximumSize = super.getMaximumSize();
			return new Dimension(mMaxWidth, maximumSize.height);
		}
	}
}
