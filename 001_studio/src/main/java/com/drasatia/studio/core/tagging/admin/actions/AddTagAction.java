/*
 * Adds a new child tag under the tag selected in the tag admin dialog. When the action fires, it
 * starts a background load of the selected tag's current children and records their titles. It
 * then shows an input dialog whose validator rejects those titles and empty input. An accepted,
 * non-blank name is trimmed, wrapped in an Atom entry and posted to the selected tag's down link
 * by SaveClassificationTask. On success the navigator panel refreshes the parent; on failure a
 * forbidden or general error dialog is shown.
 */
package com.drasatia.studio.core.tagging.admin.actions;

import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.ResourceAdapter;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.client.webservice.exception.HandledHTTPException;
import com.drasatia.common.util.Pair;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.tagging.admin.TagAdminDialogContext;
import com.drasatia.studio.core.tagging.admin.TagEntry;
import com.drasatia.studio.core.tagging.admin.TagFeed;
import com.drasatia.studio.core.tagging.admin.TagNavigatorPanel;
import com.drasatia.studio.core.tasks.GetClassificationTask;
import com.drasatia.swing.dialog.DialogValidator;
import com.drasatia.swing.dialog.StandardDialogConfiguration;
import com.drasatia.swing.dialog.StandardDialogs;

import java.awt.event.ActionEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JComponent;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Entry;
import org.apache.commons.lang.StringUtils;
import org.codehaus.httpcache4j.Status;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.TaskService;

public class AddTagAction extends AbstractTagAction {
    private JComponent mParent;
    private TaskService mTaskService;
    private ResourceMap mResourceMap;
    private Client mClient;
    
    /**
     * Titles of the selected tag's children, written by the success callback in fetchSiblings and
     * read by the dialog validator.
     */
    private List<String> existingSiblingNames = new ArrayList<String>();

    public AddTagAction(final JComponent pParent, final TagAdminDialogContext pContext, final TagNavigatorPanel pTagNavigatorPanel) {
        super(AddTagAction.class.getName(), pContext, pTagNavigatorPanel);
        mParent = pParent;
        mTaskService = pContext.getTaskService();
        mResourceMap = pContext.getResourceMap();
        mClient = pContext.getClient(); 
    }

    /**
     * Loads the feed behind the selected tag's down link as a background task and returns at once;
     * the sibling list changes only when that task succeeds. With no selection or no down link,
     * the list keeps whatever it held before.
     */
    private void fetchSiblings() {
        final TagEntry parentTag = mContext.getSelected();
        if (parentTag !=null) {
            final URI downLink = parentTag.getDownLink();
            if (downLink!=null) {
                GetClassificationTask task = new GetClassificationTask(downLink.toString(), mClient) {
                    @Override
                    protected void succeeded(final TagFeed result) {
                        // Cleared before refilling, so titles fetched for a previously selected
                        // parent are not treated as duplicates here.
                        existingSiblingNames.clear();
                        for (TagEntry sibling : result.getEntries()) {
                            existingSiblingNames.add(sibling.getTitle());
                        }
                    }
                };
                mTaskService.execute(task.getTask());
            }
        }
        
    }
    
    @Override
    public void actionPerformed(final ActionEvent pEvent) {
    	
    	// The fetch is not awaited, so the validator checks each value against the list as it
    	// stands at that moment.
    	fetchSiblings();
    	
        final StandardDialogConfiguration config = new StandardDialogConfiguration(mResourceMap, getClass().getName(), new String[] { mContext.getSelected().getTitle() }, new String[0], new String[0], 
        		new DialogValidator() {
					public Pair<Boolean, String> isValid(String value) {
						// Duplicates are found by an exact, case-sensitive match on the trimmed
						// value: with a sibling "Red", input "  Red " is rejected, but "red"
						// passes.
						if (existingSiblingNames.contains(value.trim())) {
							String exists = mResourceMap.getString(AddTagAction.class.getName() + ".tagExists", value.trim());
							return Pair.of(false, exists);
						}
						// Empty input is rejected with a message that is only a single space.
						if (StringUtils.isEmpty(value)) {
							return Pair.of(false, " ");
						}
						return Pair.of(true, "");
					}
        });

        final Pair<StandardDialogs.Result, String> entry = StandardDialogs.showInputDialog(mParent, config);
        // The result is matched by its string form, so only a result whose name is ACCEPT leads to
        // a save.
        if (entry.getKey().toString().equals("ACCEPT")) {
            String tag = entry.getValue();
            // Whitespace-only input passes the validator but stops here, so no request is sent.
            if (StringUtils.isNotBlank(tag)) {
                final Entry tagEntry = Abdera.getInstance().newEntry();
                tag = tag.trim();
                tagEntry.setTitle(tag);
                final URI downLink = mContext.getSelected().getDownLink();
                // Without a down link on the selected tag there is nowhere to post, and the name
                // is dropped.
                if (downLink != null) {
                    new SaveClassificationTask(downLink.toString(), tagEntry, mClient).execute(mTaskService);
                }
            }
        }

    }

    private void showErrorMessage(final String pMessage) {
        final String key = "com.drasatia.studio.core.tagging.admin.actions.AddTagAction.failed.create";
        final StandardDialogConfiguration config = new StandardDialogConfiguration(mResourceMap, key, new String[] { pMessage }, new String[] { pMessage }, new String[0]);
        StandardDialogs.showErrorMessageDialog(mParent, config);
    }

    private void showForbiddenMessage(final String pTitle, final Throwable pCause) {
        final String key = "com.drasatia.studio.core.tagging.admin.actions.AddTagAction.forbidden";
        final StandardDialogConfiguration config = new StandardDialogConfiguration(mResourceMap, key, new String[] { pTitle }, new String[] { pTitle }, new String[0]);
        StandardDialogs.showErrorMessageDialog(mParent, config);
    }

    /**
     * Posts one Atom entry to a collection URI. It records the parent tag at construction, so the
     * refresh after saving targets the tag selected when the save began.
     */
    private class SaveClassificationTask extends StudioTask<ResourceHandle, Void> {
        private String mURI;
        private Entry mEntry;
        private Client mClient;
        private final TagEntry mParentTag = mContext.getSelected();

        public SaveClassificationTask(final String pURI, final Entry pEntry, final Client pClient) {
            super("com.drasatia.studio.core.tagging.admin.actions.SaveClassificationTask", true);
            mURI = pURI;
            mEntry = pEntry;
            mClient = pClient;
            setTitle("Add " + mEntry.getTitle());
        }

        @Override
        protected ResourceHandle doInBackground() throws Exception {
            final Map<String, String> headers = new HashMap<String, String>();
            headers.put("content-type", "application/atom+xml");
            // The entry's serialized text is the request body, sent with an Atom content type to
            // the down link collection.
            return mClient.create(new ResourceAdapter(new ResourceHandle(new URI(mURI)), mEntry.toString()), headers);
        }

        @Override
        protected void succeeded(final ResourceHandle result) {
            super.succeeded(result);
            mTagNavigatorPanel.tagUpdated(mParentTag);
        }

        @Override
        protected void failed(final Throwable pCause) {
            mLogger.log(Level.SEVERE, String.format("unable to create tag '%s'", mEntry.getTitle()), pCause);
            super.failed(pCause);
            // A 403 from a HandledHTTPException gets the forbidden dialog, and the return skips
            // the general one. Any other failure, including other HTTP codes, falls through to the
            // generic create-failed message.
            if (pCause instanceof HandledHTTPException) {
                final HandledHTTPException handledEx = (HandledHTTPException) pCause;
                if (handledEx.getStatusCode() == Status.FORBIDDEN.getCode()) {
                    showForbiddenMessage(mEntry.getTitle(), pCause);
                    return;
                }
            }
            showErrorMessage(mEntry.getTitle());
        }
    }

}
