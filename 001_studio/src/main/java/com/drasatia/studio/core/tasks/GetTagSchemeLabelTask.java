/*
 * Reads a tag scheme's Atom document in the background and returns the text of its first title
 * element, looked up in the same namespace as the document's root element.
 */
package com.drasatia.studio.core.tasks;

import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceHandle;

import java.net.URI;
import java.util.Collections;

import javax.xml.namespace.QName;

import org.apache.abdera.model.Element;

public class GetTagSchemeLabelTask extends AbstractContentTask<String, Void>
{
    private String mSchemeUri;

    public GetTagSchemeLabelTask(String pSchemeuri)
    {
        super("com.drasatia.studio.core.tasks.GetTagSchemeTask");
        mSchemeUri = pSchemeuri;
    }

    @Override
    protected String doInBackground()
        throws Exception
    {
        Resource feed = getClient().read(new ResourceHandle(new URI(mSchemeUri)), Collections.singletonList("application/atom+xml"));
        Element root = (Element)feed.getData();
        // The title is matched in whatever namespace the root uses, so a title element in any
        // other namespace is not found.
        QName titleQname = new QName(root.getQName().getNamespaceURI(), "title");
        return root.getFirstChild(titleQname).getText();
    }

    @Override
    protected void succeeded(String pResult)
    {
        super.succeeded(pResult);
    }
}
