/*
 * Collects, in the background, the URIs that the content service reports as usages of each URI in
 * a list of content URIs. The usages are joined in input order, and duplicates are kept.
 */
package com.drasatia.studio.core.tasks;

import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;

public class GetContentUsageTask extends StudioTask<List<URI>,Void>
{
    private final List<URI> mContentURIs;
    
    public GetContentUsageTask(List<URI> pContentURIs)
    {
        super("com.drasatia.studio.core.tasks.GetContentUsageTask", false);
        Validate.notEmpty(pContentURIs, "Content URI list may not be null or empty");
        Validate.noNullElements(pContentURIs, "Content URI list may not contain any null element");
        
        // The list is copied, so later changes to the caller's list do not change what gets
        // processed.
        mContentURIs = new ArrayList<URI>(pContentURIs);

        message("initial", mContentURIs.size());
    }

    @Override
    protected List<URI> doInBackground()
        throws Exception
    {
        int counter = 0;
        int size = mContentURIs.size();
        List<URI> usageList = new ArrayList<URI>();
        for (URI contentURI : mContentURIs)
        {
            // Progress is set before the counter goes up, so it runs from 0 to size - 1 while the
            // message shows 1 to size. For three URIs, progress goes 0, 1, 2 and the messages show
            // 1/3, 2/3, 3/3.
            setProgress(counter, 0, size);
            message("progress", ++counter, size);
            
            usageList.addAll(ContentStudio.getInstance().getContentService().getContentUsage(contentURI));
        }
        
        return usageList;
    }
}
