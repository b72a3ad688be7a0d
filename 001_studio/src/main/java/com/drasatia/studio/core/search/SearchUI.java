package com.drasatia.studio.core.search;

import com.drasatia.client.search.FullTextTerm;
import com.drasatia.client.search.OrderByTerm;
import com.drasatia.client.search.SectionTerm;
import com.drasatia.client.search.history.DefaultHistory;
import com.drasatia.client.search.history.History;
import com.drasatia.model.search.Query;
import com.drasatia.model.search.Term;
import com.drasatia.swing.HighlightingCellRenderer;
import com.drasatia.swing.InitializingPanel;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.thoughtworks.xstream.XStream;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.jdesktop.application.Application;
import org.jdesktop.application.TaskService;
import org.jdesktop.application.session.PropertySupport;

/**
 * Searches content.
 */
public class SearchUI extends InitializingPanel {

    private final String mSearchId;
    
    private History<Search> mHistory;

    private final SearchConfigurationUI mConfigurationUI;

    private SearchStatusBarUI mSearchStatusBarUI;

    private final ResultUI mResultUI;

	// Actions //
	private Action mBackAction;
	private Action mNextAction;
	private Action mStopAction;
	private Action mRefreshAction;
	private Action mSearchAction;
	private Action mResetAction;
	private JButton mSearchButton;
	private boolean mRestoredQuery;
    private TaskService mTaskService;

	static {
		// Runs once at class load, so the Application instance must exist before SearchUI is first
		// loaded. State is the current query as an XML string, or null when there is none.
		Application.getInstance().getContext().getSessionStorage().putProperty(
			SearchUI.class, new PropertySupport() {
				
				public Object getSessionState(Component pComponent) {
					if (pComponent instanceof SearchUI) {
						SearchUI searchComponent = (SearchUI) pComponent;
						SearchConfigurationUI configurationUI 
							= searchComponent.getConfigurationUI();
						final Query query = configurationUI.getQuery();
						
						if (query == null) {
							return null;
						}
						// Writing uses a plain XStream, while reading goes through
						// createQueryReader.
						XStream stream = new XStream();
						return stream.toXML(query);
					}
					// No state
					return null;
				}
				
				public void setSessionState(Component pComponent, 
						Object pStateObject) {
					if (pComponent instanceof SearchUI) {
						SearchUI searchComponent = (SearchUI) pComponent;
						Query query = null;
						
						// Recreate the query from its stored XML form.
						if (pStateObject instanceof String) {
							// Only types admitted by createQueryReader can be read back. XML
							// naming any other type is rejected by XStream.
							XStream stream = createQueryReader();
							query = (Query) stream.fromXML((String) pStateObject);
						}
						
						// Check for any section selections in the query:
						if (query != null) {
							// Section selection is restored asynchronously, so the tree selection
							// may appear after the search below has started.
							for (Term term : query.getTerms()) {
								if (term instanceof SectionTerm) {
									searchComponent.restoreSectionSelection(
											(SectionTerm) term);
								}
							}
						}
						
						// Update configuration with query.
						searchComponent.getConfigurationUI().setQuery(query);
						// A restored query runs at once. mRestoredQuery turns true only after the
						// search was started.
						searchComponent.doSearch();
						searchComponent.mRestoredQuery = true;
					}
				}
			});
	}

	/**
	 * Creates an XStream instance that only reads the types a stored query
	 * consists of.
	 */
	private static XStream createQueryReader() {
		XStream stream = new XStream();
		// Default security denies every type. The two allow calls then admit classes under
		// com.drasatia at any package depth, plus URI.
		XStream.setupDefaultSecurity(stream);
		stream.allowTypesByWildcard(new String[] {"com.drasatia.**"});
		stream.allowTypes(new Class[] {URI.class});
		return stream;
	}


    /**
     * Constructs and initializes a new instance.
     * 
     * @param pSearchId identifier of the search.
     * 
     * @throws IllegalArgumentException
     *             in case the given <code>pSearchId</code> is
     *             <code>null</code>.
     */
    public SearchUI(String pSearchId, TaskService pTaskService) {
        // Both arguments are checked, not only the search id named in the doc comment.
        Validate.notNull(pSearchId, "Search identifier may not be null");
		Validate.notNull(pTaskService, "Task service may not be null");
		mTaskService = pTaskService;
        mSearchId = pSearchId;
        mResultUI = new ResultUI(this, pTaskService);
        mConfigurationUI = new SearchConfigurationUI();
		// Names derive from the id: for example, id "main" gives "search.main" for this panel and
		// "search.main.advancedOptions" for the advanced panel.
		mConfigurationUI.getAdvancedSearchPanel().setName("search." + pSearchId 
				+ ".advancedOptions");
		setName("search." + pSearchId);
        // This must follow the assignments above, since the init steps use mResultUI,
        // mConfigurationUI, mSearchId and mTaskService.
        initialize();
    }

    /**
     * @see InitializingPanel#initModels()
     */
    public void initModels() {
		mHistory = new DefaultHistory<Search>();
    }

    /**
     * @see InitializingPanel#initCommands()
     */
    public void initCommands() {
		mBackAction = new BackAction();
		mNextAction = new NextAction();
		mStopAction = new StopAction();
		mRefreshAction = new RefreshAction();
		mSearchAction = new SearchAction();
		mResetAction = new ResetAction();	

		// Binds the refresh action under the "reload" key of this panel's action map.
		getActionMap().put("reload", mRefreshAction);
    }

	/**
     * @see InitializingPanel#initComponents()
     */
    public void initComponents() {
		mSearchButton = createButton(mSearchAction);
        // The status bar needs the history and result UI. SearchAction reads the sort field and
        // direction from it, so it must exist before any search runs.
        mSearchStatusBarUI = new SearchStatusBarUI(mSearchId, mHistory, 
		        mResultUI);
    }

    public void initListeners() {
        
        // Set the source of the listening that the configuration UI should
        // start a search.
        mConfigurationUI.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent pEvent) {
                // Requests from the configuration UI go through the button, so they run the same
                // SearchAction as a click.
                mSearchButton.doClick();
            }
        });
        
		// Drives the loading indicator of the result list from the searchStart and searchEnd
		// events of a search.
		mSearchActionListener = new PropertyChangeListener() {

			/**
			 * @see PropertyChangeListener#propertyChange(PropertyChangeEvent)
			 */
			public void propertyChange(PropertyChangeEvent pEvent) {
				if ("searchEnd".equals(pEvent.getPropertyName())) {
					mResultUI.getResultList().setLoading(false);
				} else if ("searchStart".equals(pEvent.getPropertyName())) {
					mResultUI.getResultList().setLoading(true);
				}
			}
		};

		// On each history change, this attaches the loading listener to the new current search and
		// sets the highlight pattern from its first full-text term.
		mHistory.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent pEvent) {
				Search current = mHistory.current();
				if (current != null) {
					current.addPropertyChangeListener(mSearchActionListener);

					// Trigger highlighting in actual search results.
					for (Term term : current.getQuery().getTerms()) {
						if (term instanceof FullTextTerm) {
							String searchText = ((FullTextTerm) term).getText();
							// Asterisks are dropped, and the rest is matched literally and
							// case-insensitively. For example, "foo*bar" highlights "foobar",
							// while "*" alone leaves no text and clears highlighting.
							searchText = searchText.replaceAll("\\*", "");
							Pattern pattern = searchText.isEmpty() ? null : 
								Pattern.compile("(?i)" + Pattern.quote(searchText));
							mResultUI.getRootComponent().putClientProperty(
									HighlightingCellRenderer.HIGHLIGHT_PATTERN_PROPERTY,
									pattern);
							// Only the first full-text term is used for highlighting.
							return;
						}
					}
				}
				
				// No full text term:
				mResultUI.getRootComponent().putClientProperty(
						HighlightingCellRenderer.HIGHLIGHT_PATTERN_PROPERTY,
						null);
			}
		});
	}


    /**
     * {@inheritDoc}
     * 
     * @see InitializingPanel#initLayout()
     */
    public void initLayout() {
        CellConstraints cc = new CellConstraints();

		// Tool bar
		JPanel toolBarPanel = new JPanel(
				new FormLayout("p, f:0:g, p", "p"));
		toolBarPanel.setBorder(Borders.createEmptyBorder(
				"0, 2dlu, 0, 2dlu"));
		JToolBar leftToolBar = new JToolBar(SwingConstants.HORIZONTAL);
		leftToolBar.setFloatable(false);
		leftToolBar.add(createButton(mBackAction));
		leftToolBar.add(createButton(mNextAction));
		leftToolBar.add(createButton(mResetAction));
		leftToolBar.addSeparator();
		leftToolBar.add(mSearchButton);
		leftToolBar.add(createButton(mStopAction));
		toolBarPanel.add(leftToolBar, cc.xy(1, 1, "left, center"));

        // Result
        mResultUI.getRootComponent().setBorder(
				BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));

		// Main panel
		setLayout(new FormLayout("f:d:g", "p,3dlu,p,0dlu,p,3dlu,f:d:g"));
		add(toolBarPanel, cc.xy(1, 1));
		add(mConfigurationUI.getRootComponent(), 
				cc.xy(1, 3));
		add(mSearchStatusBarUI.getRootComponent(), 
				cc.xy(1, 5));
		add(mResultUI.getRootComponent(), cc.xy(1, 7));        
    }

	/**
	 * Creates a button according to the MacOS style.
	 */
	private JButton createButton(Action pAction) {
		JButton button = new JButton(pAction);
		// A non-focusable button does not take keyboard focus when clicked.
		button.setFocusable(false);
		// This client property is read by the Mac look and feel. Other look and feels ignore it.
		button.putClientProperty("JButton.buttonType", "roundRect");
		return button;
	}
	
	/**
     * @see InitializingPanel#initState()
     */
    public void initState() {
    }

    /**
     * Returns the history of searches.
     */
    public History<Search> getHistory() {
        return mHistory;
    }

    public SearchConfigurationUI getConfigurationUI() {
        return mConfigurationUI;
    }

    public String getSearchId() {
        return mSearchId;
    }

    /**
     * Starts the current search.
     */
	public void doSearch() {
		// The search will take care of any sort term stored in the UI:
		mSearchAction.actionPerformed(null);
	}

	/**
	 * Gets the result UI of this search.
	 */
	ResultUI getResultUI() {
		return mResultUI;
	}
	
	/**
	 * Runs a task to fetch the (relative) URI:S of any potential ancestor 
	 * sections to the given <code>pTerm</code> relative section URI.<br>
	 * This task is asynchronous and will trigger an update of 
	 * the section tree.
	 */
	private void restoreSectionSelection(SectionTerm pTerm) {
		if (pTerm == null || pTerm.getRelativeSectionURI() == null) {
			return;
		} 
		
		new SectionSelectionTask(this, pTerm).execute();
	}
	
	/**
	 * Compares two <code>Query</code> objects.
	 * 
	 * @return <code>true</code> if the given <code>pQuery1</code> and 
	 * <code>pQuery2</code> objects are equal, that is the contents of 
	 * the query terms are the same while the query objects themselves 
	 * may not be.
	 */
	private boolean isSameQuery(Query pQuery1, Query pQuery2) {
		// Terms are compared pairwise in order, by class and by reflective field equality. The
		// same terms in a different order count as a different query.
		List<Term> terms1 = pQuery1.getTerms();
		List<Term> terms2 = pQuery2.getTerms();
		if (terms1.size() != terms2.size()) {
			return false;
		}
		
		for (int i = 0; i < terms1.size(); ++i) {
			Term term1 = terms1.get(i);
			Term term2 = terms2.get(i);
			if (!term1.getClass().equals(term2.getClass()) ||
					!EqualsBuilder.reflectionEquals(term1, term2)) {
				return false;
			}
		}
		
		return true;
	}

	public boolean isRestoredQuery() {
		return mRestoredQuery;
	}

	/**
	 * Action to perform a search.
	 */
    private class SearchAction extends ActionBase {

        public SearchAction() {
            super(SearchUI.this, "search");
        }

        /**
         * @see ActionListener#actionPerformed(ActionEvent)
         */
        public void actionPerformed(ActionEvent pEvent) {
            
			// Assemble a query based on the configuration UI
            Query query = mConfigurationUI.getQuery();
			// The sort term is appended before the comparison, so changing only the sort field or
			// direction counts as a new query and adds a history entry.
			query.add(new OrderByTerm(
					mSearchStatusBarUI.getSortByFieldName(), 
					mSearchStatusBarUI.isAscending()));
			

            // An identical query refreshes the current entry, so repeated searches do not grow the
            // history.
            if (mHistory.current() != null) {
                if (isSameQuery(
						mHistory.current().getQuery(), query)) {
                    mHistory.current().refresh();
                    return;
                }
                
                // The previous search is stopped before the new one replaces it as current.
                mHistory.current().stop();
            }

            Search search = new OpenSearchAwareContentSearch(getConfigurationUI()
                    .getSelectedContentType(), query, mHistory, 
					mResultUI.getResultListModel(), mTaskService);
            // Adding to the history before refresh lets history listeners attach to the new search
            // before it fires searchStart.
            mHistory.add(search);
            search.refresh();
        }

		/**
		 * @see Object#toString()
		 */
		public String toString() {
			Search current = mHistory.current();
			return super.toString() + "{" + 
					(current != null ? current.getQuery() : "(empty)") + 
					"}";
		}
    }

    /**
     * Action to navigate to the previous search in the history.
     */
    private class BackAction extends HistoryAwareAction {

        public BackAction() {
            super("back");
        }

        /**
         * @see ActionListener#actionPerformed(ActionEvent)
         */
        public void actionPerformed(ActionEvent pEvent) {
            // Enabled only while the history has a previous entry. The current search is stopped
            // before moving back.
            mHistory.current().stop();
            mHistory.previous().refresh();
			
			// Ensure config. UI reflects current search.
			mConfigurationUI.setQuery(mHistory.current().getQuery());
        }

        /**
         * @see ChangeListener#stateChanged(ChangeEvent)
         */
        public void stateChanged(ChangeEvent pEvent) {
            // Enablement follows the history position after every change.
            setEnabled(mHistory.hasPrevious());
        }
    }

    /**
     * Action to navigate to the next search in the history.
     */
    private class NextAction extends HistoryAwareAction {

        public NextAction() {
            super("next");
        }

        /**
         * @see ActionListener#actionPerformed(ActionEvent)
         */
        public void actionPerformed(ActionEvent pEvent) {
            mHistory.current().stop();
            mHistory.next().refresh();
			
			// Ensure config. UI reflects current search.
			mConfigurationUI.setQuery(mHistory.current().getQuery());
        }

        /**
         * @see ChangeListener#stateChanged(ChangeEvent)
         */
        public void stateChanged(ChangeEvent pEvent) {
            setEnabled(mHistory.hasNext());
        }
    }

    /**
     * Action to stop the current search in the history.
     */
    private class StopAction extends HistoryAwareAction implements
            PropertyChangeListener {

        private Search mCurrent;

        public StopAction() {
            super("stop");
            // Stays disabled until a current search with a search task exists.
            setEnabled(false);
        }

        /**
         * @see ActionListener#actionPerformed(ActionEvent)
         */
        public void actionPerformed(ActionEvent pEvent) {
            mCurrent.stop();
        }

        /**
         * @see ChangeListener#stateChanged(ChangeEvent)
         */
        public void stateChanged(ChangeEvent pEvent) {
            // The property listener moves from the previous current search to the new one. This
            // assumes the history has a current search after each change.
            if (mCurrent != null) {
                mCurrent.removePropertyChangeListener(this);
            }

            mCurrent = mHistory.current();
            setEnabled(mCurrent.getSearchTask() != null);
            mCurrent.addPropertyChangeListener(this);
        }

        /**
         * @see PropertyChangeListener#propertyChange(PropertyChangeEvent)
         */
        public void propertyChange(PropertyChangeEvent pEvent) {
            // Enabled exactly while the current search has a search task.
            setEnabled(mCurrent.getSearchTask() != null);
        }
    }

    /**
     * Action to refresh the current search in the history.
     */
    private class RefreshAction extends HistoryAwareAction {

        public RefreshAction() {
            super("refresh");
        }

        /**
         * @see ActionListener#actionPerformed(ActionEvent)
         */
        public void actionPerformed(ActionEvent pEvent) {
            mHistory.current().refresh();
        }

        /**
         * @see ChangeListener#stateChanged(ChangeEvent)
         */
        public void stateChanged(ChangeEvent pEvent) {
            setEnabled(mHistory.current() != null);
        }
    }

    /**
     * Action to reset the current search configuration.
     */
    private class ResetAction extends ActionBase {

        public ResetAction() {
            super(SearchUI.this, "reset");
        }

        /**
         * @see ActionListener#actionPerformed(ActionEvent)
         */
        public void actionPerformed(ActionEvent pEvent) {
            // Reset also runs a search with the cleared configuration plus the current sort term.
            mConfigurationUI.setQuery(null);
			doSearch();
        }
    }

    /**
     * Abstract superclass for Actions that are selected or unselected based on
     * the current position in the search history.
     */
    private abstract class HistoryAwareAction extends ActionBase implements
            ChangeListener {

        public HistoryAwareAction(String pName) {
            super(SearchUI.this, pName);
            // Registration happens in the constructor, so mHistory must already exist. That is why
            // initModels creates it before initCommands builds the actions.
            mHistory.addChangeListener(this);
            setEnabled(false);
        }
    }

	/**
	 * Listener for search changes.
	 */
	private PropertyChangeListener mSearchActionListener;
	

	public SearchStatusBarUI getSearchStatusBarUI() {
		return mSearchStatusBarUI;
	}
}
