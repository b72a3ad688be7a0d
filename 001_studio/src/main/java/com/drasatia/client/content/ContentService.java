package com.drasatia.client.content;

import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.Link;

import java.util.List;

/**
 * The content service as plug-ins see it.
 */
public interface ContentService {

    /**
     * @return the links of the item with the relation (e.g. "alternate": its public pages).
     * @throws ContentNotFoundException when there is no such item.
     */
    List<Link> getLinksWithRelation(ResourceHandle pHandle, String pRelation);
}
