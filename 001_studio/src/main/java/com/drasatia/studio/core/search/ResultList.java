/*
 * A Swing list of search results built on ColumnList that can switch between a thumbnail, a detail
 * and a compact list view. It keeps column widths and order per view and preserves the selection
 * across reloads by matching URIs. It feeds the selection into a change-state menu, opens selected
 * items in the content editor, and persists column state through the application's session
 * storage. initComponents reads the configuration list that initModels builds, so initModels has
 * to run first. saveSelection and restoreSelection are meant to be called as a pair around a model
 * reload.
 */
package com.drasatia.studio.core.search;

import com.drasatia.client.search.DateTerm;
import com.drasatia.client.search.OpenSearchSyndEntryModel;
import com.drasatia.domain.ContentReference;
import com.drasatia.domain.OpenSearchSyndEntryReference;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.IconManager;
import com.drasatia.studio.core.editors.state.ChangeStateUI;
import com.drasatia.swing.ArrayListTableModel;
import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.columnlist.ColumnList;
import com.drasatia.swing.columnlist.ColumnListConfiguration;
import com.drasatia.swing.table.InstantTableColumnConfiguration;
import com.drasatia.swing.table.TableColumnConfiguration;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;
import com.sun.syndication.feed.synd.SyndEntryImpl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.DefaultRowSorter;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.RowSorter;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.session.PropertySupport;

/**
 * Subclasses decide whether a thumbnail view exists, and the concrete class name prefixes the
 * column resources, so each subclass gets its own column set.
 */
public abstract class ResultList extends ColumnList implements UIInitSequence {

  private static final String ACTION_OPEN_SELECTED = "com.drasatia.studio.core.search.ResultList.openSelected";
  /**
   * Packed RGB value handed only to the thumbnail renderer.
   */
  protected static final Color HIGHLIGHT_COLOR = new Color(10079487);

  private static final String VIEW_STRING_ID = "com.drasatia.studio.core.search.ResultList";
  private static final String VIEW_SELECTION_ID = "com.drasatia.studio.core.search.ResultList.ViewSelectorPanel.";

  /**
   * Appended to component names and returned by getId, which prefixes the date-field,
   * loading-message and empty-message resources.
   */
  private final String mId;
  private List<ColumnListConfiguration> mColumnListConfigurations;
  private ConfiguredAction mOpenSelectedAction;
  /**
   * Written by saveSelection and iterated by restoreSelection, so restoreSelection needs a prior
   * saveSelection call.
   */
  private List<ContentReference> mStoredSelection;
  private ChangeStateUI mChangeStateUI;
  /**
   * The anchor and lead items are remembered as items rather than indexes, so they can be found
   * again by URI after the rows move.
   */
  private ContentReference mModelAtAnchorSelectionIndex;
  private ContentReference mModelAtLeadSelectionIndex;
  /**
   * Chooses between the loading and empty messages painted when the model has no rows.
   */
  private boolean mLoading;
  protected ResourceMap mResourceMap;
  private ViewSelectorPanel mViewSelectorPanel;
  private PropertyChangeListener mViewSelectorPanelListener;
  /**
   * The active view, which stays null until the first setColumnListConfiguration; saveColumnState
   * and restoreColumnState do nothing while it is null.
   */
  private ColumnListConfiguration mConfiguration;

  static {
    // Skipped when the session storage classes are not available
    try {
      // Registers one handler for the whole class, so every ResultList's column state is saved and
      // restored with the application session.
      Application.getInstance().getContext().getSessionStorage()
              .putProperty(ResultList.class, new SessionHandler());
    }
    catch (NoClassDefFoundError ignore) {
    }
  }

  /**
   * One ColumnState per view name, filled only for views that show a table header.
   */
  private final Map<String, ColumnState> mColumnStates = new HashMap<>();

  /**
   * The id is required and the resource map is fetched before initialization because the init
   * methods read resources from it.
   */
  protected ResultList(String pId) {
    Validate.notNull(pId, "id may not be null");
    mResourceMap = Application.getInstance().getContext().getResourceMap();
    mId = pId;
    SwingHelper.initialize(this);
  }

  public JComponent getRootComponent() {
    return this;
  }

  public void initModels() {
    mColumnListConfigurations = createColumnListConfigurations();
    // The tooltip resource is a ';'-separated list, one entry per column.
    mColumnHeaderToolTips = mResourceMap.getString(getClass().getName() + ".columns.tooltips", new Object[0]).split(";");
  }

  /**
   * Reads the ';'-separated column spec keyed by the concrete class name and swaps the
   * "createdDate" token for the configured date field, so "title;createdDate" with date field
   * "published" becomes "title;published". It also installs the table model as a side effect.
   */
  private List<ColumnListConfiguration> createColumnListConfigurations() {
    String columnSpec = mResourceMap.getString(getClass().getName()
            + ".columns", new Object[0]);
    columnSpec = columnSpec.replace("createdDate", getDateField());
    String[] columns = columnSpec.split(";");
    ContentStudio contentStudio = Application
            .getInstance(ContentStudio.class);
    IconManager iconManager = new IconManager(contentStudio.getClient(),
            contentStudio.getSecondaryTaskService());
    Icon normalGenericIcon = mResourceMap
            .getIcon("com.drasatia.studio.icons.normal.content-type-generic");
    // Boolean.TRUE.equals treats a missing resource as false.
    boolean showIndex = Boolean.TRUE.equals(mResourceMap
            .getBoolean(getClass().getName() + ".columns.index"));
    boolean showLastModified = Boolean.TRUE.equals(mResourceMap
            .getBoolean(getClass().getName() + ".columns.lastModified"));
    ListThumbnailCellRenderer thumbnailRenderer = new ListThumbnailCellRenderer(
            HIGHLIGHT_COLOR,
            iconManager,
            normalGenericIcon);
    DetailsCellRenderer detailsCellRenderer = new DetailsCellRenderer(
            new DetailsCellRenderer.Configuration(showIndex, showLastModified,
                    true), iconManager);
    DetailsCellRenderer compactRenderer = new DetailsCellRenderer(
            new DetailsCellRenderer.Configuration(showIndex, false, false),
            iconManager);
    TableColumnConfiguration<ContentReference> tableColumnConfiguration = new InstantTableColumnConfiguration<>(
            ContentReference.class, columns);
    List<ColumnListConfiguration> columnListConfigurations = new ArrayList<>();
    boolean thumbnailView = hasThumbnailView();
    if (thumbnailView) {
      columnListConfigurations.add(new ColumnListConfiguration(thumbnailRenderer,
              JList.HORIZONTAL_WRAP, getStringId("view.thumbnail"),
              getString("view.thumbnail.description")));
    }
    // With thumbnails the list is [thumbnail, detail, list], and without them it is [short-detail,
    // list]. Index 1 is therefore the detail view in the first case and the compact list in the
    // second.
    String detailId = thumbnailView ? "view.detail" : "view.short-detail";
    columnListConfigurations.add(new ColumnListConfiguration(detailsCellRenderer,
            JList.VERTICAL, getStringId(detailId),
            getString(String.format("%s.description", detailId))));
    columnListConfigurations.add(new ColumnListConfiguration(compactRenderer,
            JList.VERTICAL, getStringId("view.list"),
            getString("view.list.description")));
    // This goes through the setModel override, but mConfiguration is still null here, so no column
    // state is saved or restored.
    setModel(new ArrayListTableModel(tableColumnConfiguration));
    return columnListConfigurations;
  }

  protected abstract boolean hasThumbnailView();

  public void initCommands() {
    mOpenSelectedAction = new ConfiguredAction(ACTION_OPEN_SELECTED) {

      public void actionPerformed(ActionEvent pEvent) {
        openSelectedResults();
      }
    };
    // Registered under "openSelected" because the double-click handler looks the action up by that
    // key.
    getActionMap().put("openSelected", getOpenSelectedAction());
  }

  public void initComponents() {
    setName("com.drasatia.studio.core.search.ResultList." + mId);
    putClientProperty(HOVER_BACKGROUND, UIManager.getColor("List.hoverBackground"));
    mChangeStateUI = new ChangeStateUI((ContentStudio) Application.getInstance(ContentStudio.class));
    // Starts on index 1, the same index createViewSelectorPanel selects.
    setColumnListConfiguration(mColumnListConfigurations.get(1));
    // The prototype lets JList size every cell from one empty entry instead of measuring each
    // item.
    setPrototypeCellValue(new OpenSearchSyndEntryModel(new SyndEntryImpl()));
  }

  /**
   * Returns a string which is identical to the prefix used when storing resources in the
   * ResourceMap for this class.
   *
   * @return the result.
   */
  protected String getId() {
    return mId;
  }

  /**
   * Falls back to DateTerm.DATE_FIELD when no resource exists under the id prefix. It is final, so
   * subclasses cannot change the field that createColumnListConfigurations substitutes.
   */
  protected final String getDateField() {
    String dateField = mResourceMap.getString(getId() + ".date", new Object[0]);
    if (dateField == null)
      dateField = DateTerm.DATE_FIELD;
    return dateField;
  }

  public void initListeners() {
    initializeStateChangeActions();
    SwingHelper.ensureItemUnderPopupTriggerIsSelected(this, true);
    SwingHelper.addSelectionColorFocusListener(this);
    addMouseListener(new MouseAdapter() {

      // The change-state menu is refreshed on both press and release because platforms differ in
      // which of these events is the popup trigger.
      public void mousePressed(MouseEvent pEvent) {
        if (pEvent.isPopupTrigger()) {
          mChangeStateUI.refresh();
        }
      }

      public void mouseReleased(MouseEvent pEvent) {
        if (pEvent.isPopupTrigger()) {
          mChangeStateUI.refresh();
        }
      }

      public void mouseClicked(MouseEvent pEvent) {
        if (SwingHelper.isLeftDoubleClick(pEvent)) {
          Action openSelected = getActionMap().get("openSelected");
          // The action is invoked with a null event, and openSelectedResults does not read the
          // event.
          openSelected.actionPerformed(null);
        }
      }
    });
    mViewSelectorPanelListener = new PropertyChangeListener() {

      // Switching views can replace the row sorter, so the sort keys are copied across. A list
      // sorted descending on one column stays sorted that way in the new view.
      public void propertyChange(PropertyChangeEvent pEvent) {
        DefaultRowSorter<ArrayListTableModel, Integer> rowSorter = getRowSorter();
        List<? extends RowSorter.SortKey> sortKeys = null;
        if (rowSorter != null) {
          sortKeys = rowSorter.getSortKeys();
        }
        setColumnListConfiguration((ColumnListConfiguration) pEvent.getNewValue());
        rowSorter = getRowSorter();
        if (rowSorter != null && sortKeys != null) {
          rowSorter.setSortKeys(sortKeys);
        }
      }
    };
    // When the model is replaced, the TableRowSorter is rebound so sorting and index conversion
    // use the current rows.
    addPropertyChangeListener("model", new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent pEvt) {
        DefaultRowSorter<ArrayListTableModel,Integer> rowSorter = getRowSorter();
        if (rowSorter instanceof TableRowSorter) {
          ArrayListTableModel currentModel = getListTableModel();
          if (currentModel != rowSorter.getModel())
            ((TableRowSorter) rowSorter).setModel(currentModel);
        }
      }
    });
    addColumnHeaderToolTips();
  }

  public void initLayout() {
  }

  public void initState() {
  }

  /**
   * Column state is saved before and restored after the swap, so widths and order survive a new
   * model.
   */
  public void setModel(ListModel pModel) {
    saveColumnState();
    super.setModel(pModel);
    restoreColumnState();
  }

  /**
   * Each selected item with a view URI opens in the editor container under its display name, and
   * items without one are skipped. URI.create throws IllegalArgumentException on a malformed
   * string.
   */
  public void openSelectedResults() {
    for (Object selectedListItem : getSelectedValuesList()) {
      ContentReference result = (ContentReference) selectedListItem;
      String uri = result.getViewURI();
      if (uri != null) {
        ((ContentStudio) Application.getInstance(ContentStudio.class))
                .getContentEditorContainer().open(URI.create(uri),
                result.getDisplayName());
      }
    }
  }

  private void initializeStateChangeActions() {
    setSelectedIndices(getSelectedIndices());
    addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent pEvent) {
        // Adjusting events are ignored, which also silences this listener between saveSelection
        // and restoreSelection.
        if (!pEvent.getValueIsAdjusting()) {
          List<URI> changeURIS = new ArrayList<>();
          if (getSelectedValue() != null) {
            // getSelectedValue returns the lowest selected index, so the type is compared against
            // that first selected item.
            String type = ((ContentReference) getSelectedValue())
                    .getContentType();
            boolean same = true;
            for (Object selected : getSelectedValuesList()) {
              ContentReference reference = (ContentReference) selected;
              // OpenSearch entries are included only when they report ECE content; all other
              // references are always included.
              if (!(reference instanceof OpenSearchSyndEntryReference)
                      || ((OpenSearchSyndEntryReference) reference)
                      .isECEContent()) {
                changeURIS.add(URI.create(reference.getURI()));
                if (type != null && !type.equals(reference.getContentType())) {
                  same = false;
                }
              }
            }
            // The type is passed only when every included item shares it. A null first type leaves
            // same true, so the type passed is null.
            if (!same)
              mChangeStateUI.setSelection(changeURIS);
            else
              mChangeStateUI.setSelection(changeURIS, type);
          } else {
            // An empty selection clears the change-state UI with null.
            mChangeStateUI.setSelection(null);
          }
        }
      }
    });
  }

  public ConfiguredAction getOpenSelectedAction() {
    return mOpenSelectedAction;
  }

  public Action getAddRelationsAction() {
    // The base class offers no add-relations action.
    return null;
  }

  public ChangeStateUI getChangeStateUI() {
    return mChangeStateUI;
  }

  public JMenu getChangeStatesMenu() {
    return mChangeStateUI.getRootComponent();
  }

  /**
   * The panel is created on the first call and reused afterwards.
   */
  public ViewSelectorPanel getViewSelectorPanel() {
    if (mViewSelectorPanel == null) {
      createViewSelectorPanel();
    }
    return mViewSelectorPanel;
  }

  private void createViewSelectorPanel() {
    // Each entry maps a view name to its configuration, and the panel hands that configuration
    // back as the new value of its "selection" events.
    List<Map.Entry<String, Object>> viewTemplates = new ArrayList<>(
            mColumnListConfigurations.size());
    for (ColumnListConfiguration configuration : mColumnListConfigurations) {
      viewTemplates.add(new AbstractMap.SimpleEntry<String, Object>(
              configuration.getName(), configuration));
    }
    mViewSelectorPanel = new ViewSelectorPanel(viewTemplates);
    mViewSelectorPanel.setName("com.drasatia.studio.core.search.ResultList.ViewSelectorPanel."
            + mId);
    // The listener is added before button 1 is selected, which matches the view set in
    // initComponents.
    mViewSelectorPanel.addPropertyChangeListener("selection",
            mViewSelectorPanelListener);
    mViewSelectorPanel.setSelectedButton(1);
  }

  protected String getStringId(String pId) {
    // getStringId("view.list") gives
    // "com.drasatia.studio.core.search.ResultList.ViewSelectorPanel.view.list".
    return VIEW_SELECTION_ID + pId;
  }

  protected String getString(String pKey) {
    // getString("view.list.description") reads the key
    // "com.drasatia.studio.core.search.ResultList.view.list.description".
    return getString(VIEW_STRING_ID, pKey);
  }

  protected Icon getIcon(String pKey) {
    return Application.getInstance().getContext().getResourceMap()
            .getIcon(VIEW_STRING_ID + "." + pKey);
  }

  protected String getString(String pPrefix, String pKey) {
    return Application.getInstance().getContext().getResourceMap().getString(
            pPrefix + "." + pKey, new Object[0]);
  }

  /**
   * The outgoing view's column state is stored under its own name before mConfiguration changes,
   * and the incoming view's state is then restored.
   */
  private void setColumnListConfiguration(
          ColumnListConfiguration pConfiguration) {
    Validate.notNull(pConfiguration, "ColumnListConfiguration may not be null");
    saveColumnState();
    mConfiguration = pConfiguration;
    restoreColumnState();
    // A visible row count of zero lets a HORIZONTAL_WRAP list wrap cells to fill the available
    // width.
    setVisibleRowCount(0);
    setLayoutOrientation(pConfiguration.getOrientation());
    // The parent is taken to be a viewport inside a scroll pane. This only runs once the list has
    // been added, and the header is shown only for header views.
    if (getParent() != null) {
      JScrollPane scrollPane = (JScrollPane) getParent().getParent();
      scrollPane.setColumnHeaderView(pConfiguration.isHeaderVisible()
              ? getTableHeader()
              : null);
    }
    setCellRenderer(pConfiguration.getListCellRenderer());
    // In column mode each table renderer is installed by its position in the list.
    if (pConfiguration.getType() == ColumnListConfiguration.ConfigurationType.COLUMN_MODE) {
      setSpanCellRenderer(pConfiguration.getSpanCellRenderer());
      List<TableCellRenderer> tableCellRenderers = pConfiguration.getColumnCellRenderers();
      for (int i = 0; i < tableCellRenderers.size(); i++) {
        TableCellRenderer tableCellRenderer = tableCellRenderers.get(i);
        setColumnCellRenderer(i, tableCellRenderer);
      }
    }
    // The prototype is set again after the renderer change so cell sizes are recomputed with the
    // new renderer.
    setPrototypeCellValue(new OpenSearchSyndEntryModel(new SyndEntryImpl()));
  }

  private void saveColumnState() {
    if (mConfiguration != null && mConfiguration.isHeaderVisible()) {
      mColumnStates.put(mConfiguration.getName(), getColumnState());
    }
  }

  /**
   * Sizes from the configuration's column spec are applied first, and any stored state then
   * overrides them.
   */
  private void restoreColumnState() {
    if (mConfiguration != null && mConfiguration.isHeaderVisible()) {
      String columnSpecs = mConfiguration.getColumnSpecs();
      if (columnSpecs != null) {
        SwingHelper.configureColumnSizes(getTableHeader(), columnSpecs);
      }
      ColumnState columnState = mColumnStates.get(mConfiguration.getName());
      if (columnState != null) {
        setColumnState(columnState);
      }
    }
  }

  /**
   * For each model column it records the view position and the width of the column shown there.
   */
  private ColumnState getColumnState() {
    ColumnState columnState = new ColumnState();
    JTable table = getTableHeader().getTable();
    TableColumnModel columnModel = getColumnModel();
    for (int modelIndex = 0; modelIndex < columnModel.getColumnCount(); modelIndex++) {
      int viewIndex = table.convertColumnIndexToView(modelIndex);
      TableColumn column = columnModel.getColumn(viewIndex);
      columnState.setColumnWidth(modelIndex, column.getWidth());
      columnState.setViewIndex(modelIndex, viewIndex);
    }
    return columnState;
  }

  /**
   * It walks view positions from left to right and moves the column that belongs at each one into
   * place. With model 0 stored at view 1 and model 1 at view 0, step 0 moves model 1 from view 1
   * to view 0.
   */
  private void setColumnState(ColumnState pColumnState) {
    JTable table = getTableHeader().getTable();
    TableColumnModel columnModel = getColumnModel();
    for (int viewIndex = 0; viewIndex < columnModel.getColumnCount(); viewIndex++) {
      int modelIndex = pColumnState.getModelIndex(viewIndex);
      // Ensure that the view indexes are correct first
      int oldViewIndex = table.convertColumnIndexToView(modelIndex);
      if (oldViewIndex != viewIndex) {
        columnModel.moveColumn(oldViewIndex, viewIndex);
      }
      // Update the column width
      int columnWidth = pColumnState.getColumnWidth(modelIndex);
      // getColumnWidth returns -1 when no width was stored, so the current width is kept.
      if (columnWidth > 0) {
        TableColumn column = columnModel.getColumn(viewIndex);
        column.setWidth(columnWidth);
        column.setPreferredWidth(columnWidth);
      }
    }
  }

  /**
   * Indexes beyond the model size are skipped. Leaving valueIsAdjusting true keeps the selection
   * listener quiet until restoreSelection ends the adjustment.
   */
  public void saveSelection() {
    mStoredSelection = new ArrayList<>();
    for (int index : getSelectedIndices()) {
      if (index < getModel().getSize()) {
        mStoredSelection.add((ContentReference) getModel().getElementAt(index));
      }
    }
    storeAnchorAndLeadIndexModels();
    getSelectionModel().setValueIsAdjusting(true);
  }

  /**
   * Stores the currently active search result models located at the anchor and the lead selection
   * model indexes.
   */
  private void storeAnchorAndLeadIndexModels() {
    int anchorSelectionIndex = getAnchorSelectionIndex();
    mModelAtAnchorSelectionIndex = null;
    if (anchorSelectionIndex > -1 && anchorSelectionIndex < getModel().getSize()) {
      mModelAtAnchorSelectionIndex = (ContentReference) getModel().getElementAt(anchorSelectionIndex);
    }
    int leadSelectionIndex = getLeadSelectionIndex();
    mModelAtLeadSelectionIndex = null;
    if (leadSelectionIndex > -1 && leadSelectionIndex < getModel().getSize()) {
      mModelAtLeadSelectionIndex = (ContentReference) getModel().getElementAt(leadSelectionIndex);
    }
  }

  /**
   * Rows are matched by URI, so every current row that shares a stored URI is reselected. Model
   * indexes are converted through the row sorter when one exists.
   */
  public void restoreSelection() {
    int anchorIndex = -1;
    int leadIndex = -1;
    getSelectionModel().clearSelection();
    for (ContentReference searchResult : mStoredSelection) {
      for (int index = 0; index < getListTableModel().size(); index++) {
        ContentReference currentModel = (ContentReference) getListTableModel().get(index);
        if (searchResult.getURI().equals(currentModel.getURI())) {
          int viewIndex = getRowSorter() == null
                  ? index
                  : getRowSorter().convertRowIndexToView(index);
          getSelectionModel().addSelectionInterval(viewIndex, viewIndex);
          if (isModelAtAnchor(currentModel)) {
            anchorIndex = viewIndex;
          }
          if (isModelAtLead(currentModel)) {
            leadIndex = viewIndex;
          }
        }
      }
    }
    // Have to set anchor and lead selection in the end. Otherwise they will be cleared by the
    // clear/addSelection() calls above.
    if (anchorIndex != leadIndex) {
      getSelectionModel().setAnchorSelectionIndex(anchorIndex);
      getSelectionModel().setLeadSelectionIndex(leadIndex);
    } else {
      // When anchor and lead are the same index, adding that single index sets both at once.
      getSelectionModel().addSelectionInterval(anchorIndex, anchorIndex);
    }
    // Ending the adjustment sends the final selection event that the change-state listener
    // handles.
    getSelectionModel().setValueIsAdjusting(false);
  }

  /**
   * Matching is by URI, because the stored item and the reloaded row can be different objects.
   */
  private boolean isModelAtAnchor(ContentReference pCurrentModel) {
    return mModelAtAnchorSelectionIndex != null
            && pCurrentModel.getURI().equals(mModelAtAnchorSelectionIndex.getURI());
  }

  private boolean isModelAtLead(ContentReference pCurrentModel) {
    return mModelAtLeadSelectionIndex != null
            && pCurrentModel.getURI().equals(mModelAtLeadSelectionIndex.getURI());
  }

  @Override
  public void paintComponent(Graphics pGraphics) {
    super.paintComponent(pGraphics);
    // A message is painted only over an empty list. A drop zone is shown when not loading and the
    // "emptyMessage.dropZone" resource reads as true to BooleanUtils, for example "true", "yes" or
    // "on".
    if (getModel().getSize() == 0) {
      String message = getString(getId(), mLoading ? "loadingMessage" : "emptyMessage");
      if (!mLoading && BooleanUtils.toBoolean(getString(getId(), "emptyMessage.dropZone"))) {
        SwingHelper.paintDropZone(this, pGraphics, message, Color.lightGray);
      } else {
        SwingHelper.paintMessageZone(this, pGraphics, message, Color.darkGray);
      }
    }
  }

  /**
   * The list repaints only when the flag actually changes.
   */
  public void setLoading(boolean pLoading) {
    if (mLoading != pLoading) {
      mLoading = pLoading;
      repaint();
    }
  }

  protected void handleColumnHeaderView() {
  }

  /**
   * Widths are keyed by model index, and the BiMap pairs model indexes with view indexes both
   * ways. The BiMap rejects two model indexes mapped to the same view index by throwing
   * IllegalArgumentException.
   */
  private static final class ColumnState {

    private final Map<Integer, Integer> mColumnWidths = Maps.newHashMap();
    private final BiMap<Integer, Integer> mIndexMap = HashBiMap.create();

    public void setColumnWidth(int pModelIndex, int pWidth) {
      mColumnWidths.put(pModelIndex, pWidth);
    }

    public int getColumnWidth(int pModelIndex) {
      Integer width = mColumnWidths.get(pModelIndex);
      return width == null ? -1 : width;
    }

    public void setViewIndex(int pModelIndex, int pViewIndex) {
      mIndexMap.put(pModelIndex, pViewIndex);
    }

    public int getViewIndex(int pModelIndex) {
      Integer viewIndex = mIndexMap.get(pModelIndex);
      // Without a stored mapping a column is assumed to sit at its own model index.
      return viewIndex == null ? pModelIndex : viewIndex;
    }

    public int getModelIndex(int pViewIndex) {
      Integer modelIndex = mIndexMap.inverse().get(pViewIndex);
      return modelIndex == null ? pViewIndex : modelIndex;
    }

    /**
     * The widths and indexes are copied into plain HashMaps under "columnWidths" and "indexMap",
     * the keys fromMap reads back.
     */
    public Map<String, Object> toMap() {
      Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
      map.put("columnWidths", Maps.newHashMap(mColumnWidths));
      map.put("indexMap", Maps.newHashMap(mIndexMap));
      return map;
    }

    /**
     * A missing key leaves that part empty, and the missing values then fall back to -1 widths and
     * identity indexes.
     */
    @SuppressWarnings("unchecked")
    public static ColumnState fromMap(Map<String, Object> pMap) {
      ColumnState columnState = new ColumnState();
      Map<Integer, Integer> columnWidths = (Map<Integer, Integer>) pMap.get("columnWidths");
      if (columnWidths != null) {
        columnState.mColumnWidths.putAll(columnWidths);
      }
      Map<Integer, Integer> indexMap = (Map<Integer, Integer>) pMap.get("indexMap");
      if (indexMap != null) {
        columnState.mIndexMap.putAll(indexMap);
      }
      return columnState;
    }
  }

  public static final class SessionHandler implements PropertySupport {

    @SuppressWarnings("unchecked")
    public Object getSessionState(Component pComponent) {
      if (pComponent instanceof ResultList) {
        ResultList resultList = (ResultList) pComponent;
        resultList.saveColumnState();
        Map<String, Map<String, Object>> columnStates = Maps.newHashMapWithExpectedSize(resultList.mColumnStates.size());
        for (Map.Entry<String, ColumnState> entry : resultList.mColumnStates.entrySet()) {
          columnStates.put(entry.getKey(), entry.getValue().toMap());
        }
        return columnStates;
      }
      return null;
    }

    @SuppressWarnings("unchecked")
    public void setSessionState(Component pComponent, Object pState) {
      if (pComponent instanceof ResultList) {
        ResultList resultList = (ResultList) pComponent;
        Map<String, Map<String, Object>> columnStates = (Map<String, Map<String, Object>>) pState;
        for (Map.Entry<String, Map<String, Object>> entry : columnStates.entrySet()) {
          resultList.mColumnStates.put(entry.getKey(), ColumnState.fromMap(entry.getValue()));
        }
        resultList.restoreColumnState();
      }
    }
  }  
}
