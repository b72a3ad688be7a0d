package com.drasatia.studio.core.editors.xhtml;

import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.binding.XHTMLPropertyBinding;
import com.drasatia.studio.core.editors.FontUtil;
import com.drasatia.studio.core.schedule.DefaultTaskScheduler;
import com.drasatia.studio.core.schedule.TaskScheduler;
import com.drasatia.studio.core.tasks.NoTask;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.DocumentAdapter;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.application.StandardDialogs;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.util.xml.XMLValidatorUtil;
import com.realobjects.xml.core.model.dom.PSVIDocumentImplExt;
import com.realobjects.xml.core.model.dom.undo.UndoableEditManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoManager;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.jdesktop.application.Application;
import org.jdesktop.application.Task;
import org.jdesktop.application.TaskService;

/**
 * This is the property user interface for XHTML property editors.
 */
public class XHTMLSourceEditorUI extends JPanel implements PropertyEditorUI {

	/**
	 * XHTML Source view.
	 */
	private JTextArea mSourceTextArea;

	/**
	 * XHTML validation error message.
	 */
	private JTextArea mErrorTextArea;
	private JTextArea mErrorDialogTextArea;
	private JScrollPane mScrollPane;

	/**
	 * Save button.
	 */
	private JButton mSaveButton;
	private Action mApplySourceAction;
	private Action mApplySourceMenuAction;

	/**
	 * Discard changes button.
	 */
	private JButton mDiscardButton;
	private Action mDiscardSourceAction;
	private Action mDiscardSourceMenuAction;

	/**
	 * Undo and redo.
	 */
	private Action mUndoAction;
	private Action mRedoAction;

	/**
	 * Binding to whats edited.
	 */
	private final XHTMLPropertyBinding mBinding;

	/**
	 * Parent XHTML property editor user interface.
	 */
	private final XHTMLPropertyEditorUI mXHTMLPropertyEditorUI;
	
	/**
	 * The original XHTML
	 */
	private String mOldSource;
	
	/**
	 * For associating this UI with a task.
	 */
	private final UUID mUUID = UUID.randomUUID();
	
	/**
	 * For running validation tasks in background thread.
	 */
	private TaskScheduler mTaskScheduler;
	
	/**
	 * Must keep track of is the task already is running.
	 */
	private boolean mSchedulerStarted;
	
	/**
	 * User edits source.
	 */
	private boolean mEditHappened;
	
	/**
	 * Do not track undo moves associated with model update.
	 */
	private boolean mIgnoreEvent = true;
	
	/**
	 * Taken from the binding's context in the constructor, and shared with other editors of that
	 * context.
	 */
	private final UndoManager mUndoManager;

	/**
	 * Creates a new <code>XHTMLSourceEditorUI</code>.
	 *
	 * @param pXHTMLPropertyEditorUI XHTMLPropertyEditorUI panel.
	 * @param pBinding XHTML Binding.
	 */
	public XHTMLSourceEditorUI(final XHTMLPropertyEditorUI pXHTMLPropertyEditorUI,
							   final XHTMLPropertyBinding pBinding) {
		super();
		
		// Checked before SwingHelper.initialize because the init methods it runs read mBinding and
		// mUndoManager.
		Validate.notNull(pXHTMLPropertyEditorUI, "XHTMLPropertyEditorUI may not be null");
		Validate.notNull(pBinding, "Binding may not be null");

		mXHTMLPropertyEditorUI = pXHTMLPropertyEditorUI;
		mBinding = pBinding;
		mUndoManager = DefaultUndoManager.getDefaultUndoManager(pBinding.getContext());
		
		SwingHelper.initialize(this); // initialise in correct order.
	}

	/**
	 * @see PropertyEditorUI#getPropertyDescriptor()
	 */
	public PropertyDescriptor getPropertyDescriptor() {
		return mBinding.getPropertyDescriptor();
	}

	/**
	 * @see PropertyEditorUI#getBinding()
	 */
	public AbstractPropertyBinding getBinding() {
		return mBinding;
	}

	/**
	 * @see PropertyEditorUI#dispose()
	 */
	public void dispose() {
		// nothing to do.
	}
	
	public void initModels() {
		// nothing to do.
	}
	
	public void initCommands() {
		mApplySourceAction = new ApplySourceAction(false);
		mDiscardSourceAction = new DiscardSourceAction(false);
		mApplySourceMenuAction = new ApplySourceAction(true);
		mDiscardSourceMenuAction = new DiscardSourceAction(true);
		mUndoAction = new UndoRedoAction(true);
		mRedoAction = new UndoRedoAction(false);
	}
	
	public void initComponents() {
		
		final ComponentFactory pComponentFactory = ComponentFactory.getInstance();
		
		// error message area.
		mErrorTextArea = pComponentFactory.createTextArea("");	
		mErrorTextArea.setEditable(false);
		mErrorTextArea.setEnabled(false);
		mErrorTextArea.setLineWrap(true);
		mErrorTextArea.setWrapStyleWord(true);
		mErrorTextArea.setBackground(Color.RED);
		mErrorTextArea.setDisabledTextColor(Color.WHITE);
		mErrorTextArea.setFont(UIManager.getFont("Label.font").deriveFont(Font.BOLD));
		mErrorTextArea.setVisible(false);
		
		mErrorDialogTextArea = pComponentFactory.createTextArea("");	
		mErrorDialogTextArea.setEditable(false);
		mErrorDialogTextArea.setEnabled(false);
		mErrorDialogTextArea.setLineWrap(true);
		mErrorDialogTextArea.setWrapStyleWord(true);
		mErrorDialogTextArea.setBackground(Color.RED);
		mErrorDialogTextArea.setDisabledTextColor(Color.WHITE);
		mErrorDialogTextArea.setFont(UIManager.getFont("Label.font").deriveFont(Font.BOLD));
		mScrollPane = new JScrollPane(mErrorDialogTextArea,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// A width of -1 leaves the width to the layout. Only the 120 pixel height is fixed for the
		// error dialog.
		mScrollPane.setPreferredSize(new Dimension(-1, 120));
		
		// save and discard buttons.
		mSaveButton = new JButton(mApplySourceAction);
		mSaveButton.setFocusable(false);
		mDiscardButton = new JButton(mDiscardSourceAction);
		mDiscardButton.setFocusable(false);

		// XHTML source.
		mSourceTextArea = pComponentFactory.createTextArea("");
		mSourceTextArea.setLineWrap(true);
		mSourceTextArea.setWrapStyleWord(true);
		
		// Font suited to the edited property.
		Font font = FontUtil.getFontForTextProperty(
					mBinding.getPropertyDescriptor(),
					UIManager.getFont("TextArea.font"),
					false);
		mSourceTextArea.setFont(font);
				
		JPopupMenu contextMenu = new JPopupMenu();
		Map<String, Action> studioActions = getStudioActions();
		
		contextMenu.add(studioActions.get("cut"));
		contextMenu.add(studioActions.get("copy"));
		contextMenu.add(studioActions.get("paste"));
		contextMenu.addSeparator();
		contextMenu.add(studioActions.get("undo"));
		contextMenu.add(studioActions.get("redo"));
		contextMenu.addSeparator();
		contextMenu.add(mApplySourceMenuAction);
		contextMenu.add(mDiscardSourceMenuAction);
	
		mSourceTextArea.setComponentPopupMenu(contextMenu);
		
		setOpaque(false);
	}

	public void initListeners() {
		mTaskScheduler = DefaultTaskScheduler.getInstance();
		
		SwingHelper.bindAction(mDiscardSourceMenuAction, mSourceTextArea, 0);
		
		mSourceTextArea.getDocument().addDocumentListener(new DocumentAdapter() {
			@Override
			protected void editHappened(DocumentEvent pDocumentEvent) {
				if (!mIgnoreEvent) {
					mEditHappened = true;
				}
			}
		});
		
		mSourceTextArea.getDocument().addUndoableEditListener(new UndoableEditListener() {
            public void undoableEditHappened(UndoableEditEvent pEvent) { 
            	// Only user edits, made while the editor is shown, go into the shared context undo
            	// manager that the undo and redo actions use.
            	if (mIgnoreEvent) {
            		return;
            	}
                mUndoManager.addEdit(pEvent.getEdit());
            }
        });
		
		mSourceTextArea.getActionMap().put("undo", mUndoAction);
		mSourceTextArea.getActionMap().put("redo", mRedoAction);
		mSourceTextArea.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent e) {
				focus(e);
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				focus(e);
			}

			private void focus(final MouseEvent e) {
				// This tricks the context menu to be aware of the focused
				// XHTML area, since when the context menu is activated, the
				// mouse is released, thus the focus is "regained"
				if (!mSourceTextArea.isFocusOwner()) {
					mSourceTextArea.requestFocusInWindow();
				}
			}

		});

		
		// update view when bindings are ready.
		mBinding.addBindingListener(new BindingListener<Object>() {

			@Override
			public void bindingUpdated(BindingEvent<Object> pEvent) {
				setValueFromBinding();
				setComponentState();
			}
		});

		// update view when model is updated.
		mBinding.addPropertyChangeListener("domainValue",
				new PropertyChangeListener() {
			public void propertyChange(
					final PropertyChangeEvent pEvent) {
				setValueFromBinding();
			}
		});

		// update view state when read only state changes.		
		mBinding.addPropertyChangeListener("readOnly",
				new PropertyChangeListener() {
			public void propertyChange(final PropertyChangeEvent pEvt) {
				setComponentState();
			}
		});
	}

	/**
	 * Make sure to run this task just for the given xhtml editor.
	 */
	private void scheduleTask() {
		if (!mSchedulerStarted) {
			// The UUID in the id keeps each editor's job apart in the shared scheduler. The flag
			// prevents scheduling it twice.
			mTaskScheduler.schedule(
					UpdateBindingTask.ID + "." + mUUID,
					new UpdateBindingTaskFactory(),
					UpdateBindingTask.INTERVAL);
			mSchedulerStarted = true;
		}
	}
	
	/**
	 * Also note down when the task is no more running (otherwise a new
	 * task will not get started).
	 * @see {@link #scheduleTask()}.
	 */
	private void stopTask() {
		if (mSchedulerStarted) {
			mTaskScheduler.remove(UpdateBindingTask.ID + "." + mUUID, true);
			mSchedulerStarted = false;
		}
	}
	
	@Override
	public void setVisible(boolean pVisible) {
		if (pVisible) {
			// Events must be re-enabled before setValueFromBinding, which returns early while
			// mIgnoreEvent is true.
			mIgnoreEvent = false;
			setValueFromBinding();
			super.setVisible(pVisible);
			mSourceTextArea.requestFocusInWindow();
			scheduleTask();
		} else {
			// Stopped before hiding so no validation runs on a hidden editor.
			stopTask();
			super.setVisible(pVisible);
			mErrorTextArea.setText("");
			mErrorTextArea.setVisible(false);
		}
	}
	
	public void initLayout() {
		setLayout(new BorderLayout());
		add(mErrorTextArea, BorderLayout.NORTH);
		add(mSourceTextArea, BorderLayout.CENTER);
		final JPanel buttonPanel = new JPanel();
		buttonPanel.add(mSaveButton);
		buttonPanel.add(mDiscardButton);
		buttonPanel.setOpaque(false);
		add(buttonPanel, BorderLayout.SOUTH);
	}

	public void initState() {
		setComponentState();
	}

	/**
	 * Get root component.
	 *
	 * @return <code>JPanel</code> containing all views.
	 */
	public JComponent getRootComponent() {
		return this;
	}

	/**
	 * Get source text area.
	 *
	 * @return <code>JTextArea</code> containing XHTML source text.
	 */
	public JTextArea getSourceTextArea() {
		return mSourceTextArea;
	}

	/**
	 * Pull value from the binding and into the widgets..
	 */
	private void setValueFromBinding() {
		// Binding changes are not pulled while events are ignored, which is the state before the
		// first setVisible(true) and after Apply or Discard, so the text area keeps its text until
		// the editor is shown again.
		if (mIgnoreEvent || mBinding.getState() == BindingState.UNBOUND) {
			return;
		}
		
		String source = mBinding.getDomainValue();
		// Kept before the null check and before the newline reformatting, so Discard restores
		// exactly the value the binding gave, null included.
		mOldSource = source;
		if (source == null) {
			return;
		}
		// Add a newline after </p> unless one follows already
		source = mOldSource.replaceAll("</p>([^\n])", "</p>\n$1");
		// transient state..
		mIgnoreEvent = true;
		// Guarded by mIgnoreEvent so loading the model text is neither marked as a user edit nor
		// recorded in the undo manager.
		mSourceTextArea.setText(source);
		// remove any error messages.
		mErrorTextArea.setText("");
		mErrorTextArea.setVisible(false);
		mIgnoreEvent = false;
	}

	private void setComponentState() {
		// Only apply and editing follow the binding state. Discard stays enabled even when read
		// only.
		boolean editable = (mBinding.getState() != BindingState.UNBOUND)
			    && !mBinding.isReadOnly();
		mSourceTextArea.setEditable(editable);
		mApplySourceAction.setEnabled(editable);
		mApplySourceMenuAction.setEnabled(editable);
	}

	/**
	 * Returns the ContentStudio actions.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Action> getStudioActions() {
		Application application = Application.getInstance();
		if (application instanceof ContentStudio) {
			ContentStudio contentStudio = (ContentStudio) application;
			return contentStudio.getDelegatingActions();
		}

		// Outside ContentStudio there are no delegating actions, so an empty map is returned.
		return Collections.EMPTY_MAP;
	}

	/**
	 * Get task service.
	 * 
	 * @return TaskService.
	 */
	private TaskService getTaskService() {
		return Application.getInstance().getContext()
				.getTaskService("secondary");
	}
	
	/**
	 * Creates the task which manages updating of the binding whenever there
	 * has been a document listener callback.
	 */
	private class UpdateBindingTaskFactory implements TaskScheduler.TaskFactory {
		public Task createTask() {
			// Runs at every scheduler interval. It clears the flag so a burst of typing gives one
			// validation, and it returns a NoTask when nothing changed.
			if (mEditHappened) {
				mEditHappened = false;
				return new UpdateBindingTask().getTask();
			} else {
				return new NoTask<String, Void>();
			}
		}
	}

	/**
	 * Something to invoke when the user is very certain the result is correct.
	 */
	private class ApplySourceAction extends StudioAction {

		public ApplySourceAction(boolean pMenuItem) {
			// The menu variant has its own resource key, built by adding the "MenuItem" suffix.
			super(XHTMLSourceEditorUI.class.getName() + ".applySource" + (pMenuItem ? "MenuItem" : ""));
		}

		@Override
		public void actionPerformed(ActionEvent pEvent) {
			// The flag is cleared right away so the periodic factory does not also schedule a
			// validation of the same text. An unchanged source is then not written to the binding
			// and shows no inline error, but the view still switches or the dialog still opens.
			final boolean editHappened = mEditHappened; // because the instance variable is set in a convuluted way below
			mEditHappened = false;
			new UpdateBindingTask() {

				@Override
				protected void succeeded(String pResult) {
					if (editHappened) {
						super.succeeded(pResult);
					}
					mXHTMLPropertyEditorUI.openRichTextView();
					// Stops tracking edits once the rich text view is open. setVisible(true) turns
					// tracking back on.
					mIgnoreEvent = true;
				}

				@Override
				protected void failed(Throwable pCause) {
					if (editHappened) {
						super.failed(pCause);
					}
					// getRootCause gives null when there is no nested cause, so the exception
					// itself is used instead.
					Throwable rootCause = ExceptionUtils.getRootCause(pCause);
					if (rootCause == null) {
						rootCause = pCause;
					}
					String message = rootCause.getLocalizedMessage();
					mErrorDialogTextArea.setText(message);
					StandardDialogs.askForInput(
							XHTMLSourceEditorUI.class.getName() + ".applySource.Action.failed",
							getRootComponent(),
							mScrollPane,
							new String[0],
							new String[0]);
				}
			
			}.execute(getTaskService());
		}
	}
	
	/**
	 * Reset textarea to the "truth value" and return to RTE.
	 */
	private class DiscardSourceAction extends StudioAction {

		public DiscardSourceAction(boolean pMenuItem) {
			super(XHTMLSourceEditorUI.class.getName() + ".discardSource" + (pMenuItem ? "MenuItem" : ""));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			mXHTMLPropertyEditorUI.openRichTextView();
			// Restores the value last pulled from the binding and marks it valid, because that
			// value replaces the edited text.
			mBinding.setDomainValue(mOldSource);
			mBinding.setValidXHTML(true); // since we reset the source text
			mIgnoreEvent = true;
		}
	}

	/**
	 * Updates the binding to have a new value.
	 */
	private class UpdateBindingTask extends StudioTask<String, Void> {
		
		private static final String ID = "com.drasatia.studio.core.editors.xhtml.XHTMLSourceEditorUI.UpdateBindingTask";
		private static final long INTERVAL = 1000L;
		
		private final String mText;

		public UpdateBindingTask() {
			// The task id is shared by all editors. Only the scheduler job id includes the UUID.
			super(ID, false);
			// The text is read when the task is created, so doInBackground validates a snapshot
			// and never reads the text area.
			mText = mSourceTextArea.getText();
		}

		@Override
		protected String doInBackground() throws Exception {
			XMLValidatorUtil.validateWithHtml5Entities(mText);
			return mText;
		}

		@Override
		protected void succeeded(String pResult) {
			// hide error message
			mErrorTextArea.setText("");
			mErrorTextArea.setVisible(false);
			
			// ignore the events caused by updating the binding.
			mIgnoreEvent = true;

			// Assumes the binding value is a PSVIDocumentImplExt. Its own undo recording is paused
			// so the source replacement is not recorded there as a document undo step. The finally
			// block re-enables it even if setDomainValue throws.
			PSVIDocumentImplExt document = (PSVIDocumentImplExt) mBinding.getValue(); 
            UndoableEditManager undoableEditManager = document.getUndoableEditManager();
            undoableEditManager.setEnabled(false);
            try {
                mBinding.setDomainValue(pResult);
            } finally {
                undoableEditManager.setEnabled(true);
            }
   
			mBinding.setValidXHTML(true);
			mIgnoreEvent = false;
		}

		@Override
		protected void failed(Throwable pCause) {
			// Also take care of the underlying cause if any.
			Throwable rootCause = ExceptionUtils.getRootCause(pCause);
			if (rootCause == null) {
				rootCause = pCause;
			}
			String message = rootCause.getLocalizedMessage();
			mErrorTextArea.setText(message);
			mErrorTextArea.setVisible(true);
			// The flag is set around setValidXHTML so any text changes it causes are not taken as
			// user edits.
			mIgnoreEvent = true;
			mBinding.setValidXHTML(false);
			mIgnoreEvent = false;
		}
	}
	
	private class UndoRedoAction extends StudioAction {
	      
		private final boolean mUndo;
    
        private UndoRedoAction(final boolean pUndo) {
                super("actions" + (pUndo ? "undo" : "redo"));
                mUndo = pUndo;
        }
        
        public void actionPerformed(final ActionEvent pActionEvent) {
            // canUndo and canRedo are checked first, so an action with nothing to undo or redo
            // does nothing instead of letting the UndoManager throw.
            if (mUndo && mUndoManager.canUndo()) {
                mUndoManager.undo();
            } else if (!mUndo && mUndoManager.canRedo()) {
                mUndoManager.redo();
            }
            
        }
	}
	
}
