/*
 * Shows a capped list of content references as a clipboard panel, lets users add, drop, paste and
 * remove them with undo, and saves the list to the roaming profile. Every list change goes through
 * the undo manager as a ListModificationEdit carrying the whole new contents. Adds and drops first
 * refresh the references from the web service in an AddItemsTask, then insert them at a chosen
 * index, truncating at 200 entries. A list-data listener restarts a two-second one-shot timer so a
 * burst of edits causes one save; at startup the saved map is read, refreshed and loaded with that
 * listener detached.
 */
package com.drasatia.studio.core.clipboard;

import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.client.webservice.Client;
import com.drasatia.domain.ContentReference;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.dnd.ContentSummaryTransferable;
import com.drasatia.studio.core.dnd.DefaultContentReference;
import com.drasatia.studio.core.itemlist.AtomEntryContentReference;
import com.drasatia.studio.core.itemlist.ItemListHelper;
import com.drasatia.studio.core.roaming.RestoreRoamingMapTask;
import com.drasatia.studio.core.roaming.RoamingProfileException;
import com.drasatia.studio.core.roaming.SaveRoamingMapTask;
import com.drasatia.studio.core.search.ContentListTransferHandler;
import com.drasatia.studio.core.search.DefaultResultList;
import com.drasatia.studio.core.search.ResultList;
import com.drasatia.studio.core.search.ViewSelectorPanel;
import com.drasatia.swing.ArrayListTableModel;
import com.drasatia.swing.DelegatingAction;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.application.ListModificationEdit;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.Timer;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelListener;

import org.apache.abdera.model.Entry;

public class ClipboardUI extends JPanel implements UIInitSequence {
  public static final String RESOURCE_PREFIX =
      "com.drasatia.studio.core.clipboard.ClipboardUI";

  /**
   * Hard limit on entries: addItems keeps only the first 200 of the combined list, so items pushed
   * past the end are dropped.
   */
  private static final int CLIPBOARD_MAX_SIZE = 200;

  /**
   * With a limit of 200 this is 180, the size from which the indicator shows its warning icon.
   */
  private static final int CLIPBOARD_WARNING_SIZE = CLIPBOARD_MAX_SIZE - 20;

  /**
   * Its list table model holds the clipboard entries; getModel casts it for every read and edit.
   */
  private ResultList mResultList;

  /**
   * Held in a field so LoadClipboardTask can detach and reattach this exact listener around its
   * bulk refill.
   */
  private ListDataListener mRoamingListListener;

  /**
   * Must exist before any list change reaches saveState, which restarts or starts it.
   */
  private Timer mTimer;

  private JLabel mClipboardIndicator;

  private DefaultUndoManager mUndoManager;

  public ClipboardUI() {
    SwingHelper.initialize(this);
  }

  @Override
  public void initModels() {
  }

  @Override
  public void initCommands() {
    // Fires 2000 ms after the last start or restart, so ten drops within one second lead to a
    // single save of the list as it stands when the timer fires.
    mTimer = new Timer(2000, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent pEvent) {
        // The model is snapshotted into a roaming map at fire time, not at the time of the change
        // that started the timer.
        new SaveRoamingMapTask(RESOURCE_PREFIX,
            ClipboardRoamingMapFactory.map(getModel())).execute();
      }
    });

    // One-shot: without this the timer would keep saving every two seconds after the first change.
    mTimer.setRepeats(false);
  }

  @Override
  public void initComponents() {
    mResultList = new DefaultResultList(ClipboardUI.RESOURCE_PREFIX + ".pid");

    mUndoManager =
        DefaultUndoManager.getDefaultComponentUndoManager(mResultList);

    // Bound under these keys in the panel's action map so undo and redo act on the clipboard
    // list's edit history.
    getActionMap().put("undo", mUndoManager.getUndoAction());

    getActionMap().put("redo", mUndoManager.getRedoAction());

    mResultList.setTransferHandler(new ClipboardTransferHandler());
    mResultList.setDragEnabled(true);
    // INSERT drops report an index between rows, which importDataNow uses as the insert position.
    mResultList.setDropMode(DropMode.INSERT);

    mResultList.setAutoCreateRowSorter(true);
    // Keeps the visible order sorted as edits replace the model contents.
    mResultList.getRowSorter().setSortsOnUpdates(true);

    // Registered under "remove" so the popup's DelegatingAction of the same name triggers it.
    mResultList.getActionMap().put("remove", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent pEvent) {
        final List<ContentReference> contentReferences =
            new ArrayList<ContentReference>(getModel());

        // removeAll matches by equals and drops every equal entry, whereas removeItems matches by
        // URI.
        contentReferences.removeAll(
            Arrays.asList(mResultList.getSelectedValues()));

        // Recorded as one undoable edit; unlike addItems, no row sorter or new selection is
        // passed.
        mUndoManager.addEdit(new ListModificationEdit(getModel(),
            contentReferences, mResultList.getSelectionModel(), null, null));
      }
    });

    mClipboardIndicator = new JLabel("", JLabel.RIGHT);

    JPopupMenu popupMenu = new JPopupMenu();

    popupMenu.add(new DelegatingAction("actions.openSelected",
        "openSelected", mResultList));

    final Action addRelationsAction = mResultList.getAddRelationsAction();

    // The list may offer no add-relations action, so the menu item is added only when one exists.
    if (addRelationsAction != null) {
      popupMenu.add(addRelationsAction);
    }

    popupMenu.add(new DelegatingAction("actions.remove",
        "remove", mResultList));

    popupMenu.addSeparator();

    popupMenu.add(mResultList.getChangeStatesMenu());

    popupMenu.addPopupMenuListener(new PopupMenuListener() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent pEvent) {
        // The change-state submenu is refreshed each time the popup is about to open.
        mResultList.getChangeStateUI().refresh();
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent pEvent) {
        ;
      }

      @Override
      public void popupMenuCanceled(PopupMenuEvent pEvent) {
        ;
      }
    });

    mResultList.setComponentPopupMenu(popupMenu);
  }

  @Override
  public void initListeners() {
    // Only additions and removals trigger a save; contentsChanged events are ignored.
    mRoamingListListener = new ListDataListener() {
      @Override
      public void intervalAdded(ListDataEvent pEvent) {
        saveState();
      }

      @Override
      public void intervalRemoved(ListDataEvent pEvent) {
        saveState();
      }

      @Override
      public void contentsChanged(ListDataEvent pEvent) {
      }
    };

    setListDataListener();

    // When the list gets a new model, the old one loses every list-data and table-model listener,
    // including ones added elsewhere, and the listeners are attached to the new model.
    mResultList.addPropertyChangeListener("model",
        new PropertyChangeListener() {
          @Override
          public void propertyChange(PropertyChangeEvent pEvt) {
            if (pEvt.getOldValue() instanceof ArrayListTableModel) {
              final ArrayListTableModel<?> tableModel =
                  (ArrayListTableModel<?>) pEvt.getOldValue();

              for (ListDataListener listDataListener : tableModel.getListDataListeners()) {
                tableModel.removeListDataListener(listDataListener);
              }

              for (TableModelListener tableModelListener : tableModel.getTableModelListeners()) {
                tableModel.removeTableModelListener(tableModelListener);
              }
            }

            setListDataListener();
          }
        });
  }

  /**
   * Attaches the saving listener to the table model and a new indicator listener to the list's own
   * model; it runs once at setup and again on each model change.
   */
  private void setListDataListener() {
    mResultList.getListTableModel().addListDataListener(mRoamingListListener);

    mResultList.getModel().addListDataListener(new ListDataListener() {
      @Override
      public void intervalAdded(ListDataEvent pEvent) {
        updateClipboardIndicator();
      }

      @Override
      public void intervalRemoved(ListDataEvent pEvent) {
        updateClipboardIndicator();
      }

      @Override
      public void contentsChanged(ListDataEvent pEvent) {
        updateClipboardIndicator();
      }

      private void updateClipboardIndicator() {
        // The resource string receives two arguments: the current entry count and the 200 limit.
        mClipboardIndicator.setText(
            ContentStudio.getInstance().getContext().getResourceMap().getString(
                ClipboardUI.RESOURCE_PREFIX +
                    ".updateClipboardIndicator.text",
                new Object[] { mResultList.getModel().getSize(),
                    CLIPBOARD_MAX_SIZE }
        ));

        // At 180 or more entries the warning icon is shown; at 179 it is cleared, and only if one
        // is set.
        if (mResultList.getModel().getSize() >= CLIPBOARD_WARNING_SIZE) {
          mClipboardIndicator.setIcon(
              ContentStudio.getInstance().getContext().getResourceMap().getIcon(
                  ClipboardUI.RESOURCE_PREFIX +
                      ".updateClipboardIndicator.icon"));
        } else if (mClipboardIndicator.getIcon() != null) {
          mClipboardIndicator.setIcon(null);
        }
      }
    });
  }

  @Override
  public void initLayout() {
    final ViewSelectorPanel viewSelectorPanel =
        mResultList.getViewSelectorPanel();

    // Three columns (view selector, a zero-width growing filler, indicator) over a
    // preferred-height header row and a row that fills the remaining height.
    setLayout(new FormLayout("d, f:0:g, d", "p, f:d:g"));
    final CellConstraints cc = new CellConstraints();

    add(viewSelectorPanel, cc.xy(1, 1));
    add(mClipboardIndicator, cc.xy(3, 1));

    final JScrollPane scroll = SwingHelper.scroll(mResultList);

    scroll.setVerticalScrollBarPolicy(
        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

    // Width 300 with height 0, so the layout row, not the preference, decides the height.
    scroll.setPreferredSize(new Dimension(300, 0));

    // The list spans all three columns of the second row.
    add(scroll, cc.xyw(1, 2, 3));
  }

  @Override
  public void initState() {
    restoreState();
  }

  @Override
  public JComponent getRootComponent() {
    return this;
  }

  /**
   * Returns true whether or not the item is added; an entry with the same URI makes it a no-op,
   * and otherwise the item is inserted at index 0 after an asynchronous refresh.
   */
  public boolean addItem(ContentReference pReference) {
    for (ContentReference result : getModel()) {
      if (result.getURI().equals(pReference.getURI())) {
        return true;
      }
    }

    new AddItemsTask(
      Arrays.<ContentReference>asList(toClipboardReference(pReference)),
      0).execute();

    return true;
  }

  /**
   * Example: model [a, b, c], two items added at index 1 gives [a, x, y, b, c] and selection {1,
   * 2}. With 199 entries and 5 added at 0, the 204 entries are cut to the first 200, dropping the
   * last four old entries.
   */
  private boolean addItems(Collection<? extends ContentReference> added,
      int insertAt) {
    // Update selection.
    final int[] newSelection = new int[added.size()];

    // Selected indices are consecutive from insertAt, one per added item.
    for (int i = 0; i < added.size(); ++i) {
      newSelection[i] = insertAt + i;
    }

    List<ContentReference> newValues =
        new ArrayList<ContentReference>(getModel());

    newValues.addAll(insertAt, added);

    if (newValues.size() > CLIPBOARD_MAX_SIZE) {
      newValues = newValues.subList(0, CLIPBOARD_MAX_SIZE);
    }

    mUndoManager.addEdit(new ListModificationEdit(getModel(),
        newValues, mResultList.getSelectionModel(),
        mResultList.getRowSorter(), newSelection));

    return true;
  }

  /**
   * Removes every clipboard entry whose URI equals the URI of any exported reference, then records
   * the result as one undoable edit.
   */
  private void removeItems(List<ContentReference> exportedContentReferences) {
    final List<ContentReference> contentReferences =
        new ArrayList<ContentReference>(getModel());

    final ListIterator<ContentReference> iterator =
        contentReferences.listIterator();

    while (iterator.hasNext()) {
      final ContentReference contentReference = iterator.next();

      for (ContentReference exportedContentReference : exportedContentReferences) {
        if (exportedContentReference.getURI().equals(
            contentReference.getURI())) {
          iterator.remove();
        }
      }
    }

    mUndoManager.addEdit(new ListModificationEdit(getModel(),
        contentReferences, mResultList.getSelectionModel(), null, null));
  }

  /**
   * Debounce: each change pushes the save back to two seconds after the latest change.
   */
  private void saveState() {
    if (mTimer.isRunning()) {
      mTimer.restart();
    } else {
      mTimer.start();
    }
  }

  /**
   * Marks the list as loading; LoadClipboardTask clears the flag in finished.
   */
  private void restoreState() {
    mResultList.setLoading(true);

    new LoadClipboardTask().execute();
  }

  /**
   * Unchecked cast: the list table model is assumed to hold ContentReference entries.
   */
  private ArrayListTableModel<ContentReference> getModel() {
    return (ArrayListTableModel<ContentReference>) mResultList.getListTableModel();
  }

  /**
   * Stamps the current time as the entry's date; refreshContentReferences keeps this stamp when it
   * rebuilds the reference.
   */
  private DefaultContentReference toClipboardReference(ContentReference reference) {
    return new DefaultContentReference(reference, new Date());
  }

  private class ClipboardTransferHandler
      extends ContentListTransferHandler {
    public ClipboardTransferHandler() {
      super(false);
    }

    private List<ContentReference> getContentReferencesFromTransferable(Transferable pData)
        throws UnsupportedFlavorException, IOException {
      final List<ContentReference> retval = (List<ContentReference>) pData.getTransferData(
          ContentSummaryTransferable.CONTENT_REFERENCE_LIST);

      return retval;
    }

    @Override
    public int getSourceActions(JComponent pComponent) {
      // Drags that start in the clipboard offer copy as their only action.
      return COPY;
    }

    @Override
    public boolean canImportNow(TransferSupport pSupport) {
      // Only transfers carrying a content reference list are accepted.
      return pSupport.isDataFlavorSupported(
          ContentSummaryTransferable.CONTENT_REFERENCE_LIST);
    }

    /**
     * Returns true once the input is read even though insertion happens later in AddItemsTask; any
     * failure is printed and reported as false.
     */
    @Override
    public boolean importDataNow(TransferSupport pSupport) {
      try {
        final Collection<ContentReference> itemsToImport =
            getContentReferencesFromTransferable(pSupport.getTransferable());

        final List<ContentReference> added = new ArrayList<ContentReference>();

        for (ContentReference itemToImport : itemsToImport) {
          boolean skip = false;

          // Duplicates are checked by URI against the current model only, not against other items
          // in the same transfer.
          for (ContentReference result : getModel()) {
            if (result.getURI().equals(itemToImport.getURI())) {
              skip = true;

              break;
            }
          }

          if (!skip) {
            added.add(toClipboardReference(itemToImport));
          }
        }

        if (!added.isEmpty()) {
          // A drop inserts at the drop index; a paste inserts at the lead selection, or at 0 when
          // nothing is selected and the lead index is -1.
          final int insertAt =
              pSupport.isDrop()
                  ? ((JList.DropLocation) pSupport.getDropLocation()).getIndex()
                  : Math.max(0, mResultList.getLeadSelectionIndex());

          new AddItemsTask(added, insertAt).execute();
        }

        return true;
      } catch (Throwable ignore) {
        ignore.printStackTrace();

        return false;
      }
    }

    @Override
    protected void exportDoneNow(JComponent pSource, Transferable pData,
        int pAction) {
      // If we are the data source for a drag-n-drop operation to a component
      // outside of ourself, we now have to remove the items that were dropped.
      if ((pAction == MOVE) && !isTarget(pSource)) {
        // Checked transfer exceptions are rethrown as RuntimeException because this override
        // declares none.
        final List<ContentReference> exportedContentReferences =
            new ArrayList<ContentReference>();

        try {
          exportedContentReferences.addAll(
              getContentReferencesFromTransferable(pData));
        } catch (UnsupportedFlavorException e) {
          throw new RuntimeException(e);
        } catch (IOException e) {
          throw new RuntimeException(e);
        }

        removeItems(exportedContentReferences);
      }
    }
  }

  /**
   * Reads the saved roaming map in the background, refreshes its references from the web service,
   * then replaces the model contents on success.
   */
  private class LoadClipboardTask extends RestoreRoamingMapTask {
    private Collection<ContentReference> mContentReferences;

    public LoadClipboardTask() {
      super(RESOURCE_PREFIX);
    }

    @Override
    protected Map<String, Object> doInBackGroundImpl()
        throws RoamingProfileException {
      final Map<String, ?> roamingMap = super.doInBackGroundImpl();

      final List<ContentReference> oldReferences =
          ClipboardRoamingMapFactory.getContentReferences(
              (Map<String, List<Map>>) roamingMap);

      // An IOException from the refresh is wrapped in RoamingProfileException, the exception this
      // method declares.
      try {
        mContentReferences = refreshContentReferences(
            oldReferences,
            mInstance.getClient(),
            mInstance.getContentService(),
            this);

        return (Map<String, Object>) roamingMap;
      } catch (IOException exception) {
        throw new RoamingProfileException(exception);
      }
    }

    @Override
    protected void succeeded(Map<String, Object> result) {
      super.succeeded(result);

      // With a null result the model is left unchanged.
      if (result != null) {
        final ArrayListTableModel<ContentReference> model = getModel();

        // Detached so that clearing and refilling the model does not start the save timer and
        // write the just-loaded list straight back.
        model.removeListDataListener(mRoamingListListener);

        // The clear and refill are wrapped in one value-adjusting span.
        mResultList.setValueIsAdjusting(true);
        model.clear();
        model.addAll(mContentReferences);
        mResultList.setValueIsAdjusting(false);

        model.addListDataListener(mRoamingListListener);
      }
    }

    @Override
    protected void finished() {
      super.finished();

      // Clears the loading flag set in restoreState.
      mResultList.setLoading(false);
    }
  }

  /**
   * Converts between the clipboard entries and a roaming map whose "clipboard" key holds one map
   * per entry. Dates are stored as epoch milliseconds and rebuilt as Date objects on reading.
   */
  private static class ClipboardRoamingMapFactory {
    private static final String CLIPBOARD = "clipboard";

    private static final String CONTENT_TYPE = "contentType";

    private static final String URI = "URI";

    private static final String DISPLAY_NAME = "displayName";

    private static final String SUMMARY = "summary";

    private static final String THUMBNAIL_URI = "thumbnailURI";

    private static final String CREATED_DATE = "createdDate";

    private static final String PUBLISHED_DATE = "publishedDate";

    private static final String UPDATED_DATE = "updatedDate";

    private static final String BYLINE = "byline";

    private static final String STATE = "state";

    private static final String HOME_SECTION_URI = "homeSectionURI";

    private static final String HOME_SECTION_NAME = "homeSectionName";

    private static final String LAST_EDITED_BY = "lastEditedBy";

    private static final String IMAGE = "image";

    /**
     * Only the "clipboard" key is written; reading ignores any other key.
     */
    private final Map<String, List<Map>> mMap =
        new HashMap<String, List<Map>>();

    private ClipboardRoamingMapFactory(Map<String, List<Map>> pMap) {
      mMap.putAll(pMap);
    }

    /**
     * Builds the list of per-entry maps from the model in model order.
     */
    private ClipboardRoamingMapFactory(List<ContentReference> pContentReferences) {
      final List<Map> list = new ArrayList<Map>();

      for (ContentReference contentReference : pContentReferences) {
        final Map<String, Object> map = new HashMap<String, Object>();

        map.put(CONTENT_TYPE, contentReference.getContentType());
        map.put(URI, contentReference.getURI());
        map.put(DISPLAY_NAME, contentReference.getDisplayName());
        map.put(SUMMARY, contentReference.getSummary());
        map.put(THUMBNAIL_URI, contentReference.getThumbnailURI());

        final Date createdDate = contentReference.getCreatedDate();

        map.put(CREATED_DATE,
            createdDate == null ? (Long) null : createdDate.getTime());

        final Date publishedDate = contentReference.getPublishedDate();

        map.put(PUBLISHED_DATE,
            publishedDate == null ? (Long) null : publishedDate.getTime());

        final Date updatedDate = contentReference.getUpdatedDate();

        map.put(UPDATED_DATE,
            updatedDate == null ? (Long) null : updatedDate.getTime());

        map.put(BYLINE, contentReference.getByline());
        map.put(STATE, contentReference.getState());
        map.put(HOME_SECTION_URI, contentReference.getHomeSectionURI());
        map.put(HOME_SECTION_NAME, contentReference.getHomeSectionName());
        map.put(LAST_EDITED_BY, contentReference.getLastEditedBy());
        // Read back with Boolean.TRUE.equals, so a missing or non-Boolean value becomes false.
        map.put(IMAGE, contentReference.isImage());

        list.add(map);
      }

      mMap.put(CLIPBOARD, list);
    }

    private List<ContentReference> getContentReferences() {
      final List<ContentReference> contentReferences =
          new ArrayList<ContentReference>();

      final List<Map> list = mMap.get(CLIPBOARD);

      // A map without the "clipboard" key yields an empty list.
      if (list != null) {
        for (Map map : list) {
          final Long createdDate = (Long) map.get(CREATED_DATE);
          final Long publishedDate = (Long) map.get(PUBLISHED_DATE);
          final Long updatedDate = (Long) map.get(UPDATED_DATE);

          final ContentReference contentReference =
              new DefaultContentReference(
                  (String) map.get(CONTENT_TYPE),
                  (String) map.get(URI),
                  (String) map.get(DISPLAY_NAME),
                  (String) map.get(SUMMARY),
                  (String) map.get(THUMBNAIL_URI),
                  createdDate == null ? (Date) null : new Date(createdDate),
                  publishedDate == null ? (Date) null : new Date(publishedDate),
                  updatedDate == null ? (Date) null : new Date(updatedDate),
                  (String) map.get(BYLINE),
                  (String) map.get(STATE),
                  (String) map.get(HOME_SECTION_URI),
                  (String) map.get(HOME_SECTION_NAME),
                  (String) map.get(LAST_EDITED_BY),
                  Boolean.TRUE.equals(map.get(IMAGE)));

          contentReferences.add(contentReference);
        }
      }

      return contentReferences;
    }

    public static List<ContentReference> getContentReferences(Map<String, List<Map>> pMap) {
      return new ClipboardRoamingMapFactory(pMap).getContentReferences();
    }

    public static Map<String, List<Map>> map(
        ArrayListTableModel<ContentReference> pModel) {
      // The caller gets an unmodifiable view of the freshly built map.
      return Collections.unmodifiableMap(
          new ClipboardRoamingMapFactory(pModel).mMap);
    }
  }

  /**
   * Refreshes the given references off the event thread, then inserts the results at the index
   * fixed when the task was created.
   */
  private class AddItemsTask
      extends StudioTask<Collection<ContentReference>, Void> {
    private final Collection<ContentReference> mContentReferences;

    private final int mInsertAt;

    protected AddItemsTask(
        Collection<ContentReference> pContentReferences,
        int pInsertAt) {
      super("com.drasatia.studio.core.clipboard.ClipboardUI.AddItemsTask",
          false);

      mContentReferences = pContentReferences;
      mInsertAt = pInsertAt;
    }

    @Override
    protected Collection<ContentReference> doInBackground()
        throws Exception {
      final ContentStudio contentStudio = ContentStudio.getInstance();

      return refreshContentReferences(
          mContentReferences,
          contentStudio.getClient(),
          contentStudio.getContentService(),
          this);
    }

    @Override
    protected void succeeded(Collection<ContentReference> pContentReferences) {
      super.succeeded(pContentReferences);

      // Insertion runs in succeeded, so a failed refresh adds nothing.
      addItems(pContentReferences, mInsertAt);
    }
  }

  /**
   * Indexes the input by URI, fetches the current entry for each URI, and rebuilds one reference
   * per returned entry while keeping each input's creation date. Maps.uniqueIndex throws
   * IllegalArgumentException when two inputs share a URI, and URI.create throws on a malformed
   * one.
   */
  private Collection<ContentReference> refreshContentReferences(
      Collection<ContentReference> pContentReferences, Client pClient,
      DrasatiaContentService pContentService, StudioTask pTask)
      throws IOException {
    final Map<URI, ContentReference> contentReferences =
        Maps.uniqueIndex(pContentReferences,
            new Function<ContentReference, URI>() {
              @Override
              public URI apply(ContentReference pContentReference) {
                return URI.create(pContentReference.getURI());
              }
            }
        );

    // Refresh all items in the clipboard.
    final Map<URI, Entry> entryMap =
        ItemListHelper.getEntriesForURIs(
            contentReferences.keySet(), pClient, pContentService, pTask);

    // Recreate Collection<ContentReference>. This will help us making sure
    // to preserve the original creation date of each item.
    return Collections2.transform(
        entryMap.entrySet(),
        new Function<Map.Entry<URI, Entry>, ContentReference>() {
          // Collections2.transform returns a lazy view, so this function runs again on each
          // iteration and creates new reference objects each time.
          @Override
          public ContentReference apply(Map.Entry<URI, Entry> pEntry) {
            final URI uri = pEntry.getKey();
            final Entry entry = pEntry.getValue();
            final ContentReference contentReference =
                new AtomEntryContentReference(entry);

            final ContentReference existing = contentReferences.get(uri);

            // The clipboard date comes from the matching input reference; without a match, the
            // date derived from the fetched entry is used.
            final Date creationDate = existing == null
                ? contentReference.getCreationDate()
                : existing.getCreationDate();

            return new DefaultContentReference(contentReference, creationDate);
          }
        }
    );
  }
}
