/*
 * Builds a panel with a title and three device-category rows (large, medium and small), separated
 * by lines, where each row is a DeviceUI. The device lists come from a DeviceConfigLoader found on
 * the GlobalBus, so initModels must have set mDeviceConfig before initComponents reads it. All
 * rows share one ButtonGroup, so only one category radio button is selected at a time. They also
 * share one parameter map, so the row that pushes parameters into the preview model can first
 * remove those added for the previous selection. The recorder holds the rows and disposes them
 * together.
 */
package com.drasatia.studio.core.editors.preview;

import com.drasatia.studio.core.preview.PreviewModel;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.DisposableUIInitSequence;
import com.drasatia.swing.SwingHelper;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import neo.nursery.GlobalBus;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class DeviceChooserUI implements DisposableUIInitSequence {

	/**
	 * The path to the component declaration under the gb root.
	 */
	private static final String COMPONENT_PATH = "/com/drasatia/studio/preview/DeviceSelection";

	private static final ResourceMap RESOURCE_MAP = Application.getInstance().getContext()
		.getResourceMap();

	/**
	 * The prefix for the resource entries owned by this class.
	 */
	private static final String RESOURCE_PREFIX = "com.drasatia.studio.core.preview.DeviceChooserUI.";

	/**
	 * The root panel of this ui.
	 */
	private JPanel mRootPanel;

	/**
	 * The title label.
	 */
	private JLabel mTitle;

	private final PreviewModel mPreviewModel;

	private final ResourceRecorder mResourceRecorder;

	/**
	 * Device config holding the large, medium and small device lists.
	 */
	private DeviceConfig mDeviceConfig;

	/**
	 * Holds large device ui data.
	 */
	private DeviceUI mLarge;

	/**
	 * Holds medium device ui data.
	 */
	private DeviceUI mMedium;

	/**
	 * Holds small device ui data.
	 */
	private DeviceUI mSmall;

	/**
	 * Map holding selected device parameters.
	 */
	private Map<String, String> mSelectedDeviceParams = new HashMap<String, String>();

	public DeviceChooserUI(PreviewModel pPreviewModel, ResourceRecorder pResourceRecorder) {
		mResourceRecorder = pResourceRecorder;
		mPreviewModel = pPreviewModel;
		// Both fields are assigned before this instance is handed to SwingHelper.initialize, since
		// initComponents reads them.
		SwingHelper.initialize(this);

	}

	@Override
	public void dispose() {
		// Disposes everything added to the recorder, including the three rows, whose dispose
		// removes their listeners.
		mResourceRecorder.disposeAll();
	}

	@Override
	public void initComponents() {
		mRootPanel = new JPanel();
		mTitle = new JLabel(RESOURCE_MAP.getString(RESOURCE_PREFIX + "title.text"));

		ButtonGroup buttonGroup = new ButtonGroup();

		// Each row gets its category's list plus the shared button group and the shared parameter
		// map.
		mLarge = new DeviceUI(DeviceUI.LARGE_TYPE, this.mDeviceConfig.getLargeDeviceList(),
			buttonGroup, mPreviewModel, mSelectedDeviceParams);
		mResourceRecorder.add(mLarge);

		mMedium = new DeviceUI(DeviceUI.MEDIUM_TYPE, this.mDeviceConfig.getMediumDeviceList(),
			buttonGroup, mPreviewModel, mSelectedDeviceParams);
		mResourceRecorder.add(mMedium);

		mSmall = new DeviceUI(DeviceUI.SMALL_TYPE, this.mDeviceConfig.getSmallDeviceList(),
			buttonGroup, mPreviewModel, mSelectedDeviceParams);
		mResourceRecorder.add(mSmall);
	}

	@Override
	public void initLayout() {
		// Columns are a 6dlu margin, a growing fill column and a 3dlu margin; the six rows hold
		// title, large, separator, medium, separator and small.
		mRootPanel.setLayout(new FormLayout("6dlu, f:d:g, 3dlu",
			"p, p, p, p, p, p"));

		CellConstraints cc = new CellConstraints();

		mRootPanel.add(mTitle, cc.xy(2, 1));
		mRootPanel.add(mLarge.getRootComponent(), cc.xy(2, 2));
		// Separators span all three columns, margins included, via xyw.
		mRootPanel.add(new JSeparator(), cc.xyw(1, 3, 3));

		mRootPanel.add(mMedium.getRootComponent(), cc.xy(2, 4));

		mRootPanel.add(new JSeparator(), cc.xyw(1, 5, 3));

		mRootPanel.add(mSmall.getRootComponent(), cc.xy(2, 6));

	}

	@Override
	public void initListeners() {

	}

	@Override
	public void initState() {

	}

	@Override
	public JComponent getRootComponent() {
		return mRootPanel;
	}

	@Override
	public void initCommands() {

	}

	@Override
	public void initModels() {
		// The loader is looked up by COMPONENT_PATH and cast, and once a load succeeds,
		// loadProperties keeps returning that cached config.
		DeviceConfigLoader deviceConfigLoader = (DeviceConfigLoader) GlobalBus
			.lookupSafe(COMPONENT_PATH);
		mDeviceConfig = deviceConfigLoader.loadProperties();

	}

}
