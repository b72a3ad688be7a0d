package com.drasatia.studio.core.tagging;

import com.drasatia.studio.core.StudioAction;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.DocumentAdapter;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.EventListenerList;

/**
 * A panel with a search field for submitting a query text. It also makes an
 * action for adding the result to a target container available in its action
 * map.
 */
public class SearchPanel extends JPanel implements UIInitSequence {
	private final StudioAction mAddAction;
	private final EventListenerList mListeners;
	private JLabel mSearchLabel;
	private JTextField mSearchField;
	private StudioAction mSearchAction;
	private Runnable mCurrentCommand;

	/**
	 * Create the search panel.
	 * 
	 * @param pAddAction
	 *            the action that should be made available in this panel's
	 *            action map.
	 */
	public SearchPanel(StudioAction pAddAction) {
		mAddAction = pAddAction;
		// The add action starts disabled. Every edit of the search field disables it again.
		mAddAction.setEnabled(false);
		mListeners = new EventListenerList();
		SwingHelper.initialize(this);
	}

	@Override
	public void initModels() {
	}

	@Override
	public void initCommands() {
		// Fires "search" to the listeners, then disables itself so repeating Enter on the same
		// text does nothing until the text is edited.
		mSearchAction = new StudioAction(getID("search")) {
			@Override
			public void actionPerformed(ActionEvent pEvent) {
				fireAction("search");
				setEnabled(false);
			}
		};

		// These keys expose both actions to whatever uses this panel's action map.
		getActionMap().put("searchAction", mSearchAction);
		getActionMap().put("addAction", mAddAction);
	}

	@Override
	public void initComponents() {
		ComponentFactory componentFactory = ComponentFactory.getInstance();

		mSearchField = componentFactory.createSearchTextField(null, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent pEvent) {
				// attached to the clear button
				mSearchField.setText("");
			}
		});
		mSearchField.setName(getID("searchField"));
		mSearchLabel = componentFactory.createLabelFor(mSearchField, (String) mSearchAction
				.getValue(Action.NAME));

		setOpaque(false);
	}

	private String getID(String pName) {
		// Example: getID("search") gives "com.drasatia.studio.core.tagging.SearchPanel.search".
		return SearchPanel.class.getName() + "." + pName;
	}

	@Override
	public void initListeners() {
		mSearchField.getDocument().addDocumentListener(new DocumentAdapter() {
			@Override
			protected void editHappened(DocumentEvent pEvent) {
				// Any edit makes the shown result stale. Adding is blocked and searching is
				// allowed again.
				mAddAction.setEnabled(false);
				mSearchAction.setEnabled(true);
			}
		});

		// Enter in the field runs the search action.
		mSearchField.addActionListener(mSearchAction);
	}

	@Override
	public void initLayout() {
		setLayout(new BorderLayout(5, 0));
		add(mSearchLabel, BorderLayout.WEST);
		add(mSearchField, BorderLayout.CENTER);
	}

	@Override
	public void initState() {
	}

	@Override
	public JComponent getRootComponent() {
		return this;
	}

	/**
	 * Set the query text to be shown in the search field.
	 * 
	 * @param pQueryString
	 */
	public void setQueryString(String pQueryString) {
		mSearchField.setText(pQueryString);
	}

	/**
	 * @return the current query text (NOT necessarily the text the user has set
	 *         last through the setQueryString method).
	 */
	public String getQueryString() {
		return mSearchField.getText();
	}

	private void fireAction(String pCommand) {
		// Every listener receives the same event, with this panel as source.
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, pCommand);
		for (ActionListener listener : mListeners.getListeners(ActionListener.class)) {
			listener.actionPerformed(event);
		}
	}

	/**
	 * Add an ActionListener to this search panel.
	 * 
	 * @param pActionListener
	 *            will be notified when the user hits Enter in the search field.
	 */
	public void addActionListener(ActionListener pActionListener) {
		mListeners.add(ActionListener.class, pActionListener);
	}

	public void removeActionListener(ActionListener pActionListener) {
		mListeners.remove(ActionListener.class, pActionListener);
	}

	public ActionListener[] getActionListeners() {
		// A copy is returned, so callers may remove listeners while looping over it.
		return (ActionListener[])mListeners.getListeners(ActionListener.class).clone();
	}

	/**
	 * Registers the given command as the current command and runs it. Callers
	 * can use isCurrent to ignore responses from older commands.
	 * 
	 * @param pCommand
	 */
	public void executeCommand(Runnable pCommand) {
		// The command is registered before it runs, so isCurrent already returns true for it while
		// it runs.
		mCurrentCommand = pCommand;
		pCommand.run();
	}

	/**
	 * @param pCommand
	 * @return true if the given command is the last command to be executed by
	 *         executeCommand.
	 */
	public boolean isCurrent(Runnable pCommand) {
		// Compares identity. An equal but different Runnable does not count as current.
		return mCurrentCommand == pCommand;
	}
}
