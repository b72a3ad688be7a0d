package com.drasatia.studio.core.search;

import com.drasatia.client.search.history.History;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Contains status information for searches like the progress and a simple sort
 * selection.
 */
public class SearchStatusBarUI implements UIInitSequence {

	private SearchStatusUI mSearchStatusUI;

	private ResultUI mResultUI;

	private final History<Search> mHistory;

	private JPanel mRootPanel;

	private SortSelectionUI mSortSelectionUI;

	private final ViewSelectorPanel mViewSelectorPanel;

	private final String mSearchId;

	/**
	 * Constructs and initializes a new instance. This constructor should not
	 * return until the Swing UI of this component is ready for display.
	 * 
	 * @param pSearchId
	 * @param pHistory history with the different searches.
	 * @param pResultUI
	 */
	public SearchStatusBarUI(String pSearchId, History<Search> pHistory,
			ResultUI pResultUI) {
		super();
		mSearchId = pSearchId;
		mHistory = pHistory;
		mResultUI = pResultUI;
		// The view selector comes from the result list of pResultUI, so that list must exist
		// before this constructor runs. initLayout places it in column 7.
		mViewSelectorPanel = pResultUI.getResultList().getViewSelectorPanel();
		// This call stays after the field assignments because initComponents and initLayout read
		// mSearchId, mHistory, mResultUI and mViewSelectorPanel.
		SwingHelper.initialize(this);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see UIInitSequence#initModels()
	 */
	public void initModels() {
		// no models
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see UIInitSequence#initCommands()
	 */
	public void initCommands() {
		// no commands available

	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see UIInitSequence#initComponents()
	 */
	public void initComponents() {
		mRootPanel = new JPanel();
		mSearchStatusUI = new SearchStatusUI(mHistory);
		mSortSelectionUI = new SortSelectionUI(mSearchId, mResultUI);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see UIInitSequence#initListeners()
	 */
	public void initListeners() {
		// no listeners
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see UIInitSequence#initLayout()
	 */
	public void initLayout() {
		mRootPanel.setBorder(Borders.DLU2_BORDER);
		// Columns are: 1 status, at least 40dlu and growing; 2 and 4 zero-width fillers sharing
		// extra space; 3 preferred width; 5 sort selection; 6 a 5dlu gap; 7 view selector.
		mRootPanel.setLayout(new FormLayout("40dlu:g, f:0:g, p, f:0:g, p, " +
				"5dlu, p", "p"));
		CellConstraints cc = new CellConstraints();

		mRootPanel.add(mSearchStatusUI.getRootComponent(),
				cc.xy(1, 1));
		mRootPanel.add(mSortSelectionUI.getRootComponent(),
				cc.xy(5, 1, "right, center"));
		mRootPanel.add(mViewSelectorPanel,
				cc.xy(7, 1));
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see UIInitSequence#initState()
	 */
	public void initState() {
		// no state
	}

	/**
	 * @see UIInitSequence#getRootComponent()
	 */
	public JComponent getRootComponent() {
		return mRootPanel;
	}

	/**
	 * Returns the current field to sort by.
	 */
	public String getSortByFieldName() {
		// This is valid only after initialization, since mSortSelectionUI is created in
		// initComponents.
		return mSortSelectionUI.getSortByFieldName();
	}

	/**
	 * Returns if the current search should be sorted ascending or descending.
	 * Ascending is true, descending is false.
	 */
	public boolean isAscending() {
		return mSortSelectionUI.isAscending();
	}

	public SortSelectionUI getSortSelectionUI() {
		return mSortSelectionUI;
	}
}
