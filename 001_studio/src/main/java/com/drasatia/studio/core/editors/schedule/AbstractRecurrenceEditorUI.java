/*
 * Base class for a collapsible recurrence editor that stacks a title bar, a subclass-filled editor
 * panel, a read-only summary view and an OK/Cancel/add-exception button row. Changes to the value,
 * state and enabled properties are broadcast as bean events, and its own listeners answer them by
 * refreshing the panels. Subclasses convert between T and their widgets and supply validity, title
 * and summary text. The UIInitSequence steps depend on each other: actions must exist before
 * components are built from them, and components must exist before listeners and layout touch
 * them. A shared guard flag stops UI-to-value and value-to-UI updates from triggering each other.
 */
package com.drasatia.studio.core.editors.schedule;

import com.drasatia.domain.schedule.AbstractRecurrence;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.core.edit.CompoundEditBuilder;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.ConfigurationUtil;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.application.DefaultUndoManager;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.beans.AbstractBean;
import org.jdesktop.swingx.VerticalLayout;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class AbstractRecurrenceEditorUI<T extends AbstractRecurrence> extends AbstractBean implements UIInitSequence, Disposable
{
	/**
	 * Names passed to firePropertyChange; initListeners subscribes to the value, state and enabled
	 * names so outside changes redraw the editor.
	 */
	public static final String VALUE_PROPERTY   = "value";   // NOI18N
	public static final String STATE_PROPERTY   = "state";   // NOI18N
	public static final String ENABLED_PROPERTY = "enabled"; // NOI18N
	public static final String TITLE_PROPERTY   = "title";   // NOI18N
	public static final String SUMMARY_PROPERTY = "summary"; // NOI18N

	/**
	 * Joda style strings hold a date style, then a time style, with '-' meaning omitted: "L-"
	 * gives a long date with no time, and "-S" gives a short time with no date.
	 */
	protected static final DateTimeFormatter DATE_FORMATTER      = DateTimeFormat.forStyle("L-");
	protected static final DateTimeFormatter TIME_FORMATTER      = DateTimeFormat.forStyle("-S");
	/**
	 * The alpha flag makes 0x20000000 black at alpha 0x20, which is 32 of 255.
	 */
	protected static final Color             SEPARATOR_COLOR     = new Color(0x20000000, true);

	/**
	 * Checked by the hover listener so the edit and delete buttons only appear when editing is
	 * currently allowed.
	 */
	public interface Callback
	{
		boolean canEdit();
	}

	protected final Callback                         mCallback;
	protected final ResourceRecorder                 mResourceRecorder;
	protected final DefaultUndoManager               mUndoManager;
	/**
	 * Read from the running application singleton during construction, so an Application instance
	 * must already exist.
	 */
	protected final ResourceMap                      mResourceMap = Application.getInstance().getContext().getResourceMap();

	protected JPanel                                 mRootPanel;
	protected JPanel                                 mTitlePanel;
	protected JPanel                                 mEditorPanel;
	protected JPanel                                 mViewPanel;
	private JPanel                                   mSummaryPanel;
	private JPanel                                   mButtonPanel;
	private JLabel                                   mTitleLabel;
	protected JPanel                                 mHoverPanel;
	private JLabel                                   mSummaryLabel;
	private JTextComponent                           mSummaryTextComponent;

	private Action                                   mEditAction;
	private Action                                   mDeleteAction;
	private Action                                   mOkAction;
	private Action                                   mCancelAction;
	private Action                                   mExceptionAction;
	protected ActionListener                         mExceptionActionListener;

	private JButton                                  mEditButton;
	private JButton                                  mDeleteButton;

	private JButton                                  mOkButton;
	private JButton                                  mCancelButton;

	protected JButton                                mAddExceptionButton;

	private T                                  mValue;
	private State                                    mState = State.COLLAPSED;
	private boolean                                  mEnabled = true;

	/**
	 * Value saved on entry to EXPANDED_EDITING and restored by CancelAction; setState clears it
	 * when editing ends.
	 */
	private T mOldValue;
	/**
	 * Reentrancy guard shared by setValueFromUI and setValueToUI, so a write in one direction
	 * cannot echo back in the other.
	 */
	private boolean                                  mIgnoreEvents = false;

	/**
	 * All three collaborators are required and are checked eagerly, so a null fails at
	 * construction rather than later inside an action.
	 */
	AbstractRecurrenceEditorUI(Callback pCallback, ResourceRecorder pResourceRecorder, DefaultUndoManager pUndoManager)
	{
		Validate.notNull(pCallback,         "Callback may not be null");
		Validate.notNull(pResourceRecorder, "ResourceRecorder may not be null");
		Validate.notNull(pUndoManager,      "UndoManager may not be null");

		mCallback = pCallback;
		mResourceRecorder = pResourceRecorder;
		mUndoManager = pUndoManager;
	}

	@Override
	public void initModels()
	{
	}

	@Override
	public void initCommands()
	{
		// These must exist before initComponents, which builds the buttons and the hyperlink from
		// them.
		mEditAction      = new EditAction();
		mDeleteAction    = new DeleteAction();
		mOkAction        = new OkAction();
		mCancelAction    = new CancelAction();
		mExceptionAction = new ExceptionAction();
	}

	@Override
	public void initComponents()
	{
		final ComponentFactory tComponentFactory = ComponentFactory.getInstance();

		mRootPanel    = new JPanel();
		mTitlePanel   = new JPanel();
		mEditorPanel  = new JPanel();
		mViewPanel    = new JPanel();
		mSummaryPanel = new JPanel();
		mButtonPanel  = new JPanel();

		mRootPanel   .setOpaque(false);
		mEditorPanel .setOpaque(false);
		mSummaryPanel.setOpaque(false);
		mButtonPanel .setOpaque(false);

		mTitleLabel          = tComponentFactory.createLabelFor(null, " ");
		mTitleLabel.setFont(mTitleLabel.getFont().deriveFont(Font.BOLD));
		mHoverPanel          = new JPanel();
		mSummaryLabel        = tComponentFactory.createLabelFor(null, mResourceMap.getString(getClass().getName() + ".summaryLabel.text")); // NOI18N
		mSummaryLabel.setFont(mSummaryLabel.getFont().deriveFont(Font.BOLD));
		// Disabled so it cannot be edited, with the disabled text color set to the label
		// foreground so the text is not greyed out.
		mSummaryTextComponent = tComponentFactory.createSelectableLabel(" ", true); // NOI18N
		mSummaryTextComponent.setEnabled(false);
		mSummaryTextComponent.setDisabledTextColor(UIManager.getColor("Label.foreground"));
		mEditButton          = tComponentFactory.createButton(mEditAction);
		mDeleteButton        = tComponentFactory.createButton(mDeleteAction);

		mTitlePanel.setBackground(Color.GRAY);
		mTitleLabel.setForeground(Color.WHITE);
		mTitleLabel.setOpaque(false);

		mHoverPanel.setOpaque(false);
		mHoverPanel.setVisible(false);

		// Flattened and made non-focusable so the hover buttons draw no chrome and never take
		// keyboard focus from the editor fields.
		mEditButton.setBorder(BorderFactory.createEmptyBorder());
		mEditButton.setOpaque(false);
		mEditButton.setFocusable(false);
		mEditButton.setContentAreaFilled(false);

		mDeleteButton.setBorder(BorderFactory.createEmptyBorder());
		mDeleteButton.setOpaque(false);
		mDeleteButton.setFocusable(false);
		mDeleteButton.setContentAreaFilled(false);

		mViewPanel.setBackground(Color.LIGHT_GRAY);

		mOkButton           = tComponentFactory.createButton(mOkAction);
		mCancelButton       = tComponentFactory.createButton(mCancelAction);
		mAddExceptionButton = tComponentFactory.createHyperlink(mExceptionAction);
	}

	@Override
	public void initListeners()
	{
		// When setValueFromUI stores a value, this event still fires, but mIgnoreEvents is set at
		// that point, so setValueToUI returns without rewriting the fields the user is typing in.
		addPropertyChangeListener(VALUE_PROPERTY, new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent pEvent)
			{
				// Property has been set from the outside. Update the UI.
				setValueToUI();
			}
		});

		addPropertyChangeListener(STATE_PROPERTY, new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent pEvent)
			{
				setComponentState();
			}
		});

		addPropertyChangeListener(ENABLED_PROPERTY, new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent pEvent)
			{
				setComponentState();
			}
		});

		// A single listener is attached to the title and view components and their children.
		// Moving between a parent and a child fires exit and enter events, so the handler works
		// out the hover state from screen bounds rather than from the event source.
		MouseListener tHoverListener = new HoverListener();

		mTitlePanel   .addMouseListener(tHoverListener);
		mTitleLabel   .addMouseListener(tHoverListener);
		mHoverPanel   .addMouseListener(tHoverListener);
		mEditButton   .addMouseListener(tHoverListener);
		mDeleteButton .addMouseListener(tHoverListener);
		mViewPanel    .addMouseListener(tHoverListener);
		mSummaryLabel .addMouseListener(tHoverListener);
		mSummaryTextComponent .addMouseListener(tHoverListener);
	}

	@Override
	public void initLayout()
	{
		CellConstraints tCellConstraints = new CellConstraints();

		// Three horizontal dialog units converted to pixels for the root panel's font; used as
		// padding and gap throughout the layout.
		int tInsets = Sizes.dluX(3).getPixelSize(mRootPanel);

		// Title Panel
		{
			// Hover Panel
			{
				mHoverPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

				mHoverPanel.add(mEditButton);
				mHoverPanel.add(mDeleteButton);
			}

			mTitlePanel.setLayout(new BorderLayout());
			// A width of 0 leaves the width to the vertical layout, while the height is fixed at
			// 26 pixels.
			mTitlePanel.setPreferredSize(new Dimension(0, 26));

			mTitleLabel.setBorder(BorderFactory.createEmptyBorder(tInsets, tInsets, tInsets, tInsets));
			mTitlePanel.add(mTitleLabel, BorderLayout.CENTER);
		}

		// Summary Panel
		{
			// Right-aligned 55dlu label column, 3dlu gap, then a text column that fills and grows;
			// the single row is top-aligned and at least 16 px tall.
			mSummaryPanel.setLayout(new FormLayout("r:55dlu, 3dlu, f:p:g", "t:max(16px;p)")); // NOI18N
			mSummaryPanel.setBorder(BorderFactory.createEmptyBorder(tInsets, tInsets, tInsets, tInsets));
			mSummaryPanel.add(mSummaryLabel, tCellConstraints.xy(1, 1));

			mSummaryTextComponent.setBorder(BorderFactory.createEmptyBorder());
			mSummaryPanel.add(mSummaryTextComponent, tCellConstraints.xy(3, 1));
		}

		// View Panel
		{
			mViewPanel.setLayout(new BorderLayout(tInsets, tInsets));
			mViewPanel.add(mSummaryPanel, BorderLayout.CENTER);
		}

		// Button Panel
		{
			mButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
			mButtonPanel.add(mAddExceptionButton);
			mButtonPanel.add(mCancelButton);
			mButtonPanel.add(mOkButton);
		}

		// Stacks the four panels; setComponentState toggles which of them are visible for the
		// current state.
		mRootPanel.setLayout(new VerticalLayout());
		mRootPanel.add(mTitlePanel);
		mRootPanel.add(mEditorPanel);
		mRootPanel.add(mViewPanel);
		mRootPanel.add(mButtonPanel);
	}

	@Override
	public void initState()
	{
		// Starts the editor with no recurrence; subclasses can call this first and then set a
		// default.
		setValue(null);
	}

	@Override
	public final JComponent getRootComponent()
	{
		return mRootPanel;
	}

	public JLabel getSummaryLabel()
	{
		return mSummaryLabel;
	}

	@Override
	public void dispose()
	{
		// Releases everything registered with the resource recorder, including child editors that
		// subclasses add to it.
		mResourceRecorder.disposeAll();
	}

	public final T getValue()
	{
		return mValue;
	}

	/**
	 * Every call, including calls from the UI path, reports the change through the value property
	 * event.
	 */
	public final void setValue(T pValue)
	{
		T tOldValue = mValue;
		mValue = pValue;
		firePropertyChange(VALUE_PROPERTY, tOldValue, pValue);
	}

	/**
	 * Reads the widgets into a new T and stores it. The value event this raises reaches
	 * setValueToUI while the guard is set, so it is ignored. The finally block clears the guard
	 * even if a subclass conversion throws, so later edits are not locked out.
	 */
	protected final void setValueFromUI()
	{
		if (mIgnoreEvents == false)
		{
			mIgnoreEvents = true;
			try
			{
				T tNewValue = getValueFromUI();
				setValue(tNewValue);
				setComponentState();
				updateTitleAndSummary();
			}
			finally
			{
				mIgnoreEvents = false;
			}
		}
	}

	/**
	 * The reverse of setValueFromUI: it pushes the stored value into the widgets. Widget change
	 * events raised by that push call setValueFromUI, which returns at once because the guard is
	 * set.
	 */
	protected final void setValueToUI()
	{
		if (mIgnoreEvents == false)
		{
			mIgnoreEvents = true;
			try
			{
				T tNewValue = getValue();
				setValueToUI(tNewValue);
				setComponentState();
				updateTitleAndSummary();
			}
			finally
			{
				mIgnoreEvents = false;
			}
		}
	}

	protected abstract T getValueFromUI();
	protected abstract void setValueToUI(T pValue);

	public abstract boolean isValid();

	private String getTitle()
	{
		return mTitleLabel.getText();
	}

	/**
	 * Passes the previous label text as the old value so listeners see the real transition.
	 */
	private void setTitle(String pTitle)
	{
		String tTitle = getTitle();
		mTitleLabel.setText(pTitle);
		firePropertyChange(TITLE_PROPERTY, tTitle, pTitle);
	}

	private String getSummary()
	{
		return mSummaryTextComponent.getText();
	}

	private void setSummary(String pSummary)
	{
		String tSummary = getSummary();
		mSummaryTextComponent.setText(pSummary);
		firePropertyChange(SUMMARY_PROPERTY, tSummary, pSummary);
	}

	private void updateTitleAndSummary()
	{
		String tTitle = getTitleFromValue();
		setTitle(tTitle);
		String tSummary = getSummaryFromValue();
		setSummary(tSummary);
	}

	protected abstract String getTitleFromValue();
	protected abstract String getSummaryFromValue();

	// Make private if possible
	protected void setComponentState()
	{
		final State  tState    = getState();
		final boolean tExpanded = tState.isExpanded();
		final boolean tEditing  = tState.isEditing();
		final boolean tValid    = isEnabled() && isValid();

		// Hide the title panel if the expanded editor is not in edit mode.
		mTitlePanel.setVisible(tState != State.EXPANDED_NOT_EDITING);

		if (tState == State.COLLAPSED)
		{
			mTitlePanel.setBackground(Color.GRAY);
		}
		else if (tState == State.EXPANDED_EDITING) {
			mTitlePanel.setBackground(UIManager.getColor("TextField.selectionBackground"));
		}

		mEditorPanel .setVisible(tExpanded);
		mViewPanel   .setVisible(tExpanded == false);
		mButtonPanel .setVisible(tExpanded);

		mExceptionAction.setEnabled(tValid);

		mOkAction     .setEnabled(tValid);
		mCancelAction .setEnabled(isEnabled());

		mEditAction   .setEnabled(isEnabled());
		mDeleteAction .setEnabled(isEnabled());

		if (tExpanded)
		{
			ConfigurationUtil.configureAction(mOkAction, getClass().getName() + "." + (tEditing ? "ApplyAction" : "AddAction"), mResourceMap); // NOI18N
		}
	}

	public final State getState()
	{
		return mState;
	}

	/**
	 * Moving from COLLAPSED into EXPANDED_EDITING saves the current value as the rollback point.
	 * Moving out of EXPANDED_EDITING clears it. Moving between the other two states leaves it
	 * unchanged.
	 */
	public final void setState(State pState)
	{
		Validate.notNull(pState, "State may not be null");

		// Store the old value in order to roll-back, if cancel is pressed.
		if (mState != State.EXPANDED_EDITING && pState == State.EXPANDED_EDITING)
		{
			mOldValue = getValue();
		}
		else if (mState == State.EXPANDED_EDITING && pState != State.EXPANDED_EDITING)
		{
			mOldValue = null;
		}

		State tState = mState;
		mState = pState;
		firePropertyChange(STATE_PROPERTY, tState, pState);
	}

	public final boolean isExpanded()
	{
		return getState().isExpanded();
	}

	/**
	 * When registered on sibling editors' state events, this collapses the current editor whenever
	 * another one is expanded. The event source must be an editor of this type, or the cast fails.
	 */
	public void handleStatePropertyChangeEvent(PropertyChangeEvent pEvent)
	{
		AbstractRecurrenceEditorUI<?> tSource = (AbstractRecurrenceEditorUI<?>) pEvent.getSource();
		if (tSource != this && tSource.isExpanded())
		{
			setState(State.COLLAPSED);
		}
	}

	public final boolean isEnabled()
	{
		return mEnabled;
	}

	public final void setEnabled(boolean pEnabled)
	{
		Boolean tEnabled = mEnabled;
		mEnabled = pEnabled;
		firePropertyChange(ENABLED_PROPERTY, tEnabled, Boolean.valueOf(pEnabled));
	}

	public final void setCancelButtonVisible(boolean pVisible)
	{
		mCancelButton.setVisible(pVisible);
	}

	/**
	 * Each state combines two flags: expanded controls whether the editor or the summary view is
	 * shown, and editing selects apply rather than add and enables rollback.
	 */
	public enum State
	{
		COLLAPSED(false, false),
		EXPANDED_EDITING(true, true),
		EXPANDED_NOT_EDITING(true, false);

		private final boolean mExpanded;
		private final boolean mEditing;

		private State(boolean pExpanded, boolean pEditing)
		{
			mExpanded = pExpanded;
			mEditing = pEditing;
		}

		public boolean isExpanded()
		{
			return mExpanded;
		}

		public boolean isEditing()
		{
			return mEditing;
		}
	}

	private class EditAction extends StudioAction
	{
		public EditAction()
		{
			super(AbstractRecurrenceEditorUI.this.getClass().getName() + ".EditAction"); // NOI18N
		}

		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			// Hidden by hand because the hover handler only runs on mouse enter and exit events,
			// which the expand does not produce.
			mHoverPanel.setVisible(false);
			setState(State.EXPANDED_EDITING);
		}
	}

	private class DeleteAction extends StudioAction
	{
		public DeleteAction()
		{
			super(AbstractRecurrenceEditorUI.this.getClass().getName() + ".DeleteAction"); // NOI18N
		}

		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			// Collapsing and clearing the value run together in one CompoundEditBuilder build call
			// against the shared undo manager.
			new CompoundEditBuilder(mUndoManager)
				.build(new Runnable()
				{
					@Override
					public void run()
					{
						setState(State.COLLAPSED);
						setValue(null);
					}
				});
		}
	}

	private class OkAction extends StudioAction
	{
		public OkAction()
		{
			super(AbstractRecurrenceEditorUI.this.getClass().getName() + ".AddAction"); // NOI18N
		}

		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			// Commits any text still pending in the focused formatted field so the last keystrokes
			// reach the value before collapsing. A parse error is ignored, and setting the value
			// back to itself resets the text to the last valid value.
			Component tComponent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			if (tComponent instanceof JFormattedTextField)
			{
				final JFormattedTextField tFormattedTextField = (JFormattedTextField) tComponent;
				try
				{ // commit typed text, discard errors
					tFormattedTextField.commitEdit();
				}
				catch (ParseException ignore)
				{
				}
				tFormattedTextField.setValue(tFormattedTextField.getValue());
			}
			if (isEnabled())
			{
				setState(State.COLLAPSED);
			}
		}
	}

	private class CancelAction extends StudioAction
	{
		public CancelAction()
		{
			super(AbstractRecurrenceEditorUI.this.getClass().getName() + ".CancelAction"); // NOI18N
		}

		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			new CompoundEditBuilder(mUndoManager)
				.build(new Runnable()
				{
					@Override
					public void run()
					{
						// Read before setState, because leaving EXPANDED_EDITING clears mOldValue.
						// Cancelling from EXPANDED_NOT_EDITING finds it null, so the value is
						// reset to null.
						T tOldValue = mOldValue;
						setState(State.COLLAPSED);
						setValue(tOldValue);
					}
				});
		}
	}

	private class ExceptionAction extends StudioAction
	{
		public ExceptionAction()
		{
			super(AbstractRecurrenceEditorUI.this.getClass().getName() + ".ExceptionAction"); // NOI18N
		}

		@Override
		public void actionPerformed(final ActionEvent pEvent)
		{
			new CompoundEditBuilder(mUndoManager)
				.build(new Runnable()
				{
					@Override
					public void run()
					{
						// Collapses first, then hands the original event to the listener a
						// subclass may have set; with no listener, only the collapse happens.
						setState(State.COLLAPSED);
						if (mExceptionActionListener != null)
						{
							mExceptionActionListener.actionPerformed(pEvent);
						}
					}
				});
		}
	}

	private class HoverListener extends MouseAdapter
	{
		@Override
		public void mouseEntered(MouseEvent pEvent)
		{
			handleEvent(pEvent);
		}

		@Override
		public void mouseExited(MouseEvent pEvent)
		{
			handleEvent(pEvent);
		}

		/**
		 * Only active while collapsed and enabled; otherwise the buttons are hidden. The pointer's
		 * screen position is tested against whichever of the title and view panels are visible,
		 * and a hidden panel contributes null bounds, so only the visible ones count.
		 */
		private void handleEvent(MouseEvent pEvent)
		{
			if (isExpanded() == false && isEnabled())
			{
				final Rectangle tTitleBounds = mTitlePanel.isVisible() ? new Rectangle(mTitlePanel.getLocationOnScreen(), mTitlePanel.getSize()) : null;
				final Rectangle tViewBounds  = mViewPanel.isVisible()  ? new Rectangle(mViewPanel.getLocationOnScreen(),  mViewPanel.getSize())  : null;
				final Point     tLocation    = pEvent.getLocationOnScreen();
				final boolean   tInBound     = (tTitleBounds != null && tTitleBounds.contains(tLocation)) || (tViewBounds != null && tViewBounds.contains(tLocation));

				mHoverPanel.setVisible(tInBound && mCallback.canEdit());
			}
			else
			{
				mHoverPanel.setVisible(false);
			}
		}
	}
}
