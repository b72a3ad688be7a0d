/*
 * Builds the search task for a content search and chooses which pagers it queries. With a selected
 * content group, the studio pager is used only if the group has content types, plus one pager for
 * each opensearch module configured on that group. Without a selected group, the studio pager
 * always runs, and when a system property is set, opensearch pagers from every content group are
 * added. All chosen pagers go together into one MultiProviderSearchTask.
 */
package com.drasatia.studio.core.search;

import com.drasatia.client.search.history.History;
import com.drasatia.domain.ContentGroup;
import com.drasatia.domain.ContentReference;
import com.drasatia.model.search.Query;
import com.drasatia.module.Module;
import com.drasatia.module.ModuleUtil;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.tasks.MultiProviderSearchTask;
import com.drasatia.studio.core.tasks.SearchTask;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdesktop.application.Application;
import org.jdesktop.application.TaskService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenSearchAwareContentSearch extends Search {
    /**
     * Resolved once when the class loads; used to reach the metadata's content groups.
     */
    public static final ContentStudio CONTENT_STUDIO = (ContentStudio)Application.getInstance(ContentStudio.class);
    private final Logger mLogger = LoggerFactory.getLogger(OpenSearchAwareContentSearch.class);
    private static final String THIRD_PARTY_ENABLE = "com.drasatia.studio.search.All.thirdParty.enable";
    
    /**
     * Null means search everything; see getSearchPagerFactories.
     */
    private ContentGroup mContentGroup;
    
    public OpenSearchAwareContentSearch(ContentGroup pSelectedSearchGroup, final Query pQuery, final History<Search> pHistory,
            final List<ContentReference> pResultListModel, final TaskService pTaskService) {
        super(pQuery, pHistory, pResultListModel, pTaskService);
        mContentGroup = pSelectedSearchGroup;
    }

    @Override
    protected SearchTask createSearchTask() {
        return new MultiProviderSearchTask(getQuery(), getToken(), getSearchPagerFactories());
    }

    private List<PagerFactory> getSearchPagerFactories() {
        return mContentGroup != null ? getPagerFactoriesForSelectedContentGroup() : getPagerFactoriesForAll();
    }

    private List<PagerFactory> getPagerFactoriesForSelectedContentGroup() {
        List<PagerFactory> list = new ArrayList<>();
        
        // A group with no content types gets no studio pager, so only its opensearch modules are
        // queried; with neither, the list is empty.
        if (!mContentGroup.getContentTypes().isEmpty()) {
            list.add(new StudioSearchPager());
        }
        
        List<PagerFactory> contentGroupOpenSearchModule = getOpenSearchModuleFromContentGroup(mContentGroup);
        list.addAll(contentGroupOpenSearchModule);
        
        return list;
    }

    private List<PagerFactory> getOpenSearchModuleFromContentGroup(final ContentGroup pContentGroup) {
        List<PagerFactory> list = new ArrayList<>();
        List<Module> modules = pContentGroup.getModules(ModuleUtil.UI_MODULE_NAMESPACE, "opensearch");
        
        for(Module module : modules) {
            Map<String, String> attributes = module.getAttributes();
            
            try {
                // Each module's name, url and mime-type attributes define an opensearch pager; a
                // missing or malformed url makes URI.create throw.
                PagerFactory pagerFactory = new StudioSearchPager(attributes.get("name"),URI.create(attributes.get("url")), attributes.get("mime-type"));
                list.add(pagerFactory);
            } catch (Exception ex) {
                mLogger.error("Error while creating search pager for one of the configured opensearch module for group " 
                        + module.getElementName() + ". Search will be ignored for it", ex);             
            }
        }
        
        return list;
    }

    private List<PagerFactory> getPagerFactoriesForAll() {
        // Third-party search providers are only included when enabled by system property
        boolean isEnable = Boolean.valueOf(System.getProperty(THIRD_PARTY_ENABLE));
        List<PagerFactory> pagerFactories = new ArrayList<>();
        //Add default search pager
        pagerFactories.add(new StudioSearchPager());
        if (isEnable) {
            List<ContentGroup> contentGroupsList = CONTENT_STUDIO.getMetadata().getContentGroups();
            for (ContentGroup contentGroup : contentGroupsList) {
                List<PagerFactory>  list = getOpenSearchModuleFromContentGroup(contentGroup);
                pagerFactories.addAll(list);
            }
            return pagerFactories;
        }
        return pagerFactories;
    }

}
