package com.drasatia.studio.core.search;

import com.drasatia.client.search.history.History;
import com.drasatia.studio.core.tasks.SearchTask;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows a text message for the status of the current search (if any). This
 * status is the message of the search task of the current search.
 */
public class SearchStatusUI implements UIInitSequence, ChangeListener {

	/** Holds the current status message. */
	private JLabel mMessage;

	/** Listener for task changes. */
	private PropertyChangeListener mTaskPropertyChangeListener;

	/** Current history. */
	private final History<Search> mHistory;

	private PropertyChangeListener mSearchListener;

	/** Search task whose messages are currently shown, if any. */
	private SearchTask mCurrentSearchTask;
	
	/**
	 * Constructs and initializes a new instance. This constructor should not
	 * return until the Swing UI of this component is ready for display.
	 * 
	 */
	public SearchStatusUI(History<Search> pHistory) {
		super();
		mHistory = pHistory;
	 	// This registers before initialize runs. stateChanged uses mMessage and mSearchListener,
	 	// so the history must not fire until initialize has returned.
	 	mHistory.addChangeListener(this);
		SwingHelper.initialize(this);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see UIInitSequence#initModels()
	 */
	public void initModels() {
		// NOP
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see UIInitSequence#initCommands()
	 */
	public void initCommands() {
		// NOP
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see UIInitSequence#initComponents()
	 */
	public void initComponents() {
		mMessage = new JLabel();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see UIInitSequence#initListeners()
	 */
	public void initListeners() {
		// Only the "message" property is mirrored, into both label text and tooltip. Other task
		// properties are ignored.
		mTaskPropertyChangeListener = new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent pEvent) {
				if ("message".equals(pEvent.getPropertyName())) {
					mMessage.setText((String) pEvent.getNewValue());
					mMessage.setToolTipText((String) pEvent.getNewValue());
				}
			}
		};

		mSearchListener = new PropertyChangeListener() {

			/**
			 * @see PropertyChangeListener#propertyChange(PropertyChangeEvent)
			 */
			public void propertyChange(PropertyChangeEvent pEvent) {
				// Events are handled only when their source is the current search. A search that
				// is no longer current keeps this listener, but its task changes no longer reach
				// the label.
				if ("searchTask".equals(pEvent.getPropertyName())
						&& pEvent.getSource() == mHistory.current()) {
					SearchTask newSearchTask = (SearchTask) pEvent.getNewValue();
					SearchTask oldSearchTask = (SearchTask) pEvent.getOldValue();
					// The task listener moves from the old task to the new one, so the label
					// follows one task at a time.
					mCurrentSearchTask = newSearchTask;
					if (oldSearchTask != null) {
						oldSearchTask.getTask().removePropertyChangeListener(
								mTaskPropertyChangeListener);
					}
					if (newSearchTask != null) {
						String message = newSearchTask.getMessage();
						mMessage.setText(message);
						// The first message of a new task goes through limitToolTipText with 200.
						// Later messages from the task listener set the tooltip unchanged.
						mMessage.setToolTipText(
								SwingHelper.limitToolTipText(message, 200));
						newSearchTask.getTask().addPropertyChangeListener(
								mTaskPropertyChangeListener);
					}
				}
			}
		};
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see UIInitSequence#initLayout()
	 */
	public void initLayout() {
	// NOP
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see UIInitSequence#initState()
	 */
	public void initState() {
	// NOP
	}

	/**
	 * @see UIInitSequence#getRootComponent()
	 */
	public JComponent getRootComponent() {
		return mMessage;
	}

	/**
	 * @see ChangeListener#stateChanged(ChangeEvent)
	 */
	public void stateChanged(ChangeEvent pEvent) {
		// a change in history means a change in current search
		if (mCurrentSearchTask != null) {
			// Detaching here stops the task of the previous search from overwriting the label
			// after the history moved.
			mCurrentSearchTask.getTask().removePropertyChangeListener(
					mTaskPropertyChangeListener);
			mCurrentSearchTask = null;
		}
		// The label stays blank until the new current search reports a search task.
		mMessage.setText(null);
		mMessage.setToolTipText(null);
		// This assumes the history has a current search whenever it fires a change.
		mHistory.current().addPropertyChangeListener(mSearchListener);
	}
}
