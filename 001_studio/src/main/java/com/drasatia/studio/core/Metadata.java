/*
 * Holds the studio's server metadata as bound bean properties: content descriptors grouped by
 * publication link, the subset the studio can write to, the default and default-duplicate
 * descriptors, workflow states, content groups, the sections tree and per-type icons. Each list or
 * map setter copies its input into unmodifiable collections and fires a property change from the
 * old value to the new one, so listeners get fixed snapshots. setAllContentDescriptors derives the
 * writable map and both kinds of default descriptor in one pass. It reads the owner publication as
 * it stands at that moment, so setOwnerPublication must be called first for the default descriptor
 * to follow it. sync pulls another instance's descriptors, states, groups and icons into this one.
 */
package com.drasatia.studio.core;

import com.drasatia.client.webservice.Client;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentGroup;
import com.drasatia.domain.EnumerationOption;
import com.drasatia.domain.Link;
import com.drasatia.domain.MIMEType;
import com.drasatia.domain.SingleSelectionPropertyDescriptor;
import com.drasatia.module.Module;
import com.drasatia.module.ModuleUtil;
import com.drasatia.studio.search.State;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.AbstractBean;

public class Metadata extends AbstractBean {
    /**
     * Names of the bound properties that the setters fire; listeners register for these strings.
     */
    public static final String CONTENT_DESCRIPTORS_PROPERTY = "contentDescriptors";
    public static final String WRITABLE_CONTENT_DESCRIPTORS_PROPERTY = "writableContentDescriptors";
    public static final String DEFAULT_CONTENT_DESCRIPTOR_PROPERTY = "defaultContentDescriptor";
    public static final String ALL_STATES_PROPERTY = "allStates";
    public static final String CONTENT_GROUPS_PROPERTY = "contentGroups";
    public static final String SECTION_TREE_PROPERTY = "sections";
    public static final String OWNER_PUBLICATION_PROPERTY = "ownerPublication";

    /**
     * UI-module element names; a descriptor that carries one of these elements is marked as its
     * publication's default type, or as the type other content is duplicated into.
     */
    private static final String DEFAULT_CONTENT_TYPE = "default-content-type";
    private static final String DEFAULT_DUPLICATE_AS_CONTENT_TYPE =
        "default-duplicate-content-type";
    /**
     * Keyed by publication link, with each value listing that publication's descriptors; starts
     * empty and immutable, and after each set holds an insertion-ordered, read-only copy of the
     * caller's map.
     */
    private Map<Link, List<ContentDescriptor>> mContentDescriptors = Collections.emptyMap();
    /**
     * Same keys as mContentDescriptors, with each list cut down to the descriptors that isWritable
     * accepts.
     */
    private Map<Link, List<ContentDescriptor>> mWritableContentDescriptors =
        Collections.emptyMap();
    private List<State> mAllStates = Collections.emptyList();
    private List<ContentGroup> mContentGroups = Collections.emptyList();
    /**
     * Placeholder tree with a single empty root until setSectionsTree supplies the real model.
     */
    private DefaultTreeModel mSectionsTree =
        new DefaultTreeModel(new DefaultMutableTreeNode());
    /**
     * Icons are keyed by descriptor id rather than by descriptor, so any descriptor object with
     * the same id finds the icon; the maps are final and syncIcons refills them in place.
     */
    private final Map<URI, Icon> mSmallIconsForContentType =
        new HashMap<URI, Icon>();
    private final Map<URI, Icon> mLargeIconsForContentType =
        new HashMap<URI, Icon>();
    /**
     * Publication whose entry supplies the writable list and the default content descriptor; null
     * until set.
     */
    private Link mOwnerPublication = null;
        
    /**
     * Default content descriptor.
     */
    private ContentDescriptor mDefaultContentDescriptor = null;

    /**
     * Per publication, the first descriptor marked with the default-duplicate element; a
     * publication without such a descriptor has no entry.
     */
    private final Map<Link, ContentDescriptor> mDefaultDuplicateContentDescriptor =
        new HashMap<Link, ContentDescriptor>();

    /**
     * Source of the web-service client used by isWritable; the no-argument constructor leaves it
     * null.
     */
    private final ContentStudio mContentStudio;
    
    public Metadata() {
        this(null);
    }

    public Metadata(ContentStudio pContentStudio) {
        mContentStudio = pContentStudio;
    }
    
    public Map<Link,List<ContentDescriptor>> getAllContentDescriptors() {
        return mContentDescriptors;
    }
    
    /**
     * Flattens every publication's list into a new read-only list in the map's key order; each
     * call builds a fresh copy.
     */
    public List<ContentDescriptor> getContentDescriptors() {
        List<ContentDescriptor> contentDescriptors =
            new ArrayList<ContentDescriptor>();
        for (List<ContentDescriptor> l : mContentDescriptors.values()) {
            contentDescriptors.addAll(l);
        }
        return Collections.unmodifiableList(contentDescriptors);
    }
    
    public Map<Link,List<ContentDescriptor>> getAllWritableContentDescriptors() {
        return mWritableContentDescriptors;
    }
    
    /**
     * Returns null, not an empty list, when the owner publication is unset or has no entry in the
     * writable map.
     */
    public List<ContentDescriptor> getWritableContentDescriptors() {
        return mWritableContentDescriptors.get(mOwnerPublication);
    }
    
    public List<State> getAllStates() {
        return mAllStates;
    }

    public List<ContentGroup> getContentGroups() {
        return mContentGroups;
    }
    
    public DefaultTreeModel getSectionsTree() {
        return mSectionsTree;
    }
    
    /**
     * Scans the flattened list and returns the first descriptor whose type matches ignoring case,
     * so when two publications define the same type the one under the earlier map key wins; null
     * when nothing matches.
     */
    public ContentDescriptor getContentDescriptor(String pContentType) {
        Validate.notNull(pContentType, "Content type may not be null");
        
        for (ContentDescriptor contentDescriptor : getContentDescriptors()) {
            if (contentDescriptor.getContentType().equalsIgnoreCase(
                        pContentType)) {
                return contentDescriptor;
            }
        }
        return null;
    }
    
    public ContentDescriptor getDefaultContentDescriptor() {
        return mDefaultContentDescriptor;
    }
    
    /**
     * Picks the type a copy of pDescriptor should be created as: person and index-page types map
     * to themselves, and other com.drasatia types get null. Any other type gets its publication's
     * marked duplicate descriptor, or itself when none is marked. These type checks are
     * case-sensitive, and pDescriptor must not be null.
     */
    public ContentDescriptor getDefaultDuplicateContentAsDescriptorFor(
            ContentDescriptor pDescriptor) {

        // Persons and index pages are duplicated as their own type
        if (pDescriptor.getContentType().equals("com.drasatia.person"))
            return pDescriptor;
        // This check must stay ahead of the prefix test below, because both person and index-page
        // types start with com.drasatia and would otherwise get null.
        if (pDescriptor.getContentType().equals("com.drasatia.index-page"))
            return pDescriptor;

        // Other built-in types can't be duplicated
        if (pDescriptor.getContentType().startsWith("com.drasatia"))
            return null;

        ContentDescriptor descriptor = mDefaultDuplicateContentDescriptor
                .get(pDescriptor.getPublication());
        return descriptor == null ? pDescriptor : descriptor;
    }
    
    /**
     * A null descriptor yields null; otherwise returns the icon stored under the descriptor's id,
     * or null if none was put.
     */
    public Icon getSmallIconForContentType(ContentDescriptor pContentDescriptor) {
        return pContentDescriptor == null ? null : mSmallIconsForContentType.get(
                pContentDescriptor.getId());
    }

    public Icon getLargeIconForContentType(ContentDescriptor pContentDescriptor) {
        return pContentDescriptor == null ? null : mLargeIconsForContentType.get(
                pContentDescriptor.getId());
    }

    /**
     * Replaces any icon already stored for the same id; pContentDescriptor must not be null.
     */
    public void putSmallIconForContentType(ContentDescriptor pContentDescriptor,
            Icon pIcon) {
        mSmallIconsForContentType.put(pContentDescriptor.getId(), pIcon);
    }
    
    public void putLargeIconForContentType(ContentDescriptor pContentDescriptor,
            Icon pIcon) {
        mLargeIconsForContentType.put(pContentDescriptor.getId(), pIcon);
    }

    /**
     * Exact, case-sensitive name match; returns the first match in list order, or null.
     */
    public State getState(String pState) {
        Validate.notNull(pState, "State may not be null");
        
        for (State stateResult : mAllStates) {
            if (stateResult.getName().equals(pState)) {
                return stateResult;
            }
        }
        
        return null;
    }
    
    /**
     * Turns each option of the type's STATE property into a string and looks it up by name through
     * getState, skipping options with no matching State. An unknown type, or one without the
     * property, yields an empty mutable list. Example: options "draft" and "published" with only
     * "draft" known give a one-element list.
     */
    public List<State> getStates(String pContentType) {
        Validate.notNull(pContentType, "Content type may not be null");
        
        List<State> states = new ArrayList<State>();
        ContentDescriptor contentDescriptor = getContentDescriptor(pContentType);
        if (contentDescriptor != null && contentDescriptor.hasProperty(
                    ContentDescriptorArchetypes.STATE)) {
            SingleSelectionPropertyDescriptor statePropertyDescriptor =
                (SingleSelectionPropertyDescriptor)contentDescriptor.getPropertyDescriptor(
                        ContentDescriptorArchetypes.STATE.getName());

            for (EnumerationOption stateOption :
                 statePropertyDescriptor.getOptions()) {
                State state = getState(String.valueOf(stateOption.getValue()));
                if (state != null) {
                    states.add(state);
                }
            }
        }

        return states;
    }
    
    /**
     * Maps.transformValues returns a lazy view that reruns the filter on every read; the caller
     * wraps it in unmodifiableMap, which reads each entry once, so isWritable runs once per
     * descriptor per set.
     */
    private <K> Map<K, List<ContentDescriptor>> filterWritableContentDescriptors(
            Map<K, List<ContentDescriptor>> pContentDescriptors) {
        return Maps.transformValues(pContentDescriptors,
                new Function<List<ContentDescriptor>, List<ContentDescriptor>>() {
            public List<ContentDescriptor> apply(List<ContentDescriptor> pContentDescriptors) {
                return new ArrayList<ContentDescriptor>(Collections2.filter(
                        pContentDescriptors, new Predicate<ContentDescriptor>() {
                        public boolean apply(ContentDescriptor pContentDescriptor) {
                            return isWritable(pContentDescriptor);
                        }
                    }));
            }
        });
    }

    /**
     * Writable means the type is none of inbox, list, index-page or section, there is no hidden UI
     * module, the client knows a service URI for the descriptor and that URI accepts at least one
     * MIME type. The client is queried for each descriptor that passes the first checks, so
     * mContentStudio must be set by then.
     */
    private boolean isWritable(ContentDescriptor pContentDescriptor) {
        if (!"com.drasatia.inbox".equals(
                    pContentDescriptor.getContentType()) &&
            !"com.drasatia.list".equals(
                    pContentDescriptor.getContentType()) &&
            !"com.drasatia.index-page".equals(
                    pContentDescriptor.getContentType()) &&
            !"com.drasatia.section".equals(
                    pContentDescriptor.getContentType()) &&
            pContentDescriptor.getModules(Module.UI_MODULE_NAMESPACE,
                                          "hidden").isEmpty()) {

            Client client = mContentStudio.getClient();
            URI serviceURI = client.getServiceURI(pContentDescriptor);

            if (serviceURI != null) {
                List<MIMEType> mimeTypes =
                    client.getAcceptedMimeTypesForURI(serviceURI);
                if (!mimeTypes.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public void setAllContentDescriptors(
            Map<Link, List<ContentDescriptor>> pContentDescriptors) {
        Validate.notNull(pContentDescriptors,
                         "Content descriptors may not be null");
        Validate.noNullElements(pContentDescriptors.values(),
                                "Content descriptors may not be null");
        // The old field value is read as an argument before the assignment inside the call runs,
        // so the event carries both the old map and the new one.
        firePropertyChange(CONTENT_DESCRIPTORS_PROPERTY, mContentDescriptors,
                           mContentDescriptors =
                           unmodifiableMap(pContentDescriptors));
        // Filters the caller's map, and the filtered result is copied again, so the writable lists
        // stay fixed after this set.
        firePropertyChange(
                WRITABLE_CONTENT_DESCRIPTORS_PROPERTY,
                mWritableContentDescriptors,
                mWritableContentDescriptors =
                    unmodifiableMap(
                            filterWritableContentDescriptors(
                                    pContentDescriptors)));

        // If the owner has no entry, the search runs over an empty list and the default descriptor
        // becomes null.
        List<ContentDescriptor> contentDescriptors =
            pContentDescriptors.get(mOwnerPublication);
        if (contentDescriptors == null) {
            contentDescriptors = Collections.emptyList();
        }
        
        ContentDescriptor defaultContentDescriptor =
            findContentDescriptor(contentDescriptors,
                    ModuleUtil.UI_MODULE_NAMESPACE, DEFAULT_CONTENT_TYPE);
        // This local shadows the field to keep the old value for the event that fires after the
        // field is replaced.
        ContentDescriptor mDefaultContentDescriptor =
            this.mDefaultContentDescriptor;
        this.mDefaultContentDescriptor = defaultContentDescriptor;
        firePropertyChange(DEFAULT_CONTENT_DESCRIPTOR_PROPERTY,
                           mDefaultContentDescriptor, defaultContentDescriptor);

        // Rebuilt from scratch on each set, so a publication dropped from the new map loses its
        // duplicate target.
        mDefaultDuplicateContentDescriptor.clear();
        for (Map.Entry<Link, List<ContentDescriptor>> entry :
                 pContentDescriptors.entrySet()) {
            Link publication = entry.getKey();
            List<ContentDescriptor> descriptors = entry.getValue();
            ContentDescriptor duplicateDescriptor =
                findContentDescriptor(descriptors,
                                      ModuleUtil.UI_MODULE_NAMESPACE,
                                      DEFAULT_DUPLICATE_AS_CONTENT_TYPE);
            if (duplicateDescriptor != null) {
                mDefaultDuplicateContentDescriptor.put(publication,
                                                       duplicateDescriptor);
            }
        }
    }

    /**
     * Returns the first descriptor in list order that has at least one module with the given
     * namespace and element name; an empty list, or no match, gives null.
     */
    private ContentDescriptor findContentDescriptor(
            List<ContentDescriptor> pContentDescriptors, URI pModule,
            String pElementName) {
        for (ContentDescriptor contentDescriptor : pContentDescriptors) {
                if (!contentDescriptor.getModules(
                            pModule, pElementName).isEmpty()) {
                    return contentDescriptor;
                }
        }
        return null;
    }

    /**
     * The list is copied, so later changes to pStateResults don't reach mAllStates.
     */
    public void setAllStates(List<State> pStateResults) {
        Validate.notNull(pStateResults, "State list may not be null");
        firePropertyChange(ALL_STATES_PROPERTY, getAllStates(),
                           mAllStates = unmodifiableList(pStateResults));
    }
    
    /**
     * The model is stored as given, not copied; the old model is captured first for the event.
     */
    public void setSectionsTree(DefaultTreeModel pSections) {
        Validate.notNull(pSections, "Sections may not be null");
        DefaultTreeModel sectionsTree = getSectionsTree();
        mSectionsTree = pSections;
        firePropertyChange(SECTION_TREE_PROPERTY, sectionsTree, pSections);
    }

    public void setContentGroups(List<ContentGroup> pContentGroups) {
        Validate.notNull(pContentGroups, "Content groups may not be null");
        firePropertyChange(CONTENT_GROUPS_PROPERTY, getContentGroups(),
                           mContentGroups = unmodifiableList(pContentGroups));
    }

    /**
     * getWritableContentDescriptors follows the new owner at once, but the default content
     * descriptor keeps the value chosen at the last setAllContentDescriptors.
     */
    public void setOwnerPublication(Link pOwnerPublication) {
        Link mOwnerPublication = this.mOwnerPublication;
        this.mOwnerPublication = pOwnerPublication;
        firePropertyChange(OWNER_PUBLICATION_PROPERTY, mOwnerPublication,
                           pOwnerPublication);
    }

    public Link getOwnerPublication() {
        return mOwnerPublication;
    }
    
    /**
     * Fires each setter's event in turn. The owner publication and sections tree stay as they are,
     * and the writable map and defaults are recomputed against this instance's own owner and
     * client.
     */
    void sync(Metadata pOther) {
        setAllStates(pOther.getAllStates());
        setAllContentDescriptors(pOther.getAllContentDescriptors());
        setContentGroups(pOther.getContentGroups());
        syncIcons(pOther);
    }

    /**
     * Clears and then refills both maps from pOther's, so icons present only in this instance are
     * dropped.
     */
    public void syncIcons(Metadata pOther) {
        mLargeIconsForContentType.clear();
        mLargeIconsForContentType.putAll(pOther.mLargeIconsForContentType);
        mSmallIconsForContentType.clear();
        mSmallIconsForContentType.putAll(pOther.mSmallIconsForContentType);
    }

    /**
     * Copies into a new ArrayList before wrapping, so the result is a snapshot rather than a view
     * of pList.
     */
    private static <T> List<T> unmodifiableList(List<? extends T> pList) {
        return Collections.<T>unmodifiableList(new ArrayList<T>(pList));
    }
    
    /**
     * Copies into a LinkedHashMap to keep the source's key order, and snapshots each list through
     * unmodifiableList.
     */
    private static <K,V> Map<K,List<V>> unmodifiableMap(
            Map<K, List<V>> pMap) {
        Map<K,List<V>> map = new LinkedHashMap<K,List<V>>();
        for (Map.Entry<K, List<V>> entry : pMap.entrySet()) {
            map.put(entry.getKey(), unmodifiableList(entry.getValue()));
        }
        return Collections.<K,List<V>>unmodifiableMap(map);
    }
}
