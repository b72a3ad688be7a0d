/*
 * Loads a list of content items one at a time in the background and publishes each item it finds
 * as an intermediate result instead of returning them. The final result is always null.
 */
package com.drasatia.studio.core.tasks;

import com.drasatia.domain.Content;

import java.net.URI;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GetContentsTask extends AbstractContentTask<Void,Content>
{
    private final List<URI> mContentURIs;

    public GetContentsTask(List<URI> pContentURIs)
    {
        super("com.drasatia.studio.core.tasks.GetContentsTask");
        
        // The list is kept by reference, not copied, and must not be null because its size is read
        // right away.
        mContentURIs = pContentURIs;

        message("initial", pContentURIs.size());
    }
    
    
    @Override
    protected Void doInBackground()
        throws Exception
    {
        int counter = 0;
        int numberOfContents = mContentURIs.size();
        for (URI contentURI : mContentURIs)
        {
            ++counter;
            setProgress(counter, 0, numberOfContents);
            message("progress", counter, numberOfContents);
            
            Content content = getContentService().getContent(contentURI);
            // An item that the service returns as null is skipped without failing the task, but it
            // still counts toward progress.
            if (content != null)
            {
                publish(content);
            }
        }
        
        return null;
    }


    @Override
    protected void succeeded(Void pResult)
    {
        message("succeeded", mContentURIs.size(), getExecutionDuration(TimeUnit.MILLISECONDS));
    }
}
