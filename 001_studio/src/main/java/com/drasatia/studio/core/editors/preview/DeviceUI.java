package com.drasatia.studio.core.editors.preview;

import com.drasatia.studio.core.preview.PreviewModel;
import com.drasatia.swing.ArrayListComboBoxModel;
import com.drasatia.swing.DisposableUIInitSequence;
import com.drasatia.swing.SwingHelper;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Represents Large, Medium and Small type of device.
 */
public class DeviceUI implements DisposableUIInitSequence {

	/**
	 * Resource mapping for values in properties.
	 */
	private static final ResourceMap RESOURCE_MAP = Application.getInstance().getContext()
		.getResourceMap();

	/**
	 * The prefix for the resource entries owned by this class.
	 */
	public static final String RESOURCE_PREFIX = "com.drasatia.studio.core.preview.DeviceUI";

	/**
	 * Joined into icon keys. For example RESOURCE_PREFIX + ".small" + VERTICAL + "icon" gives
	 * "com.drasatia.studio.core.preview.DeviceUI.small.vertical.icon".
	 */
	public static final String VERTICAL = ".vertical.";

	public static final String HORIZONTAL = ".horizontal.";

	/**
	 * Also serves as the resource suffix. The large row's rotation button gets no icon.
	 */
	public static final String LARGE_TYPE = "large";

	public static final String MEDIUM_TYPE = "medium";

	public static final String SMALL_TYPE = "small";

	/**
	 * Device label ui color.
	 */
	private static final Color LABEL_FRONT_COLOR = new Color(102, 102, 102);

	/**
	 * Differentiates each {@link DeviceUI}.
	 */
	private final String mResourceSuffix;

	/**
	 * Holds the device resolution data offered by this device category.
	 */
	private final List<DeviceResolutionProp> mProperties;

	/**
	 * Group of radio button to form checked list.
	 */
	private final ButtonGroup mButtonGroup;

	/**
	 * Holds preview model.
	 */
	private final PreviewModel mPreviewModel;

	/**
	 * As separate device resolution is selected , new params are added to the model. So holding
	 * these params in map would allow removing old params.
	 */
	private Map<String, String> mSelectedDeviceParams;

	/**
	 * The root panel of this UI.
	 */
	private JPanel mRootPanel;

	/**
	 * A check box-ish UI used in managing device mode i.e. any one device mode can be selected, ie
	 * LARGE, MEDIUM or SMALL.
	 */
	private JRadioButton mDeviceCategory;

	/**
	 * Icon indicating device.
	 */
	private JLabel mDeviceIcon;

	/**
	 * Represents JCombo box that holds set device options.
	 */
	private JComboBox<DeviceResolutionProp> mDeviceTypes;

	/**
	 * Displays width of the selected device.
	 */
	private JLabel mWidth;

	/**
	 * Displays height of the selected device.
	 */
	private JLabel mHeight;

	/**
	 * Rotation toggle button to interchange height with width.
	 */
	private JToggleButton mRotationButton;

	private ItemListener mItemListener;

	private ActionListener mRotationActionListener;

	private AbstractAction mCategoryActionListener;

	/**
	 * The button group and parameter map are shared with the other category rows. pProperties must
	 * not be empty.
	 */
	public DeviceUI(String pResourceSuffix, List<DeviceResolutionProp> pProperties,
			ButtonGroup pButtonGroup, PreviewModel pPreviewModel,
			Map<String, String> pSelectedDeviceParams) {

		mResourceSuffix = pResourceSuffix;
		mProperties = pProperties;
		mButtonGroup = pButtonGroup;
		mPreviewModel = pPreviewModel;
		mSelectedDeviceParams = pSelectedDeviceParams;

		SwingHelper.initialize(this);
	}

	@Override
	public void initModels() {

	}

	@Override
	public void initCommands() {

	}

	@Override
	public void initComponents() {
		mRootPanel = new JPanel();
		mDeviceCategory = new JRadioButton();
		mDeviceCategory.setBorder(BorderFactory.createEmptyBorder());
		mDeviceCategory.setFocusable(false);

		// Joining the shared group makes this radio exclusive with the other categories.
		mButtonGroup.add(mDeviceCategory);
		mDeviceIcon = new JLabel(RESOURCE_MAP.getIcon(RESOURCE_PREFIX + "." + mResourceSuffix
			+ VERTICAL + "icon"));

		mDeviceTypes = new JComboBox<DeviceResolutionProp>(
			new ArrayListComboBoxModel<DeviceResolutionProp>(mProperties));
		mDeviceTypes.setBorder(BorderFactory.createEmptyBorder());
		mDeviceTypes.setFocusable(false);

		mWidth = new JLabel();
		mHeight = new JLabel();

		// Large devices get a rotation toggle without an icon.
		mRotationButton = new JToggleButton(mResourceSuffix.equals(LARGE_TYPE) ? null
			: RESOURCE_MAP.getIcon(RESOURCE_PREFIX + ".rotation.icon"));
		mRotationButton.setOpaque(false);
		mRotationButton.setBorder(BorderFactory.createEmptyBorder());
	}

	@Override
	public void initListeners() {
		// JComboBox fires one event for the deselected item and one for the selected item, so both
		// updates run twice per change and repeat the same work.
		mItemListener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent pItemEvent) {
				updateState();
				updateModel();
			}
		};
		mDeviceTypes.addItemListener(mItemListener);

		mRotationActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateState();
				updateModel();
			}
		};
		mRotationButton.addActionListener(mRotationActionListener);

		// Choosing a category only pushes its current device to the model. The labels are already
		// current.
		mCategoryActionListener = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateModel();
			}
		};
		mDeviceCategory.addActionListener(mCategoryActionListener);

	}

	private void updateModel() {
		// Rows whose radio is not selected only refresh their own labels and leave the model
		// alone.
		if (mDeviceCategory.isSelected()) {
			mPreviewModel.setDimension(getDimension());

			updateParameters();

		}
	}

	private void updateParameters() {
		// Must come before getParams. That call clears the shared map, and the previous device's
		// keys would then stay in the model.
		removeParameters();
		mPreviewModel.setParameters(getParams());
	}

	private void removeParameters() {

		// These are the keys last pushed by whichever row was selected before, which is not
		// necessarily this one.
		for (String param : mSelectedDeviceParams.keySet()) {
			mPreviewModel.removeParameter(param);
		}
	}

	/**
	 * Refills the shared parameter map with the parameters of the selected device.
	 */
	private Map<String, String> getParams() {
		DeviceResolutionProp mSelectedItem = (DeviceResolutionProp) mDeviceTypes.getSelectedItem();
		// The map is shared across rows, so afterwards it describes only this row's device. A
		// device without params leaves it empty.
		mSelectedDeviceParams.clear();
		if (mSelectedItem.getDeviceParams() != null) {
			for (DeviceParam param : mSelectedItem.getDeviceParams()) {
				mSelectedDeviceParams.put(param.getName(), param.getValue());
			}
		}

		return mSelectedDeviceParams;
	}

	private Dimension getDimension() {
		DeviceResolutionProp mSelectedItem = (DeviceResolutionProp) mDeviceTypes.getSelectedItem();

		// Rotation swaps the axes: 768 wide by 1024 high becomes 1024 by 768.
		if (mRotationButton.isSelected()) {
			return new Dimension(mSelectedItem.getHeight(), mSelectedItem.getWidth());
		} else {
			return new Dimension(mSelectedItem.getWidth(), mSelectedItem.getHeight());
		}
	}

	@Override
	public void initLayout() {
		// Columns: radio, gap, icon, gap, info panel taking the spare width, and the rotation
		// button at the right edge.
		mRootPanel.setLayout(new FormLayout(("p, 3dlu, p, 6dlu, l:p:g, p "),
			"p"));
		CellConstraints lCellConstraints = new CellConstraints();
		mRootPanel.add(mDeviceCategory, lCellConstraints.xy(1, 1));
		mRootPanel.add(mDeviceIcon, lCellConstraints.xy(3, 1));
		mRootPanel.add(createDeviceInfoPanel(), lCellConstraints.xy(5, 1));
		mRootPanel.add(mRotationButton, lCellConstraints.xy(6, 1));

	}

	@Override
	public void initState() {
		// Throws IllegalArgumentException when the category has no devices.
		mDeviceTypes.setSelectedIndex(0);
		updateState();
	}

	/**
	 * Updates the device icon along with the displayed width and height.
	 */
	private void updateState() {

		DeviceResolutionProp selectedItem = (DeviceResolutionProp) mDeviceTypes.getSelectedItem();

		// The icon and labels follow the same swap as getDimension.
		if (mRotationButton.isSelected()) {
			mDeviceIcon.setIcon(RESOURCE_MAP.getIcon(RESOURCE_PREFIX + "." + mResourceSuffix
				+ HORIZONTAL + "icon"));
			mWidth.setText(String.valueOf(selectedItem.getHeight()));
			mHeight.setText(String.valueOf(selectedItem.getWidth()));
		} else {
			mDeviceIcon.setIcon(RESOURCE_MAP.getIcon(RESOURCE_PREFIX + "." + mResourceSuffix
				+ VERTICAL + "icon"));
			mWidth.setText(String.valueOf(selectedItem.getWidth()));
			mHeight.setText(String.valueOf(selectedItem.getHeight()));
		}
	}

	@Override
	public JComponent getRootComponent() {
		return mRootPanel;
	}

	/**
	 * Builds the panel showing the device chooser with the selected width and height.
	 */
	private JPanel createDeviceInfoPanel() {
		JPanel panel = new JPanel(new FormLayout("l:p,l:p:g", "p, p, p"));
		JLabel devices = new JLabel(RESOURCE_MAP.getString(RESOURCE_PREFIX + ".device.text"));
		devices.setForeground(LABEL_FRONT_COLOR);

		JLabel width = new JLabel(RESOURCE_MAP.getString(RESOURCE_PREFIX + ".width.text"));
		width.setForeground(LABEL_FRONT_COLOR);

		JLabel height = new JLabel(RESOURCE_MAP.getString(RESOURCE_PREFIX + ".height.text"));
		height.setForeground(LABEL_FRONT_COLOR);

		CellConstraints cellConstraints = new CellConstraints();
		panel.add(devices, cellConstraints.xy(1, 1));
		panel.add(mDeviceTypes, cellConstraints.xy(2, 1));
		panel.add(width, cellConstraints.xy(1, 2));
		panel.add(mWidth, cellConstraints.xy(2, 2));
		panel.add(height, cellConstraints.xy(1, 3));
		panel.add(mHeight, cellConstraints.xy(2, 3));
		return panel;
	}

	@Override
	public void dispose() {
		// Only removes the listeners added in initListeners. The components stay in place.
		mDeviceTypes.removeItemListener(mItemListener);
		mRotationButton.removeActionListener(mRotationActionListener);
		mDeviceCategory.removeActionListener(mCategoryActionListener);
	}

}
