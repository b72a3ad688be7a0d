/*
 * Builds the right-hand configuration panel of the preview, with one collapsible section for each
 * preview plugin the manager creates for the model's content and a refresh button bar below.
 * initModels fetches the plugin manager from a global lookup and initLayout uses it, so initModels
 * must run first. The refresh bar is shown only while the studio's preview dock panel is visible,
 * which a listener on its visibility property tracks. dispose removes that listener after
 * disposing the recorded resources.
 */
package com.drasatia.studio.core.editors.preview;

import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.preview.DefaultPreviewPluginManager;
import com.drasatia.studio.core.preview.PreviewEventEmitter;
import com.drasatia.studio.core.preview.PreviewModel;
import com.drasatia.studio.core.preview.PreviewPlugin;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.DisposableUIInitSequence;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.binding.CompositeBinding;
import com.drasatia.swing.panel.collapsible.CollapsiblePanelContainer;
import com.jgoodies.forms.factories.Borders;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import neo.nursery.GlobalBus;

import org.jdesktop.application.Application;

public class RightConfigPanelUI implements DisposableUIInitSequence{
	
	/**
	 * Key under which the plugin manager is looked up on the global bus; the result is cast to the
	 * default manager class.
	 */
	private static final String PREVIEW_PLUGIN_PATH = "/com/drasatia/studio/preview/PreviewPluginManager";

	private final PreviewEventEmitter mPreviewEventEmitter;

	private CollapsiblePanelContainer mRightPanel;

	private DefaultPreviewPluginManager mPluginManager;

	private PreviewModel mPreviewModel;
	
	private ResourceRecorder mResourceRecorder;

	private final CompositeBinding<Object> mRootBinding;
	
	private JButton mRefreshPreviewButton;

	private JPanel mRefreshPreviewPanel;

	private JPanel mRootPanel;

	private PropertyChangeListener mPreviewDockChangeListener;

	/**
	 * Shared by every instance; its preview dock panel drives the refresh bar's visibility.
	 */
	private static final ContentStudio CONTENT_STUDIO = Application.getInstance(ContentStudio.class);

	/**
	 * Prefix of the resource key for the refresh action, which becomes this prefix followed by
	 * ".refresh.preview".
	 */
	private static final String RESOURCE_PREFIX = "com.drasatia.studio.core.editors.preview.RightConfigPanelUI";
	
	public RightConfigPanelUI(PreviewModel pPreviewModel, PreviewEventEmitter pPreviewEventEmitter,
							  ResourceRecorder pResourceRecorder, CompositeBinding<Object> pRootBinding) {
		mResourceRecorder = pResourceRecorder;
		mPreviewModel = pPreviewModel;
		mRootBinding = pRootBinding;
		mPreviewEventEmitter = pPreviewEventEmitter;
		SwingHelper.initialize(this);
	}

	public void initModels() {
		mPluginManager = (DefaultPreviewPluginManager)GlobalBus.lookupSafe(PREVIEW_PLUGIN_PATH);
	}

	public void initCommands() {
	}

	public void initComponents() {
		mRightPanel = new CollapsiblePanelContainer(true);
		mResourceRecorder.add(mRightPanel);
		mRefreshPreviewButton = ComponentFactory.getInstance().createButton(
						new RefreshPreviewAction(RESOURCE_PREFIX+".refresh.preview", mPreviewModel, mRootBinding));
		mRefreshPreviewPanel = new JPanel();
		// Starts in step with the dock panel's current visibility; the listener keeps it in step
		// afterwards.
		mRefreshPreviewPanel.setVisible(CONTENT_STUDIO.getPreviewDockPanel().isShowing());
		mRefreshPreviewPanel.setBorder(BorderFactory.createMatteBorder(1,0,0,0,Color.GRAY));
		mRootPanel = new JPanel();
	}

	public void initListeners() {
		mPreviewDockChangeListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent pEvent) {
				// Null or non-Boolean values leave the bar's visibility unchanged.
				if(pEvent.getNewValue() instanceof Boolean){
					mRefreshPreviewPanel.setVisible((Boolean)pEvent.getNewValue());
				}
			}
		};
		CONTENT_STUDIO.getPreviewDockPanel().addPropertyChangeListener("com.drasatia.swing.dock.DockPanel.visible",
																	   mPreviewDockChangeListener);
	}

	public void initLayout() {
		// Sections are added in the order the manager returns plugins, and each plugin UI gets its
		// own child recorder so that disposeAll also releases plugin resources.
		for(PreviewPlugin previewPlugin : mPluginManager.createPlugin(mPreviewModel.getContent())){
			mRightPanel.addCollapsiblePanel(previewPlugin.createUI(mPreviewModel, mPreviewEventEmitter,
												mResourceRecorder.createChild()).getPluginUI(),
											previewPlugin.getTitle(),null,false,false);
		}
		// Expects the container root to hold at least one child, whose border is replaced with an
		// empty one.
		JComponent panel = (JComponent)(mRightPanel.getRootComponent().getComponent(0));
		panel.setBorder(Borders.EMPTY_BORDER);
		mRefreshPreviewPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		mRefreshPreviewPanel.add(mRefreshPreviewButton);
		mRootPanel.setLayout(new BorderLayout());
		// Plugin sections fill the center and the refresh bar sits along the bottom edge.
		mRootPanel.add(mRightPanel.getRootComponent(),BorderLayout.CENTER);
		mRootPanel.add(mRefreshPreviewPanel,BorderLayout.SOUTH);
	}

	public void initState() {

	}


	public JComponent getRootComponent() {
		return mRootPanel;
	}
	
	public void dispose() {
		mResourceRecorder.disposeAll();
		CONTENT_STUDIO.getPreviewDockPanel().removePropertyChangeListener("com.drasatia.swing.dock.DockPanel.visible",mPreviewDockChangeListener);
	}
}
