package com.drasatia.studio.core.preview;

import com.drasatia.studio.core.StudioTask;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;

/**
 * Makes the URI of the preview page: the URI the server gave the content sent for preview, with
 * the model's parameters as its query (none while the content has not been sent).
 */
public class GetPreviewURITask extends StudioTask<URI, URI> {

    private final PreviewModel mPreviewModel;

    private final URI mContentURI;

    private final Map<String, String> mParameters;

    public GetPreviewURITask(PreviewModel pPreviewModel) {
        super(GetPreviewURITask.class.getName(), false);
        mPreviewModel = pPreviewModel;
        // The URI and parameters are read on the calling thread when the task is made. The
        // background work sees this snapshot, not later changes to the model.
        mContentURI = pPreviewModel.getContentURI();
        mParameters = new LinkedHashMap<String, String>(pPreviewModel.getParameters().getParameters());
    }

    @Override
    protected URI doInBackground() throws Exception {
        // Content not yet sent for preview gives a null preview URI.
        if (mContentURI == null) {
            return null;
        }
        URIBuilder builder = new URIBuilder(mContentURI);
        for (Map.Entry<String, String> parameter : mParameters.entrySet()) {
            // setParameter replaces any parameter of the same name already in the content URI's
            // query. For example, "?a=1" with a=2 becomes "?a=2".
            builder.setParameter(parameter.getKey(), parameter.getValue());
        }
        return builder.build();
    }

    @Override
    protected void succeeded(URI pURI) {
        super.succeeded(pURI);
        // Stored without a property change event.
        mPreviewModel.setPreviewURI(pURI);
    }
}
