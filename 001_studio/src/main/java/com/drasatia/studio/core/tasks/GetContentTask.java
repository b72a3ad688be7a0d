/*
 * Fetches one content item in the background through the content service, found by its resource
 * handle, and reports each stage as a localized message keyed "initial", "failed", "cancelled" or
 * "succeeded" that carries the title. The cancelled and succeeded messages also carry the elapsed
 * time in milliseconds.
 */
package com.drasatia.studio.core.tasks;

import com.drasatia.client.content.Option;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.Content;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.Validate;

public class GetContentTask<T> extends AbstractContentTask<Content, T>
{
    protected final String mTitle;
    protected final ResourceHandle mResourceHandle;

    public GetContentTask(URI pContentURI, String pTitle)
    {
        this(new ResourceHandle(pContentURI), pTitle);
    }
    
    /**
     * The handle must not be null. A null title is replaced by the "nullTitle" resource string, so
     * every message has a title to show.
     */
    public GetContentTask(ResourceHandle pResourceHandle, String pTitle)
    {
        super("com.drasatia.studio.core.tasks.GetContentTask");
        Validate.notNull(pResourceHandle, "ResourceHandle may not be null");
        mResourceHandle = pResourceHandle;
        
        if (pTitle!= null)
        {
            mTitle = pTitle;
        }
        else 
        {
            mTitle = getString("nullTitle");
        }
        
        message("initial", mTitle);
    }
    
    
    @Override
    protected Content doInBackground()
        throws Exception
    {
        Option<Content> option = getContentService().getContent(mResourceHandle);
        return option.isValid() ? null : option.some();
    }

    @Override
    protected void failed(Throwable pCause)
    {
        // Runs the inherited failure handling before posting this task's own failure message.
        super.failed(pCause);
        
        message("failed", mTitle);
    }
    
    @Override
    protected void cancelled()
    {
        message("cancelled", mTitle, getExecutionDuration(TimeUnit.MILLISECONDS));
    }


    @Override
    protected void succeeded(Content pResult)
    {
        message("succeeded", mTitle, getExecutionDuration(TimeUnit.MILLISECONDS));
    }
}
