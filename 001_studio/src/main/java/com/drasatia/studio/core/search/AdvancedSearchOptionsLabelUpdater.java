/*
 * Keeps the one-line summary of the advanced search options in step with the user's choices. The
 * constructor registers this object on the states list, the sections tree and the all-dates check
 * box, and every event from them leads to syncLabels. syncLabels rebuilds a section part, a states
 * part and a dates part from resource strings and merges them into one summary template. A
 * separate listener shows the summary only while the advanced panel's "folded" property is true.
 * The constructor also calls syncLabels once at the end, so the label is correct before any event
 * arrives.
 */
package com.drasatia.studio.core.search;

import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.section.SectionNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * A component responsible for the labels in the advanced search area.
 * 
 */
class AdvancedSearchOptionsLabelUpdater implements ListSelectionListener,
		TreeSelectionListener, ChangeListener {

	/**
	 * Up to three selected states are listed by name; four or more are shown as a count instead.
	 */
	private static final int LIMIT_FOR_NUMERIC_LABEL = 4;
	private static final int DEFAULT_BUFFER_WORD_SIZE = 20;
	/**
	 * Section and state names longer than this are cut. For example, a 15-character name becomes
	 * its first 12 characters followed by the ellipsis.
	 */
	private static final int LIMIT_LABEL_MAX_LENGTH = 12;
	private static final String ELLIPSIS = "...";

	private final ResourceMap mResourceMap;

	private final SearchConfigurationUI mConfigurationUI;

	/**
	 * Responsible for updating the label for the advanced search area.
	 */
	public AdvancedSearchOptionsLabelUpdater(
			SearchConfigurationUI pConfigurationUI) {
		mResourceMap = Application.getInstance().getContext()
				.getResourceMap();
		mConfigurationUI = pConfigurationUI;
		mConfigurationUI.getStatesList().addListSelectionListener(this);
		JTree sectionTree = mConfigurationUI.getSectionsTree()
				.getRootComponent();
		sectionTree.addTreeSelectionListener(this);
		mConfigurationUI.getSearchInAllDatesBox().addChangeListener(this);
		mConfigurationUI.getAdvancedSearchPanel().addPropertyChangeListener(
				"folded", new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent pEvent) {
						// The new value is unboxed directly, so the "folded" property must always
						// carry a non-null Boolean.
						boolean folded = (Boolean) pEvent.getNewValue();
						mConfigurationUI.getAdvancedSummary().setVisible(
								folded);
					}
				});
		syncLabels();
	}

	@Override
	public void valueChanged(ListSelectionEvent pEvent) {
		// Skips the intermediate events fired while a selection is still being dragged, so the
		// label is rebuilt once per finished change.
		if (!pEvent.getValueIsAdjusting()) {
			syncLabels();
		}
	}

	@Override
	public void valueChanged(TreeSelectionEvent pEvent) {
		syncLabels();
	}

	@Override
	public void stateChanged(ChangeEvent pEvent) {
		syncLabels();
	}

	public void syncLabels() {
		String sectionText;
		String stateText;
		String dateText;
		// Sections
		JTree sectionTree = mConfigurationUI.getSectionsTree()
				.getRootComponent();
		// Only the last selected tree node is described. With nothing selected, the default
		// section text is used.
		SectionNode sectionNode = (SectionNode) sectionTree
				.getLastSelectedPathComponent();
		if (sectionNode == null) {
			sectionText = mResourceMap.getString(
					"com.drasatia.studio.core.search."
							+ "AdvancedSearchOptionsLabelUpdater.SectionLabel."
							+ "text.default");
		} else {
			StringBuilder builder = new StringBuilder(
					DEFAULT_BUFFER_WORD_SIZE);
			String sectionName = sectionNode.toString();
			if (sectionName.length() > LIMIT_LABEL_MAX_LENGTH) {
				builder.append(sectionName
						.substring(0, LIMIT_LABEL_MAX_LENGTH))
						.append(ELLIPSIS);
			} else {
				builder.append(sectionName);
			}
			sectionText = String.format(mResourceMap.getString(
					"com.drasatia.studio.core.search."
							+ "AdvancedSearchOptionsLabelUpdater."
							+ "SectionLabel.text.full"), builder
					.toString());
		}
		// States
		int stateCount = mConfigurationUI.getStatesList()
				.getSelectedIndices().length;
		// An empty selection counts as the default case. So does selecting every state except the
		// one whose value equals "deleted". For example, with 5 states in the model, selecting the
		// 4 that are not "deleted" shows the default text, while selecting all 5 shows the "all"
		// text.
		if (stateCount == 0
				|| (stateCount == mConfigurationUI.getStatesList().getModel()
						.getSize() - 1 && !Arrays.asList(
						mConfigurationUI.getStatesList().getSelectedValues())
						.contains("deleted"))) {
			stateText = mResourceMap.getString(
					"com.drasatia.studio.core.search."
							+ "AdvancedSearchOptionsLabelUpdater."
							+ "StateLabel.text.default");
		} else if (stateCount == mConfigurationUI.getStatesList().getModel()
				.getSize()) {
			stateText = mResourceMap.getString(
					"com.drasatia.studio.core.search."
							+ "AdvancedSearchOptionsLabelUpdater."
							+ "StateLabel.text.all");
		} else if (stateCount < LIMIT_FOR_NUMERIC_LABEL) {
			// The buffer starts at 20 characters per state. Names are joined with ", " and each
			// one is truncated by the same rule as section names.
			StringBuilder builder = new StringBuilder(stateCount
					* DEFAULT_BUFFER_WORD_SIZE);
			for (Object state : mConfigurationUI.getStatesList()
					.getSelectedValues()) {
				if (builder.length() != 0) {
					builder.append(", ");
				}
				if (state.toString().length() > LIMIT_LABEL_MAX_LENGTH) {
					builder.append(
							state.toString().substring(0,
									LIMIT_LABEL_MAX_LENGTH)).append(
							ELLIPSIS);
				} else {
					builder.append(state);
				}
			}
			stateText = String.format(mResourceMap.getString(
					"com.drasatia.studio.core.search."
							+ "AdvancedSearchOptionsLabelUpdater."
							+ "StateLabel.text.full"), builder);
		} else {
			// Four or more states that are neither the default case nor all states are reported
			// only as a number. For example, 6 of 9 selected gives the numeric template with 6.
			stateText = String.format(mResourceMap.getString(
					"com.drasatia.studio.core.search."
							+ "AdvancedSearchOptionsLabelUpdater."
							+ "StateLabel.text.numeric"), stateCount);
		}
		// Dates
		if (mConfigurationUI.getSearchInAllDatesBox().isSelected()) {
			dateText = mResourceMap
					.getString("com.drasatia.studio.core.search."
							+ "AdvancedSearchOptionsLabelUpdater."
							+ "DateLabel.text");
		} else {
			// With the check box cleared, the date part is empty text, so the summary template
			// still receives three arguments.
			dateText = "";
		}
		// The final text is read through ContentStudio's resource map, not the mResourceMap field.
		// The arguments are passed in the order states, section, dates.
		mConfigurationUI.getAdvancedSummary().setText(
				ContentStudio
						.getInstance()
						.getContext()
						.getResourceMap()
						.getString(
								"com.drasatia.studio.core.search."
										+ "AdvancedSearchOptionsLabelUpdater."
										+ "SummaryLabel.text", stateText,
								sectionText, dateText));
	}

}
