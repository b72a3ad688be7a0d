/*
 * Imports local files as new content items in two phases. The constructor, on the calling thread,
 * builds an unsaved content and a summary for each file, binds a new list entry to each summary
 * and registers the insertion of those entries into the list editor as an edit. The background
 * phase then uploads each file's bytes, puts the saved content into the shared entry and publishes
 * it. Process then syncs the matching summary, adds it to the clipboard and re-reads its binding.
 * The entry and binding lists are the state both phases share.
 */
package com.drasatia.studio.core.tasks;

import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.common.util.MimeTypeUtil;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.binding.ContentSummaryBinding;
import com.drasatia.studio.core.binding.ListPropertyBinding;
import com.drasatia.studio.core.clipboard.ClipboardUI;
import com.drasatia.studio.core.dnd.ContentSummaryReference;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.swing.ArrayListListModel;
import com.drasatia.swing.ComponentList;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.application.ListModificationEdit;

import java.io.File;
import java.net.URI;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportFilesTask extends StudioTask<Void, Map.Entry<ContentSummary, Content>>
{
    /**
     * Pairs each placeholder summary with its content. The value starts as the unsaved content
     * holding the file link and is replaced by the saved content after upload.
     */
    private final List<Map.Entry<ContentSummary, Content>> mAdded;
    private final DrasatiaContentService mContentService = ContentStudio.getInstance().getContentService();
    private final List<AbstractPropertyBinding> mNewAddedBindings = new ArrayList<AbstractPropertyBinding>();

    public ImportFilesTask(Map<URI, List<File>> pGroupedFiles, PropertyEditorUI pPropertyEditorUI, ListPropertyBinding pBinding, int pInsertAt)
    {
        super("com.drasatia.studio.core.tasks.ImportFilesTask", true);

        mAdded = new ArrayList<Map.Entry<ContentSummary, Content>>(pGroupedFiles.size());

        if (pGroupedFiles.size() > 0)
        {
            // The progress scale is twice the number of groups, starting at step one.
            // doInBackground later resets it to a per-file scale.
            setProgress(1, 0, pGroupedFiles.size() * 2);

            // Groups are keyed by service URI, so content descriptors are indexed the same way to
            // find the content type for each group.
            Map<URI, ContentDescriptor> contentDescriptors = new HashMap<URI, ContentDescriptor>();
            for (ContentDescriptor contentDescriptor : ContentStudio.getInstance().getMetadata().getContentDescriptors())
            {
                contentDescriptors.put(ContentStudio.getInstance().getClient().getServiceURI(contentDescriptor), contentDescriptor);
            }

            for (Map.Entry<URI, List<File>> entry : pGroupedFiles.entrySet())
            {
                ContentDescriptor contentDescriptor = contentDescriptors.get(entry.getKey());
                PropertyDescriptor binaryProperty = contentDescriptor.getBinaryProperty();
                // Only content types with a binary property can hold a file. Groups of other types
                // are skipped, and their files are not imported.
                if (binaryProperty != null)
                {
                    for (File file : entry.getValue())
                    {
                        String mimeType = MimeTypeUtil.guessMimeType(file);
                        // The link points at the local file, with relation edit-media and a
                        // guessed MIME type. doInBackground later reads the bytes through this
                        // same link.
                        Link linkToFile = new Link(file.toURI(), "edit-media", mimeType, file.getName());
                        
                        Content content = new Content(contentDescriptor);
                        content.setProperty(binaryProperty.getName(), linkToFile);

                        ContentSummary newSummary = new ContentSummary(contentDescriptor.getSummaryDescriptor(), linkToFile);

                        mAdded.add(new AbstractMap.SimpleEntry<ContentSummary, Content>(newSummary, content));
                        
                        // Each binding uses the list's element descriptor and context and is bound
                        // to the placeholder summary, which is how process later finds it by
                        // equality.
                        ContentSummaryBinding binding = new ContentSummaryBinding(pBinding.getContentDescriptor(),
                            pBinding.getPropertyDescriptor().getElementDescriptor(), pBinding.getContext());
                        binding.bind(newSummary);
                        mNewAddedBindings.add(binding);
                    }
                }
            }

            makeEdit(pPropertyEditorUI, pBinding, pInsertAt);
            
            message("initial", mAdded.size());
        }
    }

    
    protected void makeEdit(PropertyEditorUI pPropertyEditorUI, ListPropertyBinding pBinding, int pInsertAt)
    {
        // Nothing is recorded unless the editor's root is a ComponentList. Example: with a list of
        // 3 and 2 new bindings, pInsertAt -1 appends them and selects 3 and 4, while pInsertAt 1
        // inserts them at 1 and selects 1 and 2.
        if (pPropertyEditorUI.getRootComponent() instanceof ComponentList)
        {
            ArrayListListModel<AbstractPropertyBinding> valueFromBinding = pBinding.getListModel();
            List<AbstractPropertyBinding> valuesAfter = new ArrayList<AbstractPropertyBinding>(valueFromBinding);
            
            int [] selected = new int[mNewAddedBindings.size()];
            if (pInsertAt != -1)
            {
                valuesAfter.addAll(pInsertAt, mNewAddedBindings);
                for (int i = 0; i < selected.length; ++i)
                {
                    selected[i] = i + pInsertAt;
                }
            }
            else
            {
                valuesAfter.addAll(mNewAddedBindings);
                for (int i = 0; i < selected.length; ++i)
                {
                    selected[i] = i + valueFromBinding.size();
                }
            }

            ComponentList list = (ComponentList)pPropertyEditorUI.getRootComponent();
            ListModificationEdit<AbstractPropertyBinding> edit = ComponentList.createEdit(list, valueFromBinding, valuesAfter, list
                .getSelectionModel(), selected);
            // The insertion is registered with the undo manager for the editor binding's context.
            DefaultUndoManager.getDefaultUndoManager(pPropertyEditorUI.getBinding().getContext()).addEdit(edit);
        }
    }


    @Override
    protected Void doInBackground() throws Exception
    {
        int count = 0;
        int size = mAdded.size();
        for (Map.Entry<ContentSummary, Content> entry : mAdded)
        {
            ++count;
            setProgress(count, 0, size);
            message("progress", count, size);

            // Each file is read through its link URL and sent to the service URI of the entry's
            // content type, with the link's title and MIME type. Entries without a link are
            // skipped and not published.
            PropertyDescriptor binaryDescriptor = entry.getValue().getDescriptor().getBinaryProperty();
            Link data = (Link)entry.getValue().getProperty(binaryDescriptor);
            if (data != null)
            {
                Content savedContent = mContentService.createContentFromBinary(ContentStudio.getInstance().getClient().getServiceURI(
                    entry.getValue().getDescriptor()), data.getHref().toURL().openStream(), data.getTitle(), data.getMimeType());

                // Replacing the value in place lets process see the saved content under the same
                // summary key.
                entry.setValue(savedContent);
                publish(entry);
            }
        }

        return null;
    }
    
    
    @Override
    protected void succeeded(Void pResult)
    {
        message("succeeded", mAdded.size());
    }
    
    
    @Override
    protected void process(List<Map.Entry<ContentSummary, Content>> pEntries)
    {
        ClipboardUI clipboardUI = ContentStudio.getInstance().getContentStudioRootUI().getLeftUI().getClipboardUI();
        
        for (Map.Entry<ContentSummary, Content> entry : pEntries)
        {
            ContentSummary summary = entry.getKey();
            Content content = entry.getValue();
            
            summary.sync(content, mContentService.getContentURI(content));
            clipboardUI.addItem(new ContentSummaryReference(summary));
            
            for (AbstractPropertyBinding binding : mNewAddedBindings)
            {
                // Only the bindings bound to this summary are re-read, so their list entries show
                // the synced summary.
                if (binding.getBean().equals(summary))
                {
                    binding.read();
                }
            }
        }
    }
}
