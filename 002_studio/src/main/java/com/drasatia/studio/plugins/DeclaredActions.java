package com.drasatia.studio.plugins;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

/**
 * Class used by a plug-in to declare the menu items provided by the plug-in,
 * organized by their placement in the Studio user interface.
 *
 */
public final class DeclaredActions {

	/**
	 * The pre-defined anchor-points in the Studio user interface.<br>
	 * These anchor-points are denoted by keys in the Studio resource map:<br>
	 * <code>com.drasatia.studio.core.ContentStudio.menus.&lt;MENU_HANDLE&gt;</code><br>
	 */
	public enum Placement {
		/**
		 * No anchor point. Use this for custom menu items.
		 */
		NONE(null),
		/**
		 * The "File" menu at the top of the Studio window.
		 */
		FILE_MENU("file"),
		/**
		 * The "Edit" menu at the top of the Studio window.
		 */
		EDIT_MENU("edit"),
		/**
		 * The "View" menu at the top of the Studio window.
		 */
		VIEW_MENU("view"),
		/**
		 * The "Tools" menu at the top of the Studio window.
		 */
		TOOLS_MENU("tools"),
		/**
		 * The "plug-ins" menu at the top of the Studio window.
		 */
		PLUGINS_MENU("plugins"),
		/**
		 * The "Help" menu at the top of the Studio window.
		 */
		HELP_MENU("help");
		
		private final String mKey;

		private Placement(final String pKey) {
			// Every anchor key shares one resource-map prefix, so "file" becomes
			// "com.drasatia.studio.core.ContentStudio.menus.file"; NONE keeps a null key.
			if(pKey != null) mKey = "com.drasatia.studio.core.ContentStudio.menus." + pKey;
			else mKey = null;
		}
		
		/**
		 * Gets the i18n- key for any anchor-point except {@link DeclaredActions.Placement#NONE}.
		 * The {@link DeclaredActions.Placement#NONE} anchor-point does not provide an i18n key
		 * - this i18n key is provided by the declared action itself.
		 * @return the key.
		 */
		public String getKey() {
			// Returns null for NONE, so callers must take the label key from the action itself.
			return mKey;
		}		
	}

	/**
	 * The map of declared actions- organized by menu.
	 */
	private Map<Placement, List<Action>> mDeclaredActions;

	/**
	 * Default constructor.
	 */
	public DeclaredActions() {
		mDeclaredActions = new HashMap<Placement, List<Action>>();
	}

	/**
	 * Add a {@link Action} that will be placed in the plug-ins- menu.
	 * @param pAction the action to add.
	 */
	public void addAction(final Action pAction) {
		addAction(Placement.PLUGINS_MENU, pAction);
	}

	/**
	 * Adds a {@link Action}- object that will be places in the anchor-point identified by
	 * the pPlacement- parameter.
	 * @param pPlacement the anchor-point.
	 * @param pAction the action to add.
	 */
	public void addAction(final Placement pPlacement, final Action pAction) {
		addAction(pPlacement, Collections.singletonList(pAction));
	}

	/**
	 * Adds a list of {@link Action}- objects that will be placed in the anchor-point identified by
	 * the pPlacement- parameter.
	 * @param pPlacement the anchor-point.
	 * @param pActions the list of actions.
	 */
	public void addAction(final Placement pPlacement, final List<Action> pActions) {
		// Duplicates are skipped by equals(), so adding the same action twice keeps one entry in
		// its first position. Adding an empty list still stores an empty entry for the placement.
		List<Action> actionList = mDeclaredActions.get(pPlacement);
		if(actionList == null)
			actionList = new ArrayList<Action>();
		for(Action action : pActions)
			if(!actionList.contains(action))
				actionList.add(action);
		mDeclaredActions.put(pPlacement, actionList);
	}

	/**
	 * Removes the given action- identified by the pPlacement- parameter.
	 * @param pPlacement the anchor-point.
	 * @param pAction the action to remove,
	 */
	public void removeAction(final Placement pPlacement, final Action pAction) {
		final List<Action> actionList = mDeclaredActions.get(pPlacement);
		if(actionList != null) {
			actionList.remove(pAction);
			// Drops the placement once its last action is removed, so removal never leaves an
			// empty list in the map.
			if(actionList.isEmpty()) mDeclaredActions.remove(pPlacement);
		}
	}

	/**
	 * Gets a list of actions suitable to be attached to the anchor- point identified by
	 * the pPlacement- parameter. The list returned is immutable.
	 * @param pPlacement the anchor-point.
	 * @return a list of actions.
	 */
	public List<Action> getActionsFor(final Placement pPlacement) {
		final List<Action> actionList = mDeclaredActions.get(pPlacement);
		if(actionList == null) return Collections.emptyList();
		// This is a read-only view, not a copy, so later adds and removes show through it.
		return Collections.unmodifiableList(actionList);
	}

	/**
	 * Gets an unmodifiable map of the actions declared by this plug-in.
	 * @return a map of actions and their placement.
	 */
	public Map<Placement, List<Action>> getDeclaredActions() {
		// Only the map is wrapped. The lists it holds are the internal ones and still change with
		// later adds and removes.
		return Collections.unmodifiableMap(mDeclaredActions);
	}
}
