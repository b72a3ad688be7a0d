/*
 * Swing panel that shows the inboxes of one section in a combo box and a wrapping list that share
 * one model and one selection. The centre table shows the items of the selected inbox. setSection
 * clears the model, listens for changes to the section's inboxes and calls reschedule. After a
 * one-second quiet period, reschedule registers a fetch task factory with DefaultTaskScheduler;
 * the fetch fills the model. intervalAdded wires listeners onto each new inbox and selects the
 * blank-named default inbox. Every selection change ends in updateSelectedInbox, which rebinds the
 * table. The init methods depend on each other: initModels must run before initCommands and
 * initComponents, and initCommands and initComponents before initListeners.
 */
package com.drasatia.studio.core.inbox;

import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.common.util.Pair;
import com.drasatia.domain.Constraint;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.Link;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.itemlist.DeleteItemListItemsAction;
import com.drasatia.studio.core.itemlist.ItemList;
import com.drasatia.studio.core.itemlist.ItemListTransferHandler;
import com.drasatia.studio.core.schedule.DefaultTaskScheduler;
import com.drasatia.studio.core.schedule.TaskScheduler;
import com.drasatia.studio.core.search.DefaultResultList;
import com.drasatia.studio.core.search.ResultList;
import com.drasatia.studio.core.search.ViewSelectorPanel;
import com.drasatia.studio.core.tasks.DeleteContentTask;
import com.drasatia.studio.core.tasks.SaveContentTask;
import com.drasatia.swing.ArrayListComboBoxModel;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.NoSelectionModel;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.dialog.StandardDialogConfiguration;
import com.drasatia.swing.dialog.StandardDialogs;
import com.drasatia.swing.dialog.StandardDialogs.Result;
import com.jgoodies.forms.builder.ButtonBarBuilder2;
import com.jgoodies.forms.factories.Borders;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map.Entry;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.DropMode;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JList.DropLocation;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter.SortKey;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.math.NumberUtils;
import org.jdesktop.application.Application;
import org.jdesktop.application.Task;
import org.jdesktop.application.TaskEvent;
import org.jdesktop.application.TaskListener;
import org.jdesktop.application.session.PropertySupport;

public class InboxPanelUI extends JPanel implements UIInitSequence {

  /**
   * Key under which the fetch task factory is registered with DefaultTaskScheduler; removing it
   * under this key cancels the periodic fetch.
   */
  public static final String SCHEDULED_FETCH_INBOXES_TASK_PID = "com.drasatia.studio.core.inbox.InboxPanelUI.FetchInboxesForSectionTask.pid";

  private static final String RESOURCE_PREFIX = InboxPanelUI.class.getName();

  /**
   * Sentinel value used as the prototype cell for the list and the combo, so the renderers size
   * cells from fixed placeholder text instead of a real inbox.
   */
  private static final Object PROTOTYPE = new Object();

  /**
   * Column index used for the initial descending sort key of the item table.
   */
  private static final int DATE_COLUMN_INDEX = 4;

  /**
   * Fetch interval in milliseconds, taken from the system property RESOURCE_PREFIX +
   * ".refreshInterval". A missing or unparsable value gives 5000, and any value below 1000 is
   * raised to 1000: "300" gives 1000, "abc" gives 5000, "8000" gives 8000.
   */
  private static final int SYNC_INTERVAL = Math.max(1000,
      NumberUtils.toInt(System.getProperty(RESOURCE_PREFIX + ".refreshInterval"), 1000 * 5));

  private JLabel mCurrentInboxLabel;

  private ListSelectionAndComboBoxModel mModel;

  private ResultList mSelectedInbox;

  private ViewSelectorPanel mViewSelectorPanel;

  private Content mSection;

  private DefaultUndoManager mUndoManager;

  private JList mInboxList;

  private JComboBox mInboxCombo;

  private ListDataListener mRepaintTrigger;

  private ListModel mEmptyModel;

  private JPopupMenu mInboxPopup;

  private Action mRenameAction;

  private Action mDeleteAction;

  private Action mNewInboxAction;

  private PropertyChangeListener mInboxesListener;

  private PropertyChangeListener mContentFetchedListener;

  private Timer mTimer;

  {
    // Null means no quiet-period timer is pending; reschedule and the timer's own action keep this
    // true.
    mTimer = null;
  }

  static {
    // Saves the table's sort keys in session storage as a flat list of alternating column and
    // SortOrder values.
    Application.getInstance().getContext().getSessionStorage().putProperty(
        InboxPanelUI.class, new PropertySupport() {
          public Object getSessionState(Component pComponent) {
            Object retval;

            retval = null;

            if (pComponent instanceof InboxPanelUI) {
              InboxPanelUI panel;

              panel = (InboxPanelUI) pComponent;

              List<? extends SortKey> sortKeys;
              // Each sort key adds two entries, so the key (4, DESCENDING) is stored as [4,
              // DESCENDING]; components of any other type store null.
              sortKeys = panel.mSelectedInbox.getRowSorter().getSortKeys();
              List<Object> retval2;
              retval2 = new ArrayList<Object>(sortKeys.size() * 2);

              for (SortKey k : sortKeys) {
                retval2.add(k.getColumn());
                retval2.add(k.getSortOrder());
              }

              retval = retval2;
            }

            return retval;
          }

          public void setSessionState(Component pComponent, Object pStateObject) {
            if (pComponent instanceof InboxPanelUI && pStateObject instanceof List<?>) {
              InboxPanelUI panel;

              panel = (InboxPanelUI) pComponent;

              List<?> retState;

              retState = (List<?>) pStateObject;

              List<SortKey> sortKeys;
              sortKeys = new ArrayList<SortKey>();

              // Reads the list in pairs (i-1, i). A trailing odd element is ignored, and pairs
              // whose types do not match are skipped: [4, DESCENDING, "x"] restores a single key.
              for (int i = 1; i < retState.size(); i += 2) {
                Object column;
                Object sortOrder;

                column = retState.get(i - 1);
                sortOrder = retState.get(i);

                if (column instanceof Integer && sortOrder instanceof SortOrder) {
                  sortKeys.add(new SortKey((Integer) column, (SortOrder) sortOrder));
                }
              }

              // A list with no valid pairs sets an empty key list, which removes any sorting.
              panel.mSelectedInbox.getRowSorter().setSortKeys(sortKeys);
            }
          }
        });
  }

  public InboxPanelUI() {
    setName(RESOURCE_PREFIX);
    SwingHelper.initialize(this);
  }

  /**
   * Both the combo and the inbox list are built on this single model in initComponents, and
   * initCommands uses it too, so it has to exist first.
   */
  public void initModels() {
    mModel = new ListSelectionAndComboBoxModel();
  }

  public void initCommands() {
    // Renames the inbox currently selected in the combo. The input dialog is pre-filled with the
    // current name, and an accepted value goes to saveInboxContent, which checks it against the
    // name constraints before saving.
    mRenameAction = new ConfiguredAction(RESOURCE_PREFIX + ".rename") {
      public void actionPerformed(ActionEvent pEvent) {

        ItemList inbox;
        inbox = (ItemList) mInboxCombo.getSelectedItem();
        String currentName;
        currentName = getInboxName(inbox);

        StandardDialogConfiguration config = new StandardDialogConfiguration(
            ContentStudio.getInstance().getContext().getResourceMap(),
            RESOURCE_PREFIX + ".RenameInboxAction", new String[] { currentName }, //
            new String[0], new String[0], currentName);

        Pair<Result, String> entry = StandardDialogs.showInputDialog(null, config);

        // The dialog result is compared by its string form against "ACCEPT"; any other result
        // leaves the inbox unchanged.
        if (entry.getKey().toString().equals("ACCEPT")) {
          Content inboxContent;
          inboxContent = inbox.getContent();
          saveInboxContent(entry.getValue(), inboxContent);
        }
      }
    };

    // After confirmation, deletes the selected inbox's content through a DeleteContentTask, using
    // the inbox URI from the content service.
    mDeleteAction = new ConfiguredAction(RESOURCE_PREFIX + ".delete") {
      public void actionPerformed(ActionEvent pEvent) {
        final ItemList inbox;
        inbox = (ItemList) mInboxCombo.getSelectedItem();

        final DrasatiaContentService contentService;
        contentService = ContentStudio.getInstance().getContentService();

        String currentName = getInboxName(inbox);
        StandardDialogConfiguration config = new StandardDialogConfiguration(ContentStudio
            .getInstance().getContext().getResourceMap(), RESOURCE_PREFIX
            + ".DeleteInboxAction", new String[] { currentName }, new String[0], //
            new String[0], currentName);

        Result result = StandardDialogs.showConfirmMessageDialog(null, config);

        if (result != Result.ACCEPT) {
          return;
        }

        final URI inboxURI;
        inboxURI = contentService.getContentURI(inbox.getContent());

        DeleteContentTask deleteTask;
        deleteTask = new DeleteContentTask(Arrays.asList(new URI[] { inboxURI }), null);
        deleteTask.addTaskListener(new TaskListener.Adapter<List<URI>, Void>() {
          public void succeeded(TaskEvent<List<URI>> pEvent) {
            // Moves the selection only when the deleted URI is reported and the same inbox is
            // still selected. With 3 inboxes, deleting index 1 first selects index 2, which
            // becomes index 1 after removal. Deleting index 2 gives 3 >= 3, so the selection is
            // cleared.
            if (pEvent.getValue().contains(inboxURI) && inbox == mInboxCombo.getSelectedItem()) {
              int newSelectedIndex;
              newSelectedIndex = mInboxCombo.getSelectedIndex() + 1;

              if (newSelectedIndex >= mModel.size()) {
                mModel.setSelectedItem(null);
              } else {
                mModel.getSelectionModel().setSelectionInterval(
                    newSelectedIndex, newSelectedIndex);
              }
            }

            // Runs on every successful completion, even when the returned list does not contain
            // the inbox URI.
            mModel.remove(inbox);
          }
        });

        deleteTask.execute(ContentStudio.getInstance().getContext().getTaskService());
      }
    };

    // Creates a new inbox content. Its PARENT is copied from the first inbox in the model, so the
    // model must hold at least one inbox when this runs.
    mNewInboxAction = new ConfiguredAction("com.drasatia.studio.core.section.CreateNewInboxAction") {
      public void actionPerformed(ActionEvent pEvent) {
        StandardDialogConfiguration config = new StandardDialogConfiguration(ContentStudio
            .getInstance().getContext().getResourceMap(),
            "com.drasatia.studio.core.section.CreateNewInboxAction", new String[0],
            new String[0], new String[0]);

        Pair<Result, String> entry = StandardDialogs.showInputDialog(InboxPanelUI.this, config);

        if (entry.getKey().toString().equals("ACCEPT")) {
          Content newInbox = new Content(ContentStudio.getInstance().getMetadata()
              .getContentDescriptor("com.drasatia.inbox"));
          newInbox.setProperty(ContentDescriptorArchetypes.PARENT, mModel.get(0).getContent()
              .getProperty(ContentDescriptorArchetypes.PARENT));

          saveInboxContent(entry.getValue(), newInbox);
        }
      }
    };

    // Registered under these keys; the popup built in initComponents adds the delegating actions
    // that ContentStudio returns for the same keys.
    getActionMap().put("rename", mRenameAction);
    getActionMap().put("deleteContent", mDeleteAction);

  }

  public void initComponents() {
    this.setOpaque(false);

    mCurrentInboxLabel = new JLabel();
    mCurrentInboxLabel.setName(RESOURCE_PREFIX + ".selectedSectionInbox");

    mSelectedInbox = new DefaultResultList(RESOURCE_PREFIX + ".selectedInbox");
    // The row sorter must exist before setting the initial sort on column DATE_COLUMN_INDEX,
    // newest values first.
    mSelectedInbox.setAutoCreateRowSorter(true);

    mSelectedInbox.getRowSorter().setSortKeys(
        Arrays.asList(new SortKey[] { new SortKey(DATE_COLUMN_INDEX, SortOrder.DESCENDING) }));

    // Support drag from the Element List
    mSelectedInbox.setDragEnabled(true);
    mSelectedInbox.setDropMode(DropMode.INSERT);
    // Keeps the table's initial model so updateSelectedInbox can restore it when no inbox is
    // selected.
    mEmptyModel = mSelectedInbox.getListTableModel();
    mViewSelectorPanel = mSelectedInbox.getViewSelectorPanel();

    // Shares mModel with the combo created below. Giving the list the model's own selection model
    // makes a click on a cell change the combo's selected item as well.
    mInboxList = ComponentFactory.getInstance().createList(mModel);
    mInboxList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
    // With HORIZONTAL_WRAP, -1 lets the list fit as many cells per row as its width allows.
    mInboxList.setVisibleRowCount(-1);
    mInboxList.setSelectionModel(mModel.getSelectionModel());
    mInboxList.setPrototypeCellValue(PROTOTYPE);
    mInboxList.setCellRenderer(new InboxListCellRenderer());
    // Inboxes can receive drops on a cell, but cannot be dragged out.
    mInboxList.setTransferHandler(new InboxTransferHandler(false));
    mInboxList.setDropMode(DropMode.ON);

    // Don't support drag to the Element List
    mInboxList.setDragEnabled(false);

    mInboxList.setBorder(new MatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));

    // --- inbox combo box

    mInboxCombo = new JComboBox(mModel);
    // the combo-box shall not steal away focus
    mInboxCombo.setRequestFocusEnabled(false);

    mInboxCombo.setRenderer(new InboxComboCellRenderer());
    // Sizes the combo from the placeholder text instead of the longest inbox name.
    mInboxCombo.setPrototypeDisplayValue(PROTOTYPE);
    
    // --- inbox operations popup menu
    mInboxPopup = new JPopupMenu();
    // The new-inbox action is added directly, while rename and delete come from the delegating
    // actions under the keys registered in initCommands.
    mInboxPopup.add(mNewInboxAction);
    mInboxPopup.add(ContentStudio.getInstance().getDelegatingActions().get("rename"));
    mInboxPopup.add(ContentStudio.getInstance().getDelegatingActions().get("deleteContent"));
    setComponentPopupMenu(mInboxPopup);
    mInboxList.setComponentPopupMenu(mInboxPopup);
  }

  public void initListeners() {
    // Ignores intermediate adjusting events, so the table is rebound once per completed selection
    // change.
    mModel.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent pEvent) {
        if (!pEvent.getValueIsAdjusting()) {
          updateSelectedInbox();
        }
      }
    });

    // Not attached here; intervalAdded adds it to each inbox's item model so a change in any inbox
    // repaints that inbox's cell.
    mRepaintTrigger = new InboxRepaintTrigger(mInboxList, mInboxCombo);

    mContentFetchedListener = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent pEvent) {
        // Clears the table's loading state only when the ResultList that fired "end" belongs to
        // the selected inbox. The two are compared by hashCode; an "end" from any other inbox is
        // ignored.
        if (pEvent.getPropertyName().equals("end")) {
          ItemList selectedItemList;
          selectedItemList = (ItemList) mInboxCombo.getSelectedItem();
          ResultList sourceResultList;
          sourceResultList = (ResultList) pEvent.getSource();

          if (selectedItemList != null
              && selectedItemList.getResultList().hashCode() == sourceResultList.hashCode()) {
            mSelectedInbox.setLoading(false);
          }
        }
      }
    };

    mModel.addListDataListener(new ListDataListener() {
      public void intervalAdded(ListDataEvent pEvent) {
        final ListSelectionAndComboBoxModel model;
        model = (ListSelectionAndComboBoxModel) pEvent.getSource();

        // The event's index range is inclusive, so +1 is needed for subList: adding inboxes at
        // 0..2 handles subList(0, 3).
        for (final ItemList inbox : model.subList(pEvent.getIndex0(), pEvent.getIndex1() + 1)) {
          inbox.getModel().addListDataListener(mRepaintTrigger);
          inbox.getResultList().addPropertyChangeListener(mContentFetchedListener);

          // A blank-named inbox is the default. Selecting it and enabling the controls is posted
          // with invokeLater so it runs after the current add event has been delivered.
          if (isDefaultInbox(inbox)) {
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                mModel.setSelectedItem(inbox);
                setInboxSelectionEnabled(true);
              }
            });
          }
        }
      }

      // Listeners added in intervalAdded stay on removed inboxes.
      public void intervalRemoved(ListDataEvent e) {
      }

      public void contentsChanged(ListDataEvent pEvent) {
        // Only a change event with both indices -1 is accepted; any other range throws
        // IllegalStateException. An accepted event rebinds the table to the current selected item.
        if (pEvent.getIndex0() != -1 || pEvent.getIndex1() != -1) {
          throw new IllegalStateException("unexpected");
        }

        updateSelectedInbox();
      }
    });

    mInboxList.addHierarchyBoundsListener(new HierarchyBoundsAdapter() {
      public void ancestorResized(HierarchyEvent e) {
        JList list;
        list = (JList) e.getComponent();

        Component rendererComponent;
        // Renders the prototype to measure one cell. Columns = min(width / preferred width, inbox
        // count): a width of 600, cell width 140 and 3 inboxes give min(4, 3) = 3 columns of 200.
        // One column or none, from a narrow list or an empty model, uses the full width.
        rendererComponent = list.getCellRenderer().getListCellRendererComponent(list,
            list.getPrototypeCellValue(), -1, false, false);

        int columns;
        columns = Math.min(list.getWidth() / rendererComponent.getPreferredSize().width, list
            .getModel().getSize());

        if (columns > 1) {
          list.setFixedCellWidth(list.getWidth() / columns);
        } else {
          list.setFixedCellWidth(list.getWidth());
        }
      }
    });

    // Any change to the section's inboxes property restarts the quiet period before the next
    // fetch.
    mInboxesListener = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent pEvent) {
        reschedule();
      }
    };
  }

  public void initLayout() {

    // --- top panel

    this.setLayout(new BorderLayout());

    // Top row: the label, a combo that takes the spare width, and the view selector.
    ButtonBarBuilder2 builder = new ButtonBarBuilder2();

    builder.addFixed(mCurrentInboxLabel);
    builder.addRelatedGap();
    builder.addGrowing(mInboxCombo);
    builder.addRelatedGap();
    builder.addFixed(mViewSelectorPanel);
    builder.setOpaque(false);
    builder.setBorder(Borders.DLU2_BORDER);

    add(builder.getPanel(), BorderLayout.NORTH);

    // --- center

    add(ComponentFactory.getInstance().createVerticalScroll(mSelectedInbox), BorderLayout.CENTER);

    // --- bottom panel

    JViewport bottom = new JViewport();
    bottom.setOpaque(false);
    bottom.setView(mInboxList);
    mInboxList.setOpaque(false);

    add(bottom, BorderLayout.SOUTH);
  }

  /**
   * The panel starts with nothing bound and the inbox controls disabled; they are enabled again
   * only when a default inbox arrives in intervalAdded.
   */
  public void initState() {
    updateSelectedInbox();
    setInboxSelectionEnabled(false);
  }

  public JComponent getRootComponent() {
    return this;
  }

  /**
   * Controls stay disabled until the default inbox of the new section is added. The previous
   * section loses its inboxes listener and its undo history, and undo and redo are rebound to the
   * new section's undo manager, or set to null when the section is null.
   */
  public void setSection(Content pSection) {
    setInboxSelectionEnabled(false);

    if (mSection != null) {
      mSection.removePropertyChangeListener(ContentDescriptorArchetypes.INBOXES.getName(),
          mInboxesListener);

      if (mUndoManager != null) {
        mUndoManager.discardAllEdits();
      }
    }

    mSection = pSection;

    if (mSection != null) {
      mUndoManager = DefaultUndoManager.getDefaultUndoManager(mSection);
      getActionMap().put("undo", mUndoManager.getUndoAction());
      getActionMap().put("redo", mUndoManager.getRedoAction());
    } else {
      mUndoManager = null;
      getActionMap().put("undo", null);
      getActionMap().put("redo", null);
    }

    // Clearing the selection before the contents makes the table fall back to the empty model
    // before the inboxes go away.
    mModel.setSelectedItem(null);
    mModel.clear();

    // A non-section content fails Validate with IllegalArgumentException, after the model is
    // already cleared and before any listener is attached.
    if (mSection != null) {
      Validate.isTrue("com.drasatia.section".equals(
          mSection.getDescriptor().getContentType()),
          "The given Content has an invalid content type. Was: " + mSection.getDescriptor().getContentType() + ", expected: " +
              "com.drasatia.section");

      mSection.addPropertyChangeListener(ContentDescriptorArchetypes.INBOXES.getName(),
          mInboxesListener);

      reschedule();
    } else {
      // With no section, the periodic fetch is removed and no new one is scheduled.
      DefaultTaskScheduler.getInstance().remove(SCHEDULED_FETCH_INBOXES_TASK_PID, true);
    }

    // The table shows loading until the selected inbox's ResultList fires "end".
    mSelectedInbox.setLoading(true);

    // and now wait for the mSection.addPropertyChangeListener()
    // to pull us from the limbo.
  }

  /**
   * Debounces fetches: it cancels the scheduled factory and restarts a one-shot 1000 ms timer, and
   * only when the timer fires is the factory scheduled with SYNC_INTERVAL. Calls at 0 s and 0.6 s
   * lead to scheduling at 1.6 s.
   */
  private void reschedule() {
    DefaultTaskScheduler.getInstance().remove(SCHEDULED_FETCH_INBOXES_TASK_PID, true);

    // resets the quieting period
    if (mTimer != null) {
      mTimer.stop();
    }

    mTimer = new Timer(1000, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The factory captures the mSection and mModel current when the timer fires.
        DefaultTaskScheduler.getInstance().schedule(SCHEDULED_FETCH_INBOXES_TASK_PID,
            new ScheduledFetchInboxesForSectionTask(mSection, mModel), SYNC_INTERVAL);

        // The timer has fired and will not repeat, so the next reschedule has nothing to stop.
        mTimer = null;
      }
    });

    // only ticks once :-)
    mTimer.setRepeats(false);
    mTimer.start();

    mSelectedInbox.setLoading(true);
  }

  /**
   * Rejects names that fail any constraint of the NAME property and shows an error dialog.
   * Otherwise it sets the name on the content before saving, so the new name shows at once.
   */
  private void saveInboxContent(String pName, Content pInboxContent) {
    if (!isValidInboxName(pInboxContent, pName)) {
      Application.getInstance().getContext().getResourceMap();

      String resourceKey = RESOURCE_PREFIX + ".invalid.inboxName";

      StandardDialogConfiguration config = new StandardDialogConfiguration(ContentStudio
          .getInstance().getContext().getResourceMap(), resourceKey, new String[0], new String[0],
          new String[0]);
      StandardDialogs.showErrorMessageDialog(null, config);
    } else {
      final String oldName = (String) pInboxContent.getProperty(ContentDescriptorArchetypes.NAME);

      // Set the modified name locally before running the task
      pInboxContent.setProperty(ContentDescriptorArchetypes.NAME, pName);

      // save the inbox under its new name.
      SaveContentTask saveTask;

      saveTask = new SaveContentTask(pInboxContent, null, pName) {
        // Restores the previous name only when it was non-blank, so a new inbox or the blank
        // default inbox keeps the rejected name. The dialog shows the cause's message, or the
        // empty reason when there is no cause.
        protected void failed(Throwable pCause) {
          // Reset the modified name on the content
          if (StringUtils.isNotBlank(oldName)) {
            pInboxContent.setProperty(ContentDescriptorArchetypes.NAME, oldName);
          }

          String reason;
          reason = "";

          if (pCause.getCause() != null) {
            reason = pCause.getCause().getMessage();
          }

          StandardDialogConfiguration dlgConfig = new StandardDialogConfiguration(Application
              .getInstance().getContext().getResourceMap(), RESOURCE_PREFIX + ".create.failed",
              new String[] { pName }, new String[] { pName, reason }, new String[0]);
          StandardDialogs.showErrorMessageDialog(null, dlgConfig);
        }
      };

      saveTask.execute(ContentStudio.getInstance().getContext().getTaskService());
    }
  }

  /**
   * is {@code pName} a valid inbox name for the given {@code pInboxContent}?
   */
  private boolean isValidInboxName(final Content pInboxContent, String pName) {
    // A name passes only if every constraint accepts it; with no constraints, any name is valid.
    List<Constraint> constraints;

    constraints = pInboxContent.getDescriptor().getPropertyDescriptor(
        ContentDescriptorArchetypes.NAME.getName()).getConstraints();

    for (Constraint c : constraints) {
      if (!c.isValid(pName)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Null, empty and whitespace-only names all count as the default inbox.
   */
  private boolean isDefaultInbox(ItemList pInbox) {
    Validate.notNull(pInbox, "may not be null");

    final String name = (String) pInbox.getContent().getProperty(ContentDescriptorArchetypes.NAME);
    return StringUtils.isBlank(name);
  }

  private void setInboxSelectionEnabled(boolean pEnabled) {
    mSelectedInbox.setEnabled(pEnabled);
    mInboxList.setEnabled(pEnabled);
    mInboxCombo.setEnabled(pEnabled);
  }

  /**
   * Rebinds the table to the selected inbox. Sort keys are read first and reapplied at the end, so
   * the chosen ordering survives switching inboxes.
   */
  private void updateSelectedInbox() {
    ItemList selectedInbox = (ItemList) mModel.getSelectedItem();
    List<? extends SortKey> sortKeys = mSelectedInbox.getRowSorter().getSortKeys();

    if (selectedInbox == null) {
      // With no inbox: no selection, the original empty model, no drag and drop, no remove action,
      // and rename and delete disabled.
      mSelectedInbox.setSelectionModel(new NoSelectionModel());
      mSelectedInbox.setModel(mEmptyModel);
      mSelectedInbox.setTransferHandler(null);
      mSelectedInbox.getActionMap().remove("remove");

      mRenameAction.setEnabled(false);
      mDeleteAction.setEnabled(false);
      mSelectedInbox.setEnabled(false);
    } else {
      // A local ItemList bound to this UI instance backs the remove action.
      ItemList itemList;
      // The remove action works on this new ItemList, which wraps the selected inbox's content and
      // is bound to this panel's table.
      itemList = new ItemList(selectedInbox.getContent(), mSelectedInbox, RESOURCE_PREFIX, false);
      mSelectedInbox.getActionMap().put(
          "remove",
          new DeleteItemListItemsAction(RESOURCE_PREFIX, itemList));

      mSelectedInbox.setTransferHandler(new ItemListTransferHandler(selectedInbox, false));
      // Use the ItemList model and the ResultList selection model.
      mSelectedInbox.setModel(selectedInbox.getModel());
      // The table shares the selected inbox's model and its ResultList's selection model, so its
      // selection is the inbox's own.
      mSelectedInbox.setSelectionModel(selectedInbox.getResultList().getSelectionModel());
      // The default inbox can be neither renamed nor deleted.
      mRenameAction.setEnabled(!isDefaultInbox(selectedInbox));
      mDeleteAction.setEnabled(!isDefaultInbox(selectedInbox));
      mSelectedInbox.setEnabled(true);
      // Every switch to another inbox restarts the quiet period and schedules a fresh fetch.
      reschedule();
    }

    mSelectedInbox.getRowSorter().setSortsOnUpdates(true);
    mSelectedInbox.getRowSorter().setSortKeys(sortKeys);
  }

  /**
   * Null gives the "loading" resource text; a blank name gives the default inbox name resource.
   */
  private static String getInboxName(ItemList inbox) {
    if (inbox == null) {
      return ContentStudio.getInstance().getContext().getResourceMap().getString(
          "com.drasatia.studio.core.section.inboxes.loading");
    }

    String name;
    name = (String) inbox.getContent().getProperty(ContentDescriptorArchetypes.NAME);

    return name == null || name.trim().isEmpty() ? getDefaultInboxName() : name;
  }

  /**
   * Null inboxes and negative counts, which mean not yet fetched, give a single space; zero and
   * above give the number.
   */
  private static String getItemCountOf(ItemList pInbox) {
    if (pInbox == null) {
      return " ";
    }

    // We are waiting for the result list to fetch items.
    // Cheat, return nothing. This will be updated when the first items comes in.
    if (pInbox.getTransientItemCount() < 0) {
      return " ";
    }

    // It's important to return zero, so the user can see the difference between "exactly none" and
    // "not yet known".
    return Integer.toString(pInbox.getTransientItemCount());
  }

  private static String getDefaultInboxName() {
    return ContentStudio.getInstance().getContext().getResourceMap().getString(
        "com.drasatia.studio.core.section.inboxes.default");
  }

  /**
   * Repaints only the cell of the inbox whose item model fired, plus the whole combo. The search
   * stops at the first match, and an event from a model not in the list repaints nothing.
   */
  private static final class InboxRepaintTrigger implements ListDataListener {
    private final JList mInboxList;

    private final JComboBox mInboxCombo;

    public InboxRepaintTrigger(JList pInboxList, JComboBox pInboxCombo) {
      mInboxList = pInboxList;
      mInboxCombo = pInboxCombo;
    }

    public void contentsChanged(ListDataEvent pEvent) {
      inboxChanged(pEvent.getSource());
    }

    public void intervalAdded(ListDataEvent pEvent) {
      inboxChanged(pEvent.getSource());
    }

    public void intervalRemoved(ListDataEvent pEvent) {
      inboxChanged(pEvent.getSource());
    }

    private void inboxChanged(Object pSource) {
      ListModel model;
      model = mInboxList.getModel();

      for (int i = 0; i < model.getSize(); ++i) {
        ItemList e;
        e = (ItemList) model.getElementAt(i);

        if (e.getModel() == pSource) {
          Rectangle dirtyInbox;
          dirtyInbox = mInboxList.getCellBounds(i, i);
          mInboxList.repaint(dirtyInbox);
          mInboxCombo.repaint();

          break;
        }
      }
    }
  }

  /**
   * Adds a light grey line on the right and bottom of each cell, so the wrapped cells form a grid.
   */
  private static final class InboxListCellRenderer extends AbstractInboxCellRenderer {

    public JComponent getListCellRendererComponent(JList pList, Object pValue, int pIndex,
        boolean pIsSelected, boolean pCellHasFocus) {
      JComponent c;
      c = super.getListCellRendererComponent(pList, pValue, pIndex, pIsSelected,
          pCellHasFocus);
      c
          .setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 1,
              Color.LIGHT_GRAY), Borders.DLU2_BORDER));

      return c;
    }
  }

  /**
   * Sets the prototype on whatever list the combo passes in, so its popup list is also sized from
   * the placeholder.
   */
  private static final class InboxComboCellRenderer extends AbstractInboxCellRenderer {
    public JComponent getListCellRendererComponent(JList pList, Object pValue, int pIndex,
        boolean pIsSelected, boolean pCellHasFocus) {
      pList.setPrototypeCellValue(PROTOTYPE);

      return super.getListCellRendererComponent(pList, pValue, pIndex, pIsSelected,
          pCellHasFocus);
    }
  }

  /**
   * One panel instance is reused to paint every cell. Its labels start with the same placeholder
   * text that is used for PROTOTYPE.
   */
  private static abstract class AbstractInboxCellRenderer extends JPanel implements
      ListCellRenderer {
    JLabel mInboxLabel;

    JLabel mCountLabel;

    {
      mInboxLabel = new JLabel("AAAAAA");
      mCountLabel = new JLabel("1000");
    }

    public AbstractInboxCellRenderer() {
      super(new BorderLayout());

      Font font;
      font = mInboxLabel.getFont().deriveFont(Font.BOLD);
      mInboxLabel.setFont(font);
      mCountLabel.setFont(font);

      add(mInboxLabel, BorderLayout.CENTER);
      add(mCountLabel, BorderLayout.EAST);
      setBorder(Borders.DLU2_BORDER);
    }

    public JComponent getListCellRendererComponent(JList pList, Object pValue, int pIndex,
        boolean pIsSelected, boolean pCellHasFocus) {

      // When pIndex < 0 the ComboBoxRenderer is probably asking.
      boolean isComboHeader;
      // A negative index is used for the combo's closed display area, and for the prototype
      // measurement in ancestorResized.
      isComboHeader = (pIndex < 0);

      // No SelectedInbox loaded yet, so we need some text.
      if (pValue == PROTOTYPE) {
        mInboxLabel.setText("AAAAAA");
        mCountLabel.setText("1000");
      } else {
        ItemList inbox;
        inbox = (ItemList) pValue;
        mInboxLabel.setText(getInboxName(inbox));
        mCountLabel.setText(getItemCountOf(inbox));
      }

      // The prototype and selected cells outside the combo's display area get a bold font.
      if (pValue == PROTOTYPE || (pIsSelected && !isComboHeader)) {
        Font font;
        font = mInboxLabel.getFont().deriveFont(Font.BOLD);
        mInboxLabel.setFont(font);
        mCountLabel.setFont(font);
      }

      // must be set because it can be the same when the ComboBoxRenderer is asking
      Color foreground;
      // The display area always uses the plain list foreground, even when its value is selected.
      foreground = isComboHeader ? pList.getForeground()
          : (pIsSelected ? pList.getSelectionForeground() : pList.getForeground());
      mInboxLabel.setForeground(foreground);
      mCountLabel.setForeground(foreground);

      // The display area is left transparent so the combo's own background shows through.
      setOpaque(!isComboHeader);

      DropLocation dropLocation;
      dropLocation = pList.getDropLocation();

      // The cell under an active drop is painted orange; this takes priority over the selection
      // colours.
      if (dropLocation != null && dropLocation.getIndex() == pIndex) {
        setBackground(Color.ORANGE);
        setForeground(pList.getForeground());
      } else if (pIsSelected) {
        setBackground(pList.getSelectionBackground());
        setForeground(pList.getSelectionForeground());
      } else {
        setBackground(pList.getBackground());
        setForeground(pList.getForeground());
      }

      return this;
    }

    public boolean isVisible() {
      return false;
    }
  }

  /**
   * Returns no Task when the {@link InboxPanelUI} isn't visible.
   */
  private class ScheduledFetchInboxesForSectionTask implements TaskScheduler.TaskFactory {

    /**
     * Section and model are fixed when the factory is created by reschedule.
     */
    private final Content mSection;

    private final ArrayListComboBoxModel<ItemList> mInboxes;

    public ScheduledFetchInboxesForSectionTask(Content pSection,
        ArrayListComboBoxModel<ItemList> pInboxes) {
      mSection = pSection;
      mInboxes = pInboxes;
    }

    /**
     * Walks up the parent chain and stops at the first container that is not visible. If one is
     * found, no task is returned; a task is created only when the panel and all its ancestors are
     * visible.
     */
    public Task createTask() {
      Container item;

      for (item = InboxPanelUI.this; item != null && item.isVisible(); item = item.getParent());

      if (item != null) {
        return null;
      }

      FetchInboxesForSectionTask task;
      task = new FetchInboxesForSectionTask(mSection, mInboxes);
      task.addTaskListener(new TaskListener.Adapter<Void, Entry<Link, Content>>() {
        public void succeeded(TaskEvent<Void> pEvent) {
          // Repaints the inbox cells once the fetch succeeds.
          mInboxList.repaint();
        }
      });

      return task.getTask();
    }
  }

  /**
   * keeps a {@link ListSelectionModel} SYNCED with myself.
   */
  private static class ListSelectionAndComboBoxModel extends ArrayListComboBoxModel<ItemList> {
    /**
     * Keeps this single-selection model and the combo's selected item in step in both directions.
     * mInternalSelection stops each side from calling back into the other.
     */
    private final ListSelectionModel mSelectionModel;

    private boolean mInternalSelection;

    {
      mSelectionModel = new DefaultListSelectionModel() {
        {
          // Calls the super method directly because the override below throws.
          super.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }

        public void setSelectionMode(int pSelectionMode) {
          throw new UnsupportedOperationException("selection mode cannot be changed");
        }

        public void setSelectionInterval(int pIndex0, int pIndex1) {
          super.setSelectionInterval(pIndex0, pIndex1);

          if (mInternalSelection) {
            return;
          }

          // Indices outside the model change only the selection model and leave the combo's
          // selected item as it is.
          if (pIndex0 < 0 || pIndex0 >= size()) {
            return;
          }

          mInternalSelection = true;

          try {
            setSelectedItem(get(pIndex0));
          } finally {
            mInternalSelection = false;
          }
        }
      };

      mInternalSelection = false;
    }

    public void setSelectedItem(Object pAnItem) {
      super.setSelectedItem(pAnItem);

      if (mInternalSelection) {
        return;
      }

      mInternalSelection = true;

      try {
        int index;
        // Selects the item's position in the selection model; the flag stops setSelectionInterval
        // from setting the item again.
        index = indexOf(pAnItem);
        mSelectionModel.setSelectionInterval(index, index);
      } finally {
        mInternalSelection = false;
      }
    }

    public ListSelectionModel getSelectionModel() {
      return mSelectionModel;
    }
  }
}
