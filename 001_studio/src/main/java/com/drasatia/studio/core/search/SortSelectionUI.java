/*
 * Builds a search-result sort control: a dropdown of five sort fields plus a toggle for ascending
 * or descending order, and asks the ResultUI to reorder its list whenever either one changes. Each
 * dropdown entry pairs the field name sent to the server (key) with a resource key (value), and
 * OPTION_MAP turns that value into the label shown by the renderer and the tooltip. The init
 * methods depend on one another: initModels must fill mModel before initComponents wraps it in the
 * dropdown, and initListeners needs those components built. A static session handler saves and
 * restores the selected index and the toggle state under the component names set in the
 * constructor.
 */
package com.drasatia.studio.core.search;

import com.drasatia.client.search.DateTerm;
import com.drasatia.swing.ArrayListComboBoxModel;
import com.drasatia.swing.InitializingPanel;
import com.drasatia.swing.Platform;
import com.drasatia.swing.SwingHelper;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.SortOrder;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.session.PropertySupport;

public class SortSelectionUI extends InitializingPanel {

	private static final ResourceMap RESOURCE_MAP = Application.getInstance().getContext()
			.getResourceMap();

	private static final String RESOURCE_PREFIX = SortSelectionUI.class.getName();

	private static final String SELECTION_OPTIONS_PREFIX = RESOURCE_PREFIX + ".selectionOption.";

	// Static Icon Constants
	private static final Icon ASCENDING_ICON = RESOURCE_MAP.getIcon(RESOURCE_PREFIX + ".ascending.icon");
	private static final Icon DESCENDING_ICON = RESOURCE_MAP.getIcon(RESOURCE_PREFIX + ".descending.icon");

	// Supported sort options
	private static final String TITLE_KEY = SELECTION_OPTIONS_PREFIX + "1.title";
	private static final String DATE_KEY = SELECTION_OPTIONS_PREFIX + "2.date";
	private static final String STATE_KEY = SELECTION_OPTIONS_PREFIX + "3.state";
	private static final String SECTION_KEY = SELECTION_OPTIONS_PREFIX + "4.section";
	private static final String TYPE_KEY = SELECTION_OPTIONS_PREFIX + "5.type";

	// dropdown labels by resource key
	private static Map<Object, String> OPTION_MAP = new HashMap<Object, String>();

	static {
		OPTION_MAP.put(TITLE_KEY, RESOURCE_MAP.getString(TITLE_KEY));
		OPTION_MAP.put(DATE_KEY, RESOURCE_MAP.getString(DATE_KEY));
		OPTION_MAP.put(STATE_KEY, RESOURCE_MAP.getString(STATE_KEY));
		OPTION_MAP.put(SECTION_KEY, RESOURCE_MAP.getString(SECTION_KEY));
		OPTION_MAP.put(TYPE_KEY, RESOURCE_MAP.getString(TYPE_KEY));

		// Registers one handler instance for every SortSelectionUI; if the session storage classes
		// cannot be loaded, the NoClassDefFoundError is swallowed and the control works without
		// saved state.
		try {
			Application.getInstance()
					.getContext()
					.getSessionStorage()
					.putProperty(SortSelectionUI.class, new SortSelectionUISessionHandler());
		} catch (NoClassDefFoundError ignore) {
		}
	}

	private JComboBox mSortDropDown;

	private ArrayListComboBoxModel<Entry<String, String>> mModel; // first String is actual key to be sent to server; second String is the key to be shown in the UI for the specific value

	private ResultUI mResultUI;

	private JToggleButton mToggleButton;

	private final String mSearchId;

	public SortSelectionUI(String pSearchId, ResultUI pResultUI) {
		Validate.notNull(pSearchId, "Search identifier may not be null");
		Validate.notNull(pResultUI, "ResultUI may not be null");

		mSearchId = pSearchId;

		mResultUI = pResultUI;

		SwingHelper.initialize(this);

		// The name "sort.<id>" and the toggle's name "sortOrder.<id>" are the keys the session
		// handler stores under, so searches with different ids keep separate entries.
		setName("sort." + mSearchId);
	}

	@Override
	public void initModels() {
		mModel = new ArrayListComboBoxModel<Entry<String, String>>();

		populateModel();
	}

	private void populateModel() {
		// Entries are added in the order getSelectionLabelKeys returns them, so the indices are
		// title 0, date 1, state 2, section 3 and type 4; the default selection and saved session
		// indices rely on this order.
		for (String key : getSelectionLabelKeys()) {
			Entry<String, String> selectionOptions = getSelectionOption(key);
			mModel.add(selectionOptions);
		}
	}

	private Entry<String, String> getSelectionOption(String pKey) {
		String key = null;

		// Translates a label key into the server field name; for example TITLE_KEY yields the
		// entry ("title_string", TITLE_KEY). A key outside the five constants leaves the field
		// name null.
		if (pKey.equals(DATE_KEY)) {
			key = DateTerm.DATE_FIELD;
		} else if (pKey.equals(STATE_KEY)) {
			key = "state";
		} else if (pKey.equals(SECTION_KEY)) {
			key = "home_section_name";
		} else if (pKey.equals(TITLE_KEY)) {
			key = "title_string";
		} else if (pKey.equals(TYPE_KEY)) {
			key = "contenttype";
		}

		return new SimpleEntry<String, String>(key, pKey);
	}

	private List<String> getSelectionLabelKeys() {
		return Arrays.asList(TITLE_KEY, DATE_KEY, STATE_KEY, SECTION_KEY, TYPE_KEY);
	}

	@Override
	public void initCommands() {
	}

	@Override
	public void initComponents() {
		// the asc-dsc toggle button
		mToggleButton = new JToggleButton(DESCENDING_ICON);
		mToggleButton.setName("sortOrder." + mSearchId);
		mToggleButton.setSelectedIcon(ASCENDING_ICON);
		mToggleButton.setBorder(BorderFactory.createEmptyBorder());
		mToggleButton.setContentAreaFilled(false);
		mToggleButton.setFocusPainted(false);
		mToggleButton.setOpaque(false);
		mToggleButton.setToolTipText(RESOURCE_MAP.getString(RESOURCE_PREFIX + ".ascdsc.text"));

		// dropdown
		mSortDropDown = new JComboBox<Entry<String, String>>(mModel);
		// Index 1 is the date entry, so results sort by date until the user or the restored
		// session picks another field.
		mSortDropDown.setSelectedIndex(1);
		setToolTipText();

		mSortDropDown.setFont(new Font(mSortDropDown.getFont().getName(), mSortDropDown.getFont()
				.getStyle(), 12));

		// Custom renderer that shows the option label and delegates to the default renderer
		final ListCellRenderer legacyRenderer = mSortDropDown.getRenderer();

		mSortDropDown.setRenderer(new ListCellRenderer() {

			@SuppressWarnings("unchecked")
			@Override
			public Component getListCellRendererComponent(JList pList, Object pValue, int pIndex,
					boolean pSelected, boolean pFocused) {
				String text;

				if (pValue instanceof Entry<?, ?>) {
					text = OPTION_MAP.get(((Entry<?, String>) pValue).getValue());
				} else {
					text = OPTION_MAP.get(DATE_KEY);
				}

				return legacyRenderer.getListCellRendererComponent(pList, text, pIndex, pSelected, pFocused);
			}
		});

		if (Platform.get() == Platform.Mac) {
			mSortDropDown.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
		}
	}

	public void initListeners() {
		mSortDropDown.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Reorders by the newly chosen field in the direction the toggle shows, then
				// refreshes the dropdown tooltip so it names the new field.
				Entry<String, String> selectedItem = (Entry<String, String>) mModel.getSelectedItem();

				mResultUI.reorderResultList(selectedItem.getKey(),
						mToggleButton.isSelected() ? SortOrder.ASCENDING : SortOrder.DESCENDING);

				setToolTipText();
			}
		});

		mToggleButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Flipping the toggle keeps the current field and changes only the direction; the
				// tooltip is left alone because it names only the field.
				Entry<String, String> selectedItem = (Entry<String, String>) mModel.getSelectedItem();

				if (mToggleButton.isSelected()) {
					mResultUI.reorderResultList(selectedItem.getKey(), SortOrder.ASCENDING);
				} else {
					mResultUI.reorderResultList(selectedItem.getKey(), SortOrder.DESCENDING);
				}
			}
		});
	}

	@Override
	public void initLayout() {
		setLayout(new FlowLayout(FlowLayout.CENTER, 2, 0));

		add(mSortDropDown);
		add(mToggleButton);
	}

	@Override
	public void initState() {
	}

	/**
	 * Returns the selected entry's position in the model; this is the number the session handler
	 * stores.
	 */
	public int getSelectedItemIndex() {
		Entry<String, String> selectedItem = (Entry<String, String>) mModel.getSelectedItem();
		return mModel.indexOf(selectedItem);
	}

	public void setSelectedItemIndex(int pIndex) {
		// Negative indices are ignored and leave the current selection in place.
		if (pIndex >= 0) {
			Entry<String, String> objectStringEntry = mModel.get(pIndex);
			mModel.setSelectedItem(objectStringEntry);
		}
	}

	public JToggleButton getToggleButton() {
		return mToggleButton;
	}

	/**
	 * Returns the server field name of the selected entry, for example DateTerm.DATE_FIELD for the
	 * default date choice.
	 */
	public String getSortByFieldName() {
		Entry<String, String> selectedItem = (Entry<String, String>) mModel.getSelectedItem();
		return selectedItem.getKey();

	}

	public boolean isAscending() {
		return mToggleButton.isSelected();
	}

	public static class SortSelectionUISessionHandler implements PropertySupport {

		/**
		 * One map serves every SortSelectionUI because a single handler instance is registered;
		 * each call adds or overwrites only the given control's two entries, keyed by component
		 * name, and returns the whole map.
		 */
		private Map<String, Object> mSettings = new HashMap<String, Object>();

		public Object getSessionState(Component pComponent) {
			if (pComponent instanceof SortSelectionUI) {
				SortSelectionUI sortSelectionUI = (SortSelectionUI) pComponent;

				mSettings.put(pComponent.getName(), sortSelectionUI.getSelectedItemIndex());

				JToggleButton sortOrderButton = sortSelectionUI.getToggleButton();
				mSettings.put(sortOrderButton.getName(), sortOrderButton.isSelected());

				return mSettings;
			} else {
				return null;
			}
		}

		public void setSessionState(Component pComponent, Object pState) {
			if (pComponent instanceof SortSelectionUI) {
				SortSelectionUI sortSelectionUI = (SortSelectionUI) pComponent;
				Map<String, Object> savedSettings = (Map<String, Object>) pState;

				// Each saved value is type-checked before use, so an absent key or a value of
				// another type is skipped rather than failing the restore.
				Object indexOfSelected = savedSettings.get(sortSelectionUI.getName());
				if (indexOfSelected instanceof Integer) {
					sortSelectionUI.setSelectedItemIndex(((Integer) indexOfSelected).intValue());
				}

				JToggleButton sortOrderButton = sortSelectionUI.getToggleButton();
				Object selected = savedSettings.get(sortOrderButton.getName());
				if (selected instanceof Boolean) {
					sortOrderButton.setSelected(((Boolean) selected).booleanValue());
				}

			}
		}
	}

	private void setToolTipText() {
		// Fills the ".text" resource pattern with the label of the selected option; mModel must
		// already hold a selection, which initComponents ensures by selecting index 1 before
		// calling this.
		mSortDropDown.setToolTipText(String.format(RESOURCE_MAP.getString(RESOURCE_PREFIX + ".text"),
				OPTION_MAP.get(((Entry<?, ?>) mModel.getSelectedItem()).getValue())));
	}
}
