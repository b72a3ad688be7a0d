package com.drasatia.studio.search;

import javax.swing.Icon;

/**
 * A state a content item can be in, as shown to the user: its name, label, description and icon.
 */
public class State {

	private final String mName;
	private final String mLabel;
	private final String mDescription;
	private final Icon mIcon;

	/**
	 * Takes every argument as given, with no checks, so any getter may return null; with a null
	 * label, toString returns null too.
	 */
	public State(String pName, String pLabel, String pDescription, Icon pIcon) {
		mName = pName;
		mLabel = pLabel;
		mDescription = pDescription;
		mIcon = pIcon;
	}

	public String getName() {
		return mName;
	}

	public String getLabel() {
		return mLabel;
	}

	public String getDescription() {
		return mDescription;
	}

	public Icon getIcon() {
		return mIcon;
	}

	/**
	 * @return the label, as the summary of the search options shows the selected states.
	 */
	@Override
	public String toString() {
		return mLabel;
	}
}
