/*
 * A modal dialog, owned by the application's main frame, that collects a tag name and a parent
 * location and reports the outcome through a Callback. Typing in the parent field clears the
 * chosen parent and passes the text to Callback.searchFor, and the caller pushes matches back
 * through results(). Picking a match stores the URI of its "down" link as the parent. A property
 * change on that parent enables Create only while a parent is set. Create and Cancel hide the
 * dialog before notifying the callback, and closing the window also reports a cancel.
 */
package com.drasatia.studio.core.tagging;

import com.drasatia.abdera.AbderaUtils;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.core.editors.collection.SuggestionUI;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.TextFieldAndListCombiner;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import neo.util.NameThreadFactory;

import org.apache.abdera.i18n.iri.IRI;
import org.apache.abdera.model.Entry;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

/**
 * A GUI for creating a new Tag. The user must enter the name of the tag and the
 * desired location. A callback will be fired when the user hits create.
 */
public class CreateNewTagDialog extends JDialog implements UIInitSequence {
	protected final Logger mLogger = Logger.getLogger(getClass().getName());
	/**
	 * Key shared by setParentURI's firePropertyChange and the listener registered in
	 * initListeners; both must use the same string or Create is never re-enabled.
	 */
	private static final String PARENT_URI_PROPERTY = "parentURI";
	private final Callback mCallback;
	/**
	 * Four-thread pool handed to the SuggestionUI for its searches; dispose shuts it down.
	 */
	private final ScheduledExecutorService mExecutor;
	private JPanel mRootPanel;
	private JLabel mNameLabel;
	private JTextField mNameTextField;
	private JLabel mParentLabel;
	private SuggestionUI<Entry> mTagSearchUI;
	private Action mCreateAction;
	private Action mCancelAction;
	private JButton mCreateButton;
	private JButton mCancelButton;
	/**
	 * Null until an entry is picked, and reset to null on every new search; Create is enabled only
	 * while this is non-null.
	 */
	private URI mParentURI;

	public CreateNewTagDialog(Callback pCallback) {
		// The true argument makes the dialog modal; the null title is replaced just below.
		super(SingleFrameApplication.getInstance(SingleFrameApplication.class)
				.getMainFrame(), null, true);
		setName("com.drasatia.studio.core.tagging.CreateNewTagDialog");
		// The title key is built from the component name, so setName must run first, e.g.
		// "com.drasatia.studio.core.tagging.CreateNewTagDialog.title".
		setTitle(Application.getInstance().getContext().getResourceMap().getString(
				getName() + ".title"));

		mCallback = pCallback;
		mExecutor = Executors.newScheduledThreadPool(4, new NameThreadFactory(
				getClass(), "TagSearchUI"));

		// mCallback and mExecutor are assigned before this call because initComponents passes
		// mExecutor to the SuggestionUI and its callbacks read mCallback.
		SwingHelper.initialize(this);
	}

	/**
	 * Set the location for the tag.
	 * 
	 * @param pParentURI
	 */
	public void setParentURI(URI pParentURI) {
		URI oldParentURI = mParentURI;
		mParentURI = pParentURI;
		// An event is skipped only when old and new are equal non-null values, so setting the same
		// URI twice notifies once, while null to null still notifies.
		firePropertyChange(PARENT_URI_PROPERTY, oldParentURI, pParentURI);
	}

	@Override
	public void initModels() {
	}

	@Override
	public void initCommands() {
		mCreateAction = new CreateAction();
		mCancelAction = new CancelAction();
	}

	@Override
	public void initComponents() {
		ComponentFactory componentFactory = ComponentFactory.getInstance();
		ResourceMap resourceMap = Application.getInstance().getContext().getResourceMap();

		mRootPanel = new JPanel();

		mNameLabel = new JLabel(resourceMap.getString(getName() + ".nameLabel.text"));
		mNameTextField = componentFactory.createTextField("");

		mParentLabel = new JLabel(resourceMap.getString(getName() + ".parentLabel.text"));
		mTagSearchUI = new SuggestionUI<Entry>(new SuggestionUI.Callback<Entry>() {
			@Override
			public void searchFor(String pText) {
				// Clearing the parent first disables Create until the user picks a fresh match, so
				// a name typed after a selection cannot be paired with the previous parent.
				setParentURI(null);
				mCallback.searchFor(pText);
			}

			@Override
			public void elementSelected(Entry pEntry) {
				// A null entry passes a null IRI on to AbderaUtils.toURI, and the resulting parent
				// then drives Create's enabled state.
				IRI downIRI = pEntry == null ? null : pEntry.getLinkResolvedHref("down");
				URI downURI = AbderaUtils.toURI(downIRI);
				setParentURI(downURI);
			}
		}, mExecutor, new TextFieldAndListCombiner.ToString<Entry>() {
			@Override
			public String valueOf(Entry pEntry) {
				return AbderaUtils.getPlainTextTitle(pEntry);
			}
		}, true, null);

		mCreateButton = componentFactory.createButton(mCreateAction);
		mCancelButton = componentFactory.createButton(mCancelAction);
	}

	@Override
	public void initListeners() {
		addPropertyChangeListener(PARENT_URI_PROPERTY, new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent pEvent) {
				// Reads the field rather than the event value; both agree because setParentURI
				// assigns mParentURI before firing.
				mCreateAction.setEnabled(mParentURI != null);
			}
		});

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				// Closing from the window frame is reported as a cancel, the same as the Cancel
				// button.
				mCallback.canceled();
			}
		});
	}

	@Override
	public void initLayout() {
		// Columns are margin, right-aligned label, gap, growing field, Cancel, gap, Create,
		// margin. The fields span columns 4 to 7, so they line up with the button row.
		mRootPanel.setLayout(new FormLayout("10dlu, r:p, 2dlu, p:g, p, 5dlu, p, 10dlu",
				"10dlu, p, 2dlu, p, 10dlu, p, 10dlu"));
		CellConstraints cellConstraints = new CellConstraints();

		mRootPanel.add(mNameLabel, cellConstraints.xy(2, 2));
		mRootPanel.add(mNameTextField, cellConstraints.xyw(4, 2, 4));
		mRootPanel.add(mParentLabel, cellConstraints.xy(2, 4));
		mRootPanel.add(mTagSearchUI.getRootComponent(), cellConstraints.xyw(4, 4, 4));
		mRootPanel.add(mCancelButton, cellConstraints.xy(5, 6));
		mRootPanel.add(mCreateButton, cellConstraints.xy(7, 6));

		getContentPane().add(mRootPanel);
		// Enter triggers Create, which does nothing useful while no parent is chosen because the
		// action is disabled.
		getRootPane().setDefaultButton(mCreateButton);
	}

	@Override
	public void initState() {
		// Starts disabled because no parent has been picked yet.
		mCreateAction.setEnabled(false);
		setResizable(false);
		pack();
	}

	@Override
	public JComponent getRootComponent() {
		return mRootPanel;
	}

	@Override
	public void dispose() {
		super.dispose();
		// shutdownNow interrupts any search still running, so no result arrives after disposal.
		mExecutor.shutdownNow();
		mTagSearchUI.dispose();
	}

	/**
	 * Set the name of the tag.
	 * 
	 * @param pTagName
	 */
	public void setTagName(String pTagName) {
		mNameTextField.setText(pTagName);
		mTagSearchUI.clear();
	}

	/**
	 * Show the given search results in the parent tag search field.
	 * 
	 * @param results
	 * @param pSuggestion
	 */
	public void results(List<? extends Entry> results, String pSuggestion) {
		// Forwards the matches and the suggestion text unchanged to the parent search field.
		mTagSearchUI.results(results, pSuggestion);
	}

	private class CreateAction extends StudioAction {
		public CreateAction() {
			super("com.drasatia.studio.core.tagging.CreateNewTagDialog.CreateAction");
		}

		@Override
		public void actionPerformed(ActionEvent pEvent) {
			// Hiding first releases the modal wait of whoever showed the dialog. The name is
			// passed as typed and may be empty.
			setVisible(false);
			mCallback.createTag(mParentURI, mNameTextField.getText());
		}
	}

	private class CancelAction extends StudioAction {
		public CancelAction() {
			super("com.drasatia.studio.core.tagging.CreateNewTagDialog.CancelAction");
		}

		@Override
		public void actionPerformed(ActionEvent pEvent) {
			setVisible(false);
			mCallback.canceled();
		}
	}

	public static interface Callback {
		/**
		 * Search for entries containing a given keyword.
		 * 
		 * @param pText
		 */
		void searchFor(String pText);

		/**
		 * Triggered when the user wants to create the tag.
		 * 
		 * @param pParentURI
		 * @param pName
		 */
		void createTag(URI pParentURI, String pName);

		/**
		 * Triggered when the user disposes his modal dialog without creating a
		 * tag.
		 */
		void canceled();
	}
}
