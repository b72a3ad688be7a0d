/*
 * Holds one row of a shortcut overview: a description, a context description and a set of shortcut
 * display strings. The strings are joined with a divider that depends on the platform.
 */
package com.drasatia.studio.core.menu;

import com.drasatia.swing.Platform;

import java.util.HashSet;

public class ShortcutOverviewEntry {
	private String mContextDescription;
	private String mDescription;
	/**
	 * A HashSet, so duplicate shortcuts collapse into one and the join order is unspecified.
	 */
	private HashSet<String> mShortcutDisplay = new HashSet<String>();
	private String mDivider = "\t";

	public String getDescription() {
		return mDescription;
	}

	public void addShortcut(String pShortcutDisplay) {
		mShortcutDisplay.add(pShortcutDisplay);
	}

	public String getContextDescription() {
		return mContextDescription;
	}

	public ShortcutOverviewEntry(String pDescription, String pShortcutDisplay, String pContextDescription) {
		mDescription = pDescription;
		mShortcutDisplay.add(pShortcutDisplay);
		mContextDescription = pContextDescription;

		// Windows joins with a comma, while Mac and other platforms keep the tab.
		switch (Platform.get()) {
		case Mac:
			mDivider = "\t";
			break;
		case Windows:
			mDivider = ", ";
			break;
		default:
			break;
		}
	}

	public String getShortcutDisplay() {
		String result = "";
		for (String s : mShortcutDisplay) {
			result += mDivider + s;
		}

		// Strips the leading divider; replaceFirst treats it as a regular expression, which
		// matches tab and comma-space literally. For example, a and b on Windows give ", a, b" and
		// then "a, b".
		if (result.startsWith(mDivider)) {
			result = result.replaceFirst(mDivider, "");
		}
		return result.trim();
	}
}
