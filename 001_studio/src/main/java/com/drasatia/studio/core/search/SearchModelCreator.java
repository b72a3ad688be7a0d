package com.drasatia.studio.core.search;

import com.drasatia.client.search.SearchResultModelFactory;
import com.drasatia.domain.OpenSearchSyndEntryReference;
import com.sun.syndication.feed.synd.SyndEntry;

import java.util.HashMap;
import java.util.Map;

/**
 * Since legacy and OS content and media live in the same search result list, a
 * creator is needed to find the correct search model type.
 */
public class SearchModelCreator
{
    private Map<String, SearchResultModelFactory> mModels =
            new HashMap<String, SearchResultModelFactory>();

    public OpenSearchSyndEntryReference getModel(SyndEntry pEntry)
    {
        // The first supporting factory wins. HashMap order is not fixed, so if two factories
        // support the same entry, either may be used.
        for (SearchResultModelFactory factories : getModels().values())
        {
            if (factories.supports(pEntry))
            {
                return factories.create(pEntry);
            }
        }

        // fall back on a default
        return new DefaultSearchResultEntryModel(pEntry);
    }

    public Map<String, SearchResultModelFactory> getModels()
    {
        return mModels;
    }

    public void setModels(Map<String, SearchResultModelFactory> pModels)
    {
        mModels = pModels;
    }

    /**
     * A factory under an existing type replaces the earlier one.
     */
    public void addModels(String pType,
            SearchResultModelFactory pSearchResultModelFactory)
    {
        mModels.put(pType, pSearchResultModelFactory);
    }

}
