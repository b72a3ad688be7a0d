/*
 * Shows one icon toggle button per entry of a view model and uses a ButtonGroup so that only one
 * can be chosen. Each new choice is announced as a "selection" property change whose new value is
 * the entry's value. Each entry's key picks the plain and "-active" icons from ICON_MAP, and its
 * value must be a ColumnListConfiguration, which supplies the tooltip. Buttons are added to the
 * panel in model order, so a position means the same button among the panel's children, in the
 * button group and in the saved session index. A static session handler stores and restores that
 * index under the panel's component name.
 */
package com.drasatia.studio.core.search;

import com.drasatia.swing.InitializingPanel;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.columnlist.ColumnListConfiguration;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JToggleButton;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.session.PropertySupport;

public class ViewSelectorPanel extends InitializingPanel {

	private static final ResourceMap RESOURCE_MAP = Application.getInstance().getContext()
			.getResourceMap();

	private static final String RESOURCE_PREFIX = "com.drasatia.studio.core.search.ResultList.ViewSelectorPanel.";

	private static final String DETAIL_VIEW = RESOURCE_PREFIX + "view.detail";

	private static final String DETAIL_VIEW_ACTIVE = RESOURCE_PREFIX + "view.detail-active";

	private static final String SHORT_DETAIL_VIEW = RESOURCE_PREFIX + "view.short-detail";

	private static final String SHORT_DETAIL_VIEW_ACTIVE = RESOURCE_PREFIX + "view.short-detail-active";

	private static final String LIST_VIEW = RESOURCE_PREFIX + "view.list";

	private static final String LIST_VIEW_ACTIVE = RESOURCE_PREFIX + "view.list-active";

	private static final String THUMBNAIL_VIEW = RESOURCE_PREFIX + "view.thumbnail";

	private static final String THUMBNAIL_VIEW_ACTIVE = RESOURCE_PREFIX + "view.thumbnail-active";

	/**
	 * Holds the normal and active icon for each of the four views, keyed by the full
	 * resource-prefixed name; a model entry must use one of these full keys, for example
	 * LIST_VIEW, or its button gets a null icon.
	 */
	private static Map<String, Icon> ICON_MAP = new HashMap<String, Icon>();

	static {
		ICON_MAP.put(DETAIL_VIEW, getIcon(DETAIL_VIEW));
		ICON_MAP.put(DETAIL_VIEW_ACTIVE, getIcon(DETAIL_VIEW_ACTIVE));

		ICON_MAP.put(SHORT_DETAIL_VIEW, getIcon(SHORT_DETAIL_VIEW));
		ICON_MAP.put(SHORT_DETAIL_VIEW_ACTIVE, getIcon(SHORT_DETAIL_VIEW_ACTIVE));

		ICON_MAP.put(LIST_VIEW, getIcon(LIST_VIEW));
		ICON_MAP.put(LIST_VIEW_ACTIVE, getIcon(LIST_VIEW_ACTIVE));

		ICON_MAP.put(THUMBNAIL_VIEW, getIcon(THUMBNAIL_VIEW));
		ICON_MAP.put(THUMBNAIL_VIEW_ACTIVE, getIcon(THUMBNAIL_VIEW_ACTIVE));

		// A single handler instance serves every panel; a NoClassDefFoundError from missing
		// session storage classes is swallowed so the panel still builds.
		try {
			Application.getInstance()
					.getContext()
					.getSessionStorage()
					.putProperty(ViewSelectorPanel.class, new ViewSelectorPanelSessionHandler());
		} catch (NoClassDefFoundError ignore) {
		}
	}

	private ButtonGroup mButtonGroup;

	private Object mPreviousSelection;

	private List<Entry<String, Object>> mModel;

	public ViewSelectorPanel(List<Entry<String, Object>> pModel) {
		Validate.notNull(pModel, "Model may not be null");

		mModel = pModel;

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
		mButtonGroup = new ButtonGroup();

		for (final Entry<String, ?> modelTemplate : mModel) {
			// For a key such as LIST_VIEW, the selected icon is looked up under LIST_VIEW +
			// "-active", which equals LIST_VIEW_ACTIVE.
			final JToggleButton toggleButton = new JToggleButton(ICON_MAP.get(modelTemplate.getKey()));
			toggleButton.setSelectedIcon(ICON_MAP.get(modelTemplate.getKey() + "-active"));
			toggleButton.setBorder(BorderFactory.createEmptyBorder());
			toggleButton.setOpaque(false);
			toggleButton.setFocusable(false);
			toggleButton.setFocusPainted(false);
			toggleButton.setContentAreaFilled(false);
			// The cast throws ClassCastException if an entry's value is not a
			// ColumnListConfiguration.
			toggleButton.setToolTipText(((ColumnListConfiguration) modelTemplate.getValue())
					.getDescription());
			mButtonGroup.add(toggleButton);
			add(toggleButton);

			toggleButton.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent pEvent) {
					if (pEvent.getStateChange() == ItemEvent.SELECTED) {
						if (toggleButton.isSelected()) {
							// The assignment inside the call stores the new value as the previous
							// selection while the old one is still passed as the old value. Swing
							// drops the event when old and new values are equal and non-null, so
							// reselecting the same view fires nothing.
							firePropertyChange("selection", mPreviousSelection, mPreviousSelection = modelTemplate
									.getValue());
						}
					}
				}
			});
		}
	}

	@Override
	public void initListeners() {
	}

	@Override
	public void initLayout() {
		// FlowLayout takes no constraints, so setting it after initComponents has added the
		// buttons still lays them out in model order with no gaps.
		setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
	}

	@Override
	public void initState() {
	}

	private static Icon getIcon(String pKey) {
		return RESOURCE_MAP.getIcon(pKey + ".icon");
	}

	/**
	 * Walks the group in the order the buttons were added, so the result matches the child index
	 * that setSelectedButton uses.
	 */
	public int getIndexOfSelectedButton() {
		int i = 0;
		for (Enumeration<AbstractButton> buttons = mButtonGroup.getElements(); buttons
				.hasMoreElements();) {
			AbstractButton button = buttons.nextElement();
			if (button.isSelected()) {
				return i;
			}
			i++;
		}

		// Nothing selected
		return -1;
	}

	public void setSelectedButton(int pIndex) {
		// Relies on the panel holding only the toggle buttons, so a child index equals a button
		// position; an index at or beyond the button count throws from getComponent. Selecting
		// through the group fires the button's item listener, so a restored choice also sends the
		// selection property change.
		final AbstractButton button = (AbstractButton) getComponent(pIndex);
		mButtonGroup.setSelected(button.getModel(), true);
	}

	public static class ViewSelectorPanelSessionHandler implements PropertySupport {

		/**
		 * Shared by all panels served by this handler; each call puts only the given panel's
		 * index, keyed by its name, and returns the whole map.
		 */
		private Map<String, Integer> mSettings = new HashMap<String, Integer>();

		@Override
		public Object getSessionState(Component pComponent) {
			if (pComponent instanceof ViewSelectorPanel) {
				ViewSelectorPanel viewSelectorPanel = (ViewSelectorPanel) pComponent;

				mSettings.put(pComponent.getName(), viewSelectorPanel.getIndexOfSelectedButton());

				return mSettings;
			} else {
				return null;
			}
		}

		@Override
		public void setSessionState(Component pComponent, Object pState) {
			if (pComponent instanceof ViewSelectorPanel) {
				ViewSelectorPanel viewSelectorPanel = (ViewSelectorPanel) pComponent;
				Map<String, Integer> savedSettings = (Map<String, Integer>) pState;

				// A missing entry for this panel's name leaves the current selection unchanged.
				Integer indexOfSelected = savedSettings.get(viewSelectorPanel.getName());
				// -1 is saved when no button was selected
				if (indexOfSelected != null && indexOfSelected >= 0) {
					viewSelectorPanel.setSelectedButton(indexOfSelected);
				}
			}
		}
	}
}
