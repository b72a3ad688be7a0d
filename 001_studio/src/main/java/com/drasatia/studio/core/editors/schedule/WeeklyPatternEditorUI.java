/*
 * Edits a weekly Recurrence as an interval number plus a table of weekly patterns. Each table row
 * is one pattern, with one check column per WeekDay, a time range column and a delete column.
 * setValueToUI loads new WeeklyPattern objects into the table model. Edits to the interval field
 * or the table call setValueFromUI, which lets updateValueFromUI write a new pattern list and the
 * parsed interval back into a Recurrence. A custom focus traversal policy sends Tab from the
 * interval field through the start and end time editors of each row and then to the add link,
 * starting and stopping cell edits as it goes.
 */
package com.drasatia.studio.core.editors.schedule;

import com.drasatia.domain.schedule.Recurrence;
import com.drasatia.domain.schedule.RecurrenceAttribute;
import com.drasatia.domain.schedule.RecurrenceType;
import com.drasatia.domain.schedule.WeekDay;
import com.drasatia.domain.schedule.WeeklyPattern;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ArrayListTableModel;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.DocumentAdapter;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.table.DefaultTableColumnConfiguration;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Weekly pattern UI.
 *
 */
public final class WeeklyPatternEditorUI extends AbstractPatternEditorUI {

	// Components /////////////////////////////////////////////////////////////

	private ArrayListTableModel<WeeklyPattern> mPatternTableModel;

	private JPanel mRootPanel;
	private JLabel mIntervalLabel;
	private JTextField mIntervalTextField;
	private JLabel mWeekLabel;
	private JLabel mPatternLabel;
	private JTable mPatternTable;
	/**
	 * One time range editor serves every row, so the three editor components below are the same
	 * objects for all rows, and the focus policy tells them apart by identity.
	 */
	private TimeRangeCellEditor mTimeRangeCellEditor;
	private JComponent mTimeRangeEditorComponent;
	private JComponent mStartTimeEditorComponent;
	private JComponent mEndTimeEditorComponent;

	private Action mAddAction;
	private JButton mAddButton;

	// Constructors ///////////////////////////////////////////////////////////

	public WeeklyPatternEditorUI(final ResourceRecorder pResourceRecorder) {

		super(pResourceRecorder);

		// initialize the UI
		SwingHelper.initialize(this);
	}

	// Initial methods ////////////////////////////////////////////////////////

	@Override
	public void initModels() {

		super.initModels();

		// create the column configuration
		DefaultTableColumnConfiguration<WeeklyPattern> columnConfig;
		columnConfig = new DefaultTableColumnConfiguration<WeeklyPattern>();

		// Columns are added in this order: one per WeekDay in enum order, then the time range,
		// then delete. The time range column index is therefore WeekDay.values().length, which the
		// header renderer relies on; the focus policy edits column 7, which is that column when
		// WeekDay has seven constants.
		for (WeekDay weekDay : WeekDay.values()) {
			columnConfig.addColumn(new WeekDayTableColumn(weekDay));
		}

		columnConfig.addColumn(new TimeRangeTableColumn());
		columnConfig.addColumn(new DeleteRowTableColumn());

		// create the weekly pattern table model
		mPatternTableModel =
			new ArrayListTableModel<WeeklyPattern>(columnConfig);
	}

	@Override
	public void initCommands() {

		super.initCommands();

		mAddAction = new AddAction();
	}

	@Override
	public void initComponents() {

		final ComponentFactory factory = ComponentFactory.getInstance();

		mRootPanel = new JPanel();
		mRootPanel.setOpaque(false);

		// interval text field and label
		mIntervalTextField = factory.createTextField("");
		mIntervalTextField.setColumns(2);
		mIntervalTextField.setFocusable(true);

		mIntervalLabel =
			factory.createLabelFor(mIntervalTextField,
			mResourceMap.getString(
			"com.drasatia.studio.core.editors.schedule.WeeklyPatternEditorUI.intervalLabel.text"));
		mIntervalLabel.setFont(mIntervalLabel.getFont().deriveFont(
			Font.BOLD));

		mWeekLabel =
			factory.createLabelFor(null,
			mResourceMap.getString(
			"com.drasatia.studio.core.editors.schedule.WeeklyPatternEditorUI.weekLabel.text"));

		// pattern table
		mPatternTable = factory.createTable(mPatternTableModel);
		// With no row selection and no sorter, view row indexes equal model rows, so the focus
		// policy can pass row numbers straight to JTable.editCellAt.
		mPatternTable.setRowSelectionAllowed(false);
		mPatternTable.setRowSorter(null);

		// JTable binds Tab in this input map to cell-to-cell navigation. Rebinding it here makes
		// Tab inside an editor move keyboard focus instead, so WeeklyFocusTraversalPolicy decides
		// the next component.
		InputMap inputMap =
			mPatternTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		inputMap.put(
			KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0),
			"com.drasatia.studio.core.editors.schedule.WeeklyPatternEditorUI.FocusNextComponentAction");
		inputMap.put(
			KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK),
			"com.drasatia.studio.core.editors.schedule.WeeklyPatternEditorUI.FocusPreviousComponentAction");

		ActionMap actionMap = mPatternTable.getActionMap();
		actionMap.put(
			"com.drasatia.studio.core.editors.schedule.WeeklyPatternEditorUI.FocusNextComponentAction",
			new FocusNextComponentAction());
		actionMap.put(
			"com.drasatia.studio.core.editors.schedule.WeeklyPatternEditorUI.FocusPreviousComponentAction",
			new FocusPreviousComponentAction());

		// configure the pattern table header
		mPatternTable.getTableHeader().setReorderingAllowed(false);
		mPatternTable.getTableHeader().setResizingAllowed(false);
		mPatternTable.getTableHeader().setDefaultRenderer(
			new HeaderRenderer());
		// The table is not inside a scroll pane, so its header is laid out by hand in initLayout
		// and sized here from a resource string.
		SwingHelper.configureColumnSizes(
			mPatternTable.getTableHeader(),
			mResourceMap.getString(
		"com.drasatia.studio.core.editors.schedule.WeeklyPatternEditorUI.patternTable.columnSizes"));

		// weekday cell editor
		final WeekDayCellEditor weekDayCellEditor;
		// Each cell editor gets a child of the recorder and is then registered with it. The same
		// object serves as renderer and editor, and JTable picks it by the column class, here
		// Boolean for the week day columns.
		weekDayCellEditor =
			new WeekDayCellEditor(mResourceRecorder.createChild());
		mResourceRecorder.add(weekDayCellEditor);
		mPatternTable.setDefaultRenderer(Boolean.class, weekDayCellEditor);
		mPatternTable.setDefaultEditor(Boolean.class, weekDayCellEditor);

		// time range cell editor
		mTimeRangeCellEditor =
			new TimeRangeCellEditor(mResourceRecorder.createChild());
		mResourceRecorder.add(mTimeRangeCellEditor);

		mTimeRangeEditorComponent =
			mTimeRangeCellEditor.getEditorUI().getEditor();

		// start time editor component
		mStartTimeEditorComponent =
			mTimeRangeCellEditor.getEditorUI().getStartTimeEditorComponent();
		// The start and end time editors must be focusable, or DefaultFocusTraversalPolicy.accept
		// would reject them and the traversal loops would skip past them.
		mStartTimeEditorComponent.setFocusable(true);

		// end time editor component
		mEndTimeEditorComponent =
			mTimeRangeCellEditor.getEditorUI().getEndTimeEditorComponent();
		mEndTimeEditorComponent.setFocusable(true);

		mPatternTable.setDefaultRenderer(
			TimeRange.class, mTimeRangeCellEditor);
		mPatternTable.setDefaultEditor(
			TimeRange.class, mTimeRangeCellEditor);

		// delete row cell editor
		final DeleteRowCellEditor deleteRowCellEditor;
		deleteRowCellEditor =
			new DeleteRowCellEditor(
				mResourceRecorder.createChild(), mPatternTableModel);
		mResourceRecorder.add(deleteRowCellEditor);
		// The delete column's class is WeeklyPattern, so this editor receives the whole row object
		// and the model to delete from.
		mPatternTable.setDefaultRenderer(
			WeeklyPattern.class, deleteRowCellEditor);
		mPatternTable.setDefaultEditor(
			WeeklyPattern.class, deleteRowCellEditor);

		// pattern label
		mPatternLabel =
			factory.createLabelFor(mPatternTable,
			mResourceMap.getString(
			"com.drasatia.studio.core.editors.schedule.WeeklyPatternEditorUI.patternLabel.text"));
		mPatternLabel.setFont(mPatternLabel.getFont().deriveFont(
			Font.BOLD));

		// add hyperlink
		mAddButton = factory.createHyperlink(mAddAction);
		mAddButton.setFocusable(true);

		// Marks the panel as a policy provider so its own WeeklyFocusTraversalPolicy orders focus
		// among its children, rather than the enclosing cycle root's policy.
		mRootPanel.setFocusTraversalPolicyProvider(true);
		mRootPanel.setFocusTraversalPolicy(new WeeklyFocusTraversalPolicy());
	}

	@Override
	public void initListeners() {

		super.initListeners();

		// listen to changes in the interval text field
		mIntervalTextField.getDocument().addDocumentListener(
			new DocumentAdapter() {

			protected void editHappened(final DocumentEvent pEvent) {
				setValueFromUI();
			}
		});

		// listen to changes in the pattern table model
		mPatternTableModel.addTableModelListener(new TableModelListener() {

			@Override
			public void tableChanged(TableModelEvent pEvent) {
				// Component state is refreshed as well, because adding, deleting or editing rows
				// can change whether canAddPattern allows another row.
				setValueFromUI();
				setComponentState();
			}
		});
	}

	@Override
	public void initLayout() {

		super.initLayout();

		final CellConstraints cellConstraints = new CellConstraints();

		// Columns are a gap, a right-aligned 55dlu label column, a gap, the field or table, a gap,
		// a growing column and a gap. The header sits in row 4 and the table directly below it in
		// row 5, with no gap between them, so they read as one table.
		mRootPanel.setLayout(new FormLayout(
			"3dlu, r:55dlu, 3dlu, l:p, 3dlu, l:p:g, 3dlu",
			"3dlu, t:p, 3dlu, t:p, t:p, 3dlu, t:p, 3dlu:g"));

		mRootPanel.add(
			mIntervalLabel, cellConstraints.xy(2, 2));
		mRootPanel.add(
			mIntervalTextField, cellConstraints.xy(4, 2));
		mRootPanel.add(
			mWeekLabel, cellConstraints.xy(6, 2));

		mPatternTable.setRowHeight(25);
		mRootPanel.add(
			mPatternLabel, cellConstraints.xy(2, 4));
		mRootPanel.add(
			mPatternTable.getTableHeader(), cellConstraints.xyw(4, 4, 3, "l, f"));
		mRootPanel.add(
			mPatternTable, cellConstraints.xyw(4, 5, 3, "l, f"));
		mRootPanel.add(
			mAddButton, cellConstraints.xyw(4, 7, 3, "l, f"));
	}

	@Override
	public void initState() {

		super.initState();

		// The starting value is an interval of 1 and a single pattern with the default time range
		// on Monday to Friday; EnumSet.range includes both ends, giving five days.
		Recurrence recurrence = new Recurrence(RecurrenceType.WEEKLY);
		recurrence.setAttributeValue(RecurrenceAttribute.INTERVAL, 1);

		WeeklyPattern pattern = new WeeklyPattern();
		pattern.setStartTime(TimeRange.DEFAULT_TIME_RANGE.getStartTime());
		pattern.setEndTime(TimeRange.DEFAULT_TIME_RANGE.getEndTime());
		pattern.setWeekDays(EnumSet.range(WeekDay.MONDAY, WeekDay.FRIDAY));

		recurrence.setAttributeValue(
			RecurrenceAttribute.WEEKLY_PATTERNS,
			Collections.singletonList(pattern));

		setValue(recurrence);
	}

	// AbstractPatternEditorUI methods ////////////////////////////////////////

	@Override
	public JComponent getRootComponent() {
		return mRootPanel;
	}

	// Protected methods //////////////////////////////////////////////////////

	@Override
	protected Recurrence createRecurrence() {
		return new Recurrence(RecurrenceType.WEEKLY);
	}

	@Override
	protected Recurrence updateValueFromUI(final Recurrence pRecurrence) {

		// get the interval
		final int interval =
			NumberUtils.toInt(mIntervalTextField.getText(), 0);

		// get the patterns
		List<WeeklyPattern> patterns =
			new ArrayList<WeeklyPattern>(mPatternTableModel.size());

		// Each row is passed to the WeeklyPattern constructor to make a new object, so the
		// recurrence holds its own instances rather than the rows the cell editors change.
		for (final WeeklyPattern pattern : mPatternTableModel) {
			patterns.add(new WeeklyPattern(pattern));
		}

		pRecurrence.setAttributeValue(
			RecurrenceAttribute.INTERVAL, interval);
		pRecurrence.setAttributeValue(
			RecurrenceAttribute.WEEKLY_PATTERNS, patterns);

		return pRecurrence;
	}

	@Override
	protected void setValueToUI(final Recurrence pRecurrence) {

		// get the interval
		Integer interval = null;

		// get the patterns
		List<WeeklyPattern> patterns = null;

		// A null recurrence or missing attributes fall through to the defaults below. The
		// WEEKLY_PATTERNS value is cast unchecked, so it must hold a List of WeeklyPattern.
		if (pRecurrence != null) {
			interval =
				(Integer) pRecurrence.getAttributeValue(
				RecurrenceAttribute.INTERVAL);
			patterns =
				(List<WeeklyPattern>)
					pRecurrence.getAttributeValue(
						RecurrenceAttribute.WEEKLY_PATTERNS);
		}

		// create the interval default value, if needed
		if (interval == null) {
			interval = 1;
		}

		// create the default pattern, if needed
		if ((patterns == null) || (patterns.isEmpty())) {

			patterns = new ArrayList<WeeklyPattern>(1);

			WeeklyPattern pattern = new WeeklyPattern();
			pattern.setStartTime(TimeRange.DEFAULT_TIME_RANGE.getStartTime());
			pattern.setEndTime(TimeRange.DEFAULT_TIME_RANGE.getEndTime());
			pattern.setWeekDays(
				EnumSet.range(WeekDay.MONDAY, WeekDay.FRIDAY));

			patterns.add(pattern);
		}

		// set the interval
		mIntervalTextField.setText(interval.toString());

		// set the patterns
		mPatternTableModel.clear();

		for (final WeeklyPattern pattern : patterns) {
			mPatternTableModel.add(new WeeklyPattern(pattern));
		}
	}

	@Override
	protected void setComponentState() {

		super.setComponentState();

		final boolean enabled = isEnabled();

		mIntervalTextField.setEnabled(enabled);
		// Add is enabled only while the editor is enabled and canAddPattern holds.
		mAddAction.setEnabled(enabled && canAddPattern());
		mPatternTable.setEnabled(enabled);
	}

	/**
	 * True when the table is empty or its last row has at least one week day. AddAction sets no
	 * week days on the row it adds, so after one Add the link stays disabled until a day is chosen
	 * in that last row (provided a new pattern starts with no days).
	 */
	private boolean canAddPattern() {

		return
			(mPatternTableModel.isEmpty())
				||
			(!mPatternTableModel.get(
				mPatternTableModel.getSize() - 1).getWeekDays().isEmpty());
	}

	// Private classes ////////////////////////////////////////////////////////

	private class AddAction extends StudioAction {

		public AddAction() {
			super(
				"com.drasatia.studio.core.editors.schedule."
					+ "WeeklyPatternEditorUI.AddAction");
		}

		public void actionPerformed(final ActionEvent pEvent) {

			// Unlike the initial pattern, a row added here gets only the default times; its week
			// days are left to the user.
			final WeeklyPattern pattern = new WeeklyPattern();
			pattern.setStartTime(TimeRange.DEFAULT_TIME_RANGE.getStartTime());
			pattern.setEndTime(TimeRange.DEFAULT_TIME_RANGE.getEndTime());

			mPatternTableModel.add(pattern);
		}
	}

	private static class HeaderRenderer extends DefaultTableCellRenderer {

		public Component getTableCellRendererComponent(
			final JTable pTable,
			Object pValue,
			final boolean pSelected,
			final boolean pHasFocus,
			final int pRow,
			final int pColumn) {

			final JLabel label =
				(JLabel) super.getTableCellRendererComponent(
				pTable, pValue, pSelected, pHasFocus, pRow, pColumn);

			// Header columns below the week day count are the day columns, which get a fixed 25x24
			// size and a box border open on the right. The column at that count is the time range
			// header, left aligned with padding. Any later column, the delete column, gets only a
			// left line.
			int numberOfWeekDays = WeekDay.values().length;

			if (pColumn < numberOfWeekDays) {

				label.setPreferredSize(new Dimension(25, 24));
				label.setHorizontalAlignment(SwingConstants.CENTER);
				label.setBorder(
					BorderFactory.createMatteBorder(1, 1, 1, 0, Color.BLACK));

			} else if (pColumn == numberOfWeekDays) {

				label.setHorizontalAlignment(SwingConstants.LEFT);
				label.setBorder(
					BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(1, 1, 1, 0, Color.BLACK),
						BorderFactory.createEmptyBorder(2, 2, 2, 2)));

			} else {
				label.setBorder(
					BorderFactory.createMatteBorder(0, 1, 0, 0, Color.BLACK));
			}

			return label;
		}
	}

	private static class FocusNextComponentAction extends StudioAction {

		private static final String KEY =
			"com.drasatia.studio.core.editors.schedule."
				+ "WeeklyPatternEditorUI.FocusNextComponentAction";

		public FocusNextComponentAction() {
			super(KEY);
		}

		@Override
		public void actionPerformed(ActionEvent pEvent) {
			// Asks the focus manager to move on; it consults the panel's
			// WeeklyFocusTraversalPolicy for the target.
			KeyboardFocusManager
				.getCurrentKeyboardFocusManager()
				.focusNextComponent();
		}
	}

	private static class FocusPreviousComponentAction extends StudioAction {

		private static final String KEY =
			"com.drasatia.studio.core.editors.schedule."
				+ "WeeklyPatternEditorUI.FocusPreviousComponentAction";

		public FocusPreviousComponentAction() {
			super(KEY);
		}

		@Override
		public void actionPerformed(ActionEvent pEvent) {
			KeyboardFocusManager
				.getCurrentKeyboardFocusManager()
				.focusPreviousComponent();
		}
	}

	private class WeeklyFocusTraversalPolicy
		extends DefaultFocusTraversalPolicy {

		/**
		 * Set while editCellAt or stopCellEditing calls into the table. Any call back into this
		 * policy during that time then starts or stops no further edit, which guards against
		 * recursion.
		 */
		private boolean mIgnoreEdit = false;

		@Override
		public Component getFirstComponent(final Container aContainer) {
			return mIntervalTextField;
		}

		@Override
		public Component getLastComponent(final Container aContainer) {
			return mAddButton;
		}

		@Override
		public Component getDefaultComponent(final Container aContainer) {
			return mIntervalTextField;
		}

		@Override
		public Component getComponentAfter(
			final Container pContainer,
			final Component pComponent) {

			// Steps with getNextComponent until a component passes accept, stopping on null, on a
			// return to the starting component, or on one already seen, so a cycle of rejected
			// components cannot loop forever.
			List<Component> traversed = new ArrayList<Component>();
			Component component = getNextComponent(pContainer, pComponent);

			while (
				(component != null)
					&&
				(component != pComponent)
					&&
				(!accept(component))
					&&
				(!traversed.contains(component))) {

				traversed.add(component);
				component = getNextComponent(pContainer, component);
			}

			return component;
		}

		@Override
		public Component getComponentBefore(
			final Container pContainer,
			final Component pComponent) {

			// Mirror of getComponentAfter, stepping backwards with getPreviousComponent under the
			// same three stop conditions.
			List<Component> traversed = new ArrayList<Component>();
			Component component = getPreviousComponent(pContainer, pComponent);

			while (
				(component != null)
					&&
				(component != pComponent)
					&&
				(!accept(component))
					&&
				(!traversed.contains(component))) {

				traversed.add(component);
				component = getPreviousComponent(pContainer, component);
			}

			return component;
		}

		private Component getNextComponent(
			final Container pContainer, final Component pComponent) {

			Component result = null;

			// Leaving the interval field begins editing the time range of row 0, unless a time
			// range edit is already open, then focuses its start time.
			if (pComponent == mIntervalTextField) {

				if (!mIgnoreEdit) {

					if (mPatternTable.getEditorComponent() !=
						mTimeRangeEditorComponent) {

						editCellAt(0, 7);
					}
				}

				result = mStartTimeEditorComponent;

			} else if (pComponent == mStartTimeEditorComponent) {

				result = mEndTimeEditorComponent;

			} else if (pComponent == mEndTimeEditorComponent) {

				// From the end time the edit moves down one row, e.g. with 3 rows while editing
				// row 1 it edits row 2; from the last row it stops editing and goes to the add
				// link. With no edit open, getEditingRow is -1, which equals getRowCount() - 1
				// only for an empty table.
				int row = mPatternTable.getEditingRow();

				if (row == mPatternTable.getRowCount() - 1) {

					stopCellEditing();
					result = mAddButton;

				} else {

					editCellAt(row + 1, 7);
					result = mStartTimeEditorComponent;
				}

			} else {
				// Components the policy does not handle itself, such as the add link, use the
				// default container order.
				result = super.getComponentAfter(pContainer, pComponent);
			}

			return result;
		}

		private Component getPreviousComponent(
			final Container pContainer, final Component pComponent) {

			Component result = null;

			// Shift+Tab from the add link opens the last row's time range, unless a time range
			// edit is already open, and lands on its end time.
			if (pComponent == mAddButton) {

				if (!mIgnoreEdit) {

					if (mPatternTable.getEditorComponent() !=
						mTimeRangeEditorComponent) {

						editCellAt(mPatternTable.getRowCount() - 1, 7);
					}
				}

				result = mEndTimeEditorComponent;

			} else if (pComponent == mEndTimeEditorComponent) {

				result = mStartTimeEditorComponent;

			} else if (pComponent == mStartTimeEditorComponent) {

				// From a start time the edit moves up one row to its end time. Row 0 instead ends
				// editing and returns to the interval field.
				int row = mPatternTable.getEditingRow();

				if (row == 0) {

					stopCellEditing();
					result = mIntervalTextField;

				} else {

					editCellAt(row - 1, 7);
					result = mEndTimeEditorComponent;
				}

			} else {
				result = super.getComponentBefore(pContainer, pComponent);
			}

			return result;
		}

		/**
		 * Any current edit is stopped first so its value is committed before another row opens.
		 * The flag is cleared in finally, so an exception from the table cannot leave the policy
		 * ignoring later edits.
		 */
		private void editCellAt(final int pRow, final int pColumn) {

			stopCellEditing();

			if (!mIgnoreEdit) {

				mIgnoreEdit = true;

				try {
					mPatternTable.editCellAt(pRow, pColumn);
				} finally {
					mIgnoreEdit = false;
				}
			}
		}

		/**
		 * Acts only while the table reports an editing row, and always stops the shared time range
		 * editor, the only editor this policy opens.
		 */
		private void stopCellEditing() {

			if (!mIgnoreEdit) {

				if (mPatternTable.getEditingRow() != -1) {

					mIgnoreEdit = true;

					try {
						mTimeRangeCellEditor.stopCellEditing();
					} finally {
						mIgnoreEdit = false;
					}
				}
			}
		}
	}
}
