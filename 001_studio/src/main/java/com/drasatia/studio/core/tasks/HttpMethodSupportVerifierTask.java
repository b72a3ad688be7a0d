/*
 * Asks the content service in the background whether an HTTP method, given by name, is supported
 * for a URI, and returns the answer as the task result without posting any messages of its own.
 */
package com.drasatia.studio.core.tasks;

import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;

import java.net.URI;

public class HttpMethodSupportVerifierTask
    extends StudioTask<Boolean, Void>
{
    private final URI mUri;
    private final String mMethodName;

    public HttpMethodSupportVerifierTask(URI pUri, String pMethodName)
    {
        super("com.drasatia.studio.core.tasks.HttpMethodSupportVerifierTask", false);
        
        mUri = pUri;
        mMethodName = pMethodName;
    }

    @Override
    protected Boolean doInBackground()
        throws Exception
    {
        return ContentStudio.getInstance().getContentService().isMethodSupportedForURI(mUri, mMethodName);
    }
}
