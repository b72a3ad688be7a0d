/*
 * Ties one Content to the ResultList that shows its items, and controls how that list is read and
 * changed. The constructor puts a popup menu on the result list, and the menu refreshes its
 * workflow states each time it opens. deleteItems takes matching rows out of the table model,
 * keeps a sensible selection, and then starts a background delete task. changePin runs a PinTask
 * that sends the new priority and pinned flag to the handle's URI. When the update succeeds, the
 * task swaps in a rebuilt row and fires the action registered under REFRESH_ACTION.
 */
package com.drasatia.studio.core.itemlist;

import com.drasatia.abdera.vdf.Payload;
import com.drasatia.abdera.vdf.VDFExtensionFactory;
import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.ResourceAdapter;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.common.changelog.MemoryStateStorage;
import com.drasatia.common.changelog.StateStorage;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentReference;
import com.drasatia.domain.HandleContentReference;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.search.ResultList;
import com.drasatia.swing.ArrayListTableModel;
import com.drasatia.swing.dialog.StandardDialogs;

import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Entry;

/**
 * This abstracts how to read from as well as depict the changes in an itemlist.
 * Think of this as a controller class.
 */
public class ItemList {

	/**
	 * Key looked up in the result list's action map after a pin succeeds; if no action is
	 * registered under it, the list is not reloaded.
	 */
	public static final String REFRESH_ACTION = "com.drasatia.studio.core.itemlist.ItemList.refresh";
	private final Content mContent;
    private final ResultList mResultList;
	private final String mResourcePrefix;
	private final StateStorage mStateStorage;
	private final boolean mSupportsPinning;
	/**
	 * Starts at -1 and is only stored and returned by this class.
	 */
	private int mTransientItemCount = -1;
	
	public ItemList(final Content pContent, final ResultList pResultList, 
			final String pResourcePrefix, final boolean pSupportsPinning) {
		mSupportsPinning = pSupportsPinning;
		mContent = Objects.requireNonNull(pContent, "Content is null");
		mResultList = Objects.requireNonNull(pResultList, "ResultList is null");
		mResourcePrefix = Objects.requireNonNull(pResourcePrefix, "ResourcePrefix is null");
		// Each ItemList gets its own in-memory storage, so state is not shared between lists.
		mStateStorage = new MemoryStateStorage();
		final JPopupMenu popup = new JPopupMenu();

		Action addRelationsAction = pResultList.getAddRelationsAction();
		if (addRelationsAction != null) {
			popup.add(addRelationsAction);
		}

		popup.add(pResultList.getChangeStatesMenu());

        // Refreshing before the popup shows makes the change-state menu reflect the current
        // states; the other two callbacks do nothing.
        popup.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent pEvent) {
                // Always show the latest set of workflow states
                mResultList.getChangeStateUI().refresh();
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent pEvent) {
                // Nothing
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent pEvent) {
                // Nothing
            }
        });

		pResultList.setComponentPopupMenu(popup);
	}

	public String getResourcePrefix() {
		return mResourcePrefix;
	}
	
	public Content getContent() {
		return mContent;
	}

    public ResultList getResultList() {
        return mResultList;
    }
	
	public StateStorage getStateStorage() {
		return mStateStorage;
	}
	
	public ArrayListTableModel<ContentReference> getModel() {
		return mResultList.getListTableModel();
	}

	boolean supportsPinning() {
		return mSupportsPinning;
	}
	
	/**
	 * Matches by URI rather than by identity, so another reference object with the same URI still
	 * finds the pinned row. Returns false whenever pinning is unsupported, whatever the reference
	 * holds.
	 */
	boolean isPinned(final ContentReference pContent) {
		if (! mSupportsPinning) {
			return false;
		}
		
		for (final ContentReference content : getModel()) {
			if (content.getURI().equals(pContent.getURI())
					&& ItemListHelper.isPinned(content)) {
				return true;
			}
		}
		return false;
	}
	
	public int getTransientItemCount() {
		return mTransientItemCount;
	}
	
	public void setTransientItemCount(int pTransientItemCount) {
		mTransientItemCount = pTransientItemCount;
	}

    /**
     * For each URL, the first model row whose edit URI equals it and that is a
     * HandleContentReference is keyed by its current index, so the map is ordered by position.
     * URLs with no match are skipped, and repeated URLs collapse onto one key. The returned
     * indices are those from before the removal.
     */
    protected SortedMap<Integer, ContentReference> deleteItems(Collection<String> pURLsForItemsToDelete) {

        final SortedMap<Integer, ContentReference> pItemsToDelete = new TreeMap<Integer, ContentReference>();

        // FIXME: This needs to be optimized to avoid O(n^2)
        for (String exportedValue : pURLsForItemsToDelete) {
            for (ContentReference inboxEntry : getModel()) {
                if (exportedValue.equals(inboxEntry.getEditURI()) && inboxEntry instanceof HandleContentReference) {
                    pItemsToDelete.put(getResultList().getListTableModel().indexOf(inboxEntry), inboxEntry);
                    break;
                }
            }
        }

        final ListSelectionModel selectionModel = getResultList().getSelectionModel();
        // The removal is bracketed as one adjusting change, and the lowest selected index is read
        // before any rows go.
        selectionModel.setValueIsAdjusting(true);
        final int minSelectedIndex = selectionModel.getMinSelectionIndex();
        getModel().removeAll(pItemsToDelete.values());
        selectionModel.setValueIsAdjusting(false);

        // Example: the selection started at row 3 and five rows remain, so row 3 is selected
        // again; with only three rows left, no new selection is set.
        if (minSelectedIndex >= 0 && getModel().getSize() > minSelectedIndex) {
            // If there is an item at the previous selection index, we'll select it.
            selectionModel.setSelectionInterval(minSelectedIndex, minSelectedIndex);
        }

        // The rows are removed from the model before the task starts, so they disappear without
        // waiting for it.
        new DeleteItemListItemsTask(pItemsToDelete.values(), mResourcePrefix + ".DeleteItemsTask").execute();
        return pItemsToDelete;
    }

	@Override
	public boolean equals(Object pOther) {
		if (this == pOther) {
			return true;
		}

		if (pOther == null) {
			return false;
		}

		// The exact class must match, so a subclass instance is never equal to an ItemList.
		if (getClass() != pOther.getClass()) {
			return false;
		}
		
		ItemList other = (ItemList) pOther;
		// Equality compares the content URIs resolved through the studio's content service for
		// both lists.
		final DrasatiaContentService contentService = ContentStudio
				.getInstance().getContentService();
		return contentService.getContentURI(mContent).equals(
				contentService.getContentURI(other.mContent));
	}

	@Override
	public int hashCode() {
		return mContent.hashCode();
	}

	/**
	 * Does nothing when pinning is unsupported or the reference is not in the model. The index
	 * found here becomes the priority that is sent.
	 */
	public void changePin(final HandleContentReference pContentReference) {
		if (! mSupportsPinning) {
			return;
		}

		int index = getModel().indexOf(pContentReference);
		if (index >= 0) {
			new PinTask(pContentReference.getHandleObject(), index).execute();
		}
	}

	private class PinTask extends StudioTask<Void, Void> {

		private final HandleContentReference.Handle mHandle;
		private final int mIndex;

		public PinTask(final HandleContentReference.Handle pHandle,
				final int pIndex) {
			// The task name ends in "unpin" or "pin", chosen from the handle's pinned state at
			// construction.
			super(
					"com.drasatia.studio.core.itemlist.ItemList.PinTask."
							+ (pHandle.isPinned() ? "unpin" : "pin"), false);
			mHandle = pHandle;
			mIndex = pIndex;
		}

		@Override
		protected Void doInBackground() throws Exception {
			final Entry entry = Abdera.getInstance().getFactory().newEntry();
            final com.drasatia.abdera.vdf.Payload payload = VDFExtensionFactory.newPayload();

            // Priority is one-based, so row 0 sends "1"; the pinned field is the negation of the
            // current state.
            payload.add(VDFExtensionFactory.newField(ContentDescriptorArchetypes.PRIORITY.getName(), String.valueOf(mIndex + 1)));
            payload.add(VDFExtensionFactory.newField(ContentDescriptorArchetypes.PINNED.getName(), String.valueOf(!mHandle.isPinned())));
			entry.setContent(payload, "application/vnd.vizrt.payload+xml");

			Client client = ContentStudio.getInstance().getClient();
			Map<String, String> headers = Collections.singletonMap("Content-Type", "application/atom+xml; type=entry");
			// Sends the entry to the handle's URI, with a header marking it as an Atom entry.
			client.update(new ResourceAdapter(new ResourceHandle(mHandle.getURI()), entry), null, headers);
			
			return null;
		}

		@Override
		protected void succeeded(Void result) {
			
			super.succeeded(result);
			
			final ArrayListTableModel<ContentReference> model = ItemList.this
					.getModel();
			// The row at mIndex is replaced only if it is still in range and is a
			// HandleContentReference.
			if (mIndex < model.size()) {
				ContentReference contentReference = model.get(mIndex);
				if (contentReference instanceof HandleContentReference) {
					HandleContentReference hcr = (HandleContentReference) contentReference;
					HandleContentReference.Handle handle = hcr
							.getHandleObject();
					// Rebuilds the handle with the same URI, priority mIndex + 1 and the flipped
					// pinned flag, mirroring what was sent to the server.
					handle = new HandleContentReference.Handle(handle.getURI(),
							mIndex + 1, !handle.isPinned());
					hcr = new DefaultHandleContentReference(hcr, handle);
					
					// The selection is saved around the replacement, and the finally block
					// restores it even if set throws.
					mResultList.saveSelection();
					try {
						model.set(mIndex, hcr);
					} finally {
						mResultList.restoreSelection();
					}
				}
			}
			// reload the list
			Action refreshAction = mResultList.getActionMap().get(REFRESH_ACTION);
			if (refreshAction != null) {
				refreshAction.actionPerformed(null);				
			}
		}

		@Override
		protected void failed(final Throwable pCause) {
			super.failed(pCause);
			
			// Only a missing resource shows the "outdated" message; other failures get just the
			// default handling from super.
			if (pCause instanceof FileNotFoundException) {
				showMessageDialog("com.drasatia.studio.core.itemlist.ItemList.outdated");
			}
		}
	}

	/**
	 * The dialog is parented to the result list's root component, and its text comes from the
	 * message key filled with the given arguments.
	 */
	void showMessageDialog(String messageKey, final String... pMessageArgs) {
		StandardDialogs.showOptionDialog(mResultList.getRootComponent(),
				StandardDialogs.getStandardDialogConfiguration(messageKey,
						null, pMessageArgs, null), StandardDialogs.Type.MESSAGE);
	}
	
}
