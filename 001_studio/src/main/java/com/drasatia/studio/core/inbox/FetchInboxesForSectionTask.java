/*
 * Background task that makes sure each inbox linked from a section appears in a shared,
 * name-sorted combo box model of item lists. The constructor matches each link to an existing list
 * entry by content URI; doInBackground fetches content for unmatched links, process wraps each
 * fetched content in a new ItemList on the event thread, and succeeded inserts new lists in name
 * order and starts a changelog sync for whichever mapped inbox is selected. mInboxMap carries the
 * state across these steps, with a null value marking a link whose inbox is not loaded.
 */
package com.drasatia.studio.core.inbox;

import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.Link;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.itemlist.ItemList;
import com.drasatia.studio.core.itemlist.SyncItemsOfItemListTask;
import com.drasatia.studio.core.search.DefaultResultList;
import com.drasatia.studio.core.search.ResultList;
import com.drasatia.swing.ArrayListComboBoxModel;

import java.io.FileNotFoundException;
import java.net.URI;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.jdesktop.application.TaskService;

class FetchInboxesForSectionTask extends
    StudioTask<Void, Map.Entry<Link, Content>> {

  /**
   * Maps each section inbox link to its ItemList; the value stays null when the linked content is
   * missing.
   */
  private Map<Link, ItemList> mInboxMap;
  private DrasatiaContentService mContentService;
  /**
   * Captured in doInBackground so succeeded can start the sync task on the same task service.
   */
  private TaskService mExecutedOnTaskService;
  public static final String RESOURCE_PREFIX = "com.drasatia.studio.core.inbox.InboxPanelUI.FetchInboxesForSectionTask";
  private ArrayListComboBoxModel<ItemList> mInboxesModel;

  public FetchInboxesForSectionTask(Content pSection,
      ArrayListComboBoxModel<ItemList> pInboxesModel) {
    super(RESOURCE_PREFIX, false);
    mInboxesModel = pInboxesModel;
    mContentService = ContentStudio.getInstance().getContentService();
    mInboxMap = new HashMap<Link, ItemList>();
    // Linear search of the model for each link; the first list whose content URI equals the link's
    // href wins, and an unmatched link is stored with null.
    for (Link sectionInboxLink : (List<Link>) pSection
        .getProperty(ContentDescriptorArchetypes.INBOXES.getName())) {
      ItemList found = null;
      for (ItemList itemList : pInboxesModel) {
        if (sectionInboxLink.getHref().equals(
            mContentService.getContentURI(itemList.getContent()))) {
          found = itemList;
          break;
        }
      }
      mInboxMap.put(sectionInboxLink, found);
    }
  }

  @Override protected Void doInBackground() throws Exception {
    mExecutedOnTaskService = getTaskService();
    // Iterates a snapshot copy because process updates mInboxMap on the event thread while this
    // loop may still run.
    Set<Entry<Link, ItemList>> inboxSet = new HashSet<Map.Entry<Link, ItemList>>(
        mInboxMap.entrySet());
    for (Entry<Link, ItemList> entry : inboxSet) {
      Link link = entry.getKey();
      ItemList itemList = entry.getValue();
      if (itemList == null) {
        try {
          Content content = mContentService.getContent(link.getHref());
          publish(new AbstractMap.SimpleEntry<Link, Content>(link, content));
        }
        catch (RuntimeException e) {
          // A missing inbox arrives as a RuntimeException caused by FileNotFoundException; its map
          // value stays null and succeeded skips it. Any other failure is rethrown and fails the
          // task, so succeeded never runs.
          if (e.getCause() instanceof FileNotFoundException) {
            /*
             * it is possible that the inbox pointed to by the link no longer exists at the
             * publication. just ignore it.
             */
            continue;
          }
          throw e;
        }
      }
    }
    return null;
  }

  /**
   * Each published content gets a fresh result list and ItemList, replacing the null value stored
   * for its link.
   */
  @Override protected void process(List<Map.Entry<Link, Content>> values) {
    super.process(values);
    for (Entry<Link, Content> entry : values) {
      ResultList resultList = new DefaultResultList("com.drasatia.studio.core.itemList.InboxPanelUI.itemList");
      ItemList itemList = new ItemList(entry.getValue(), resultList, "com.drasatia.studio.core.inbox.InboxPanelUI",
          false);
      mInboxMap.put(entry.getKey(), itemList);
    }
  }

  @Override protected void succeeded(Void result) {
    super.succeeded(result);
    for (ItemList itemList : mInboxMap.values()) {
      if (itemList == null) {
        continue;
      }
      
      // find an appropriate place to put the inbox in the list
      int index = Collections.binarySearch(mInboxesModel, itemList, new Comparator<ItemList>() {
        @Override public int compare(ItemList pLeft, ItemList pRight) {
          String leftName = (String) pLeft.getContent().getProperty(
              ContentDescriptorArchetypes.NAME);
          String rightName = (String) pRight.getContent().getProperty(
              ContentDescriptorArchetypes.NAME);
          return leftName.compareTo(rightName);
        }
      });
      if (index < 0) {
        mInboxesModel.add(-index - 1, itemList);
      }
      
      // next, check whether we need to sync the inbox contents
      URI changelogURI = (URI) itemList.getContent().getProperty(
          ContentDescriptorArchetypes.CHANGELOG);
      // Inboxes without a changelog URI are never synced.
      if (changelogURI == null) {
        continue;
      }
      // Only the selected inbox is synced: its result list gets a "start" event with old value -1
      // and the current model size before the sync task runs.
      if (mInboxesModel.getSelectedItem() == itemList) {
        itemList.getResultList().firePropertyChange("start", -1,
            itemList.getModel().getSize());
        new SyncItemsOfItemListTask(itemList, changelogURI)
            .execute(mExecutedOnTaskService);
      }
    }
  }

}
