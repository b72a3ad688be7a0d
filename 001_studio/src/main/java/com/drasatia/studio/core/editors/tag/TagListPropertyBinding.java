package com.drasatia.studio.core.editors.tag;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ListPropertyDescriptor;
import com.drasatia.domain.TagRelation;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.binding.ListPropertyBinding;
import com.drasatia.swing.ArrayListListModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * An extension to the {@code ListPropertyBinding} which provides functionality for
 * dividing values up in schemes (for example used for Tags).
 */
public class TagListPropertyBinding extends ListPropertyBinding {

    /**
     * A list of tag schemes.
     */
    private final List<String> mTagSchemes = new ArrayList<String>();

    /**
     * A map of list models hashed by scheme id.
     */
    private final Map<String, ArrayListListModel<AbstractPropertyBinding>> mTagSchemeListModels = //
    new LinkedHashMap<String, ArrayListListModel<AbstractPropertyBinding>>();

    /**
     * Tag scheme list model listener.
     */
    private final ListDataListener mTagSchemeListModelListener;

    /**
     * Ignore events?
     */
    private boolean mIgnoreEvents = false;

    /**
     * Create a new tag list property binding.
     * @param pContentDescriptor content descriptor.
     * @param pPropertyDescriptor property descriptor.
     * @param pContext context into which the value binding is to be inserted.
     */
    public TagListPropertyBinding(ContentDescriptor pContentDescriptor,
            ListPropertyDescriptor pPropertyDescriptor, Object pContext) {
        // Keeps one list model per configured scheme, synchronised in both directions with the
        // main list model.
        super(pContentDescriptor, pPropertyDescriptor, pContext);

        // Any change to the main list rebuilds all scheme list models.
        getListModel().addListDataListener(new ListDataListener() {

            @Override
            public void intervalAdded(ListDataEvent pEvent) {
                updateTagSchemeListModels();
            }

            @Override
            public void intervalRemoved(ListDataEvent pEvent) {
                updateTagSchemeListModels();
            }

            @Override
            public void contentsChanged(ListDataEvent pEvent) {
                updateTagSchemeListModels();
            }
        });

        // Any edit in a scheme list model rebuilds the main list. mIgnoreEvents stops the rebuild
        // from echoing back and forth.
        mTagSchemeListModelListener = new ListDataListener() {

            @Override
            public void intervalAdded(ListDataEvent pEvent) {
                updateListModel();
            }

            @Override
            public void intervalRemoved(ListDataEvent pEvent) {
                updateListModel();
            }

            @Override
            public void contentsChanged(ListDataEvent pEvent) {
                updateListModel();
            }
        };

    }

    /**
     * Get tag schemes.
     * @return tag schemes.
     */
    public List<String> getTagSchemes() {
        // Read-only view; schemes change only through setTagSchemes().
        return Collections.unmodifiableList(mTagSchemes);
    }

    /**
     * Set tag schemes.
     * @param pTagSchemes tag schemes.
     */
    public void setTagSchemes(List<String> pTagSchemes) {
        // First remove all existing tag schemes and their list model listeners.
        mTagSchemes.clear();
        for (ArrayListListModel<AbstractPropertyBinding> model : mTagSchemeListModels.values()) {
            // Detached before discarding, so stale models cannot write back into the main list.
            model.removeListDataListener(mTagSchemeListModelListener);
        }
        mTagSchemeListModels.clear();

        // Next add tag schemes and list model listeners.
        if (pTagSchemes != null) {
            mTagSchemes.addAll(pTagSchemes);
            for (String tagScheme : pTagSchemes) {
                ArrayListListModel<AbstractPropertyBinding> model = //
                new ArrayListListModel<AbstractPropertyBinding>();
                model.addListDataListener(mTagSchemeListModelListener);
                // LinkedHashMap keeps the schemes in the given order, and updateListModel()
                // rebuilds the main list in that order.
                mTagSchemeListModels.put(tagScheme, model);
            }
        }

        // Update the tag scheme list models with the current tag values.
        updateTagSchemeListModels();
    }

    /**
     * Get tag scheme list model.
     * @param pTagScheme tag scheme.
     * @return tag scheme list model or {@code null} if scheme unknown.
     */
    public ArrayListListModel<AbstractPropertyBinding> getTagSchemeListModel(String pTagScheme) {
        return mTagSchemeListModels.get(pTagScheme);
    }

    /**
     * Update tag scheme list models with the values from the list model.
     */
    private void updateTagSchemeListModels() {
        // The flag is also reset in finally, so one failure cannot block all later
        // synchronisation.
        if (!mIgnoreEvents) {
            mIgnoreEvents = true;
            try {
                for (ArrayListListModel<AbstractPropertyBinding> bindings : mTagSchemeListModels //
                        .values()) {
                    // Clearing fires events on the scheme models. The flag makes updateListModel()
                    // ignore them.
                    bindings.clear();
                }
                for (AbstractPropertyBinding binding : getListModel()) {
                    // Every value in the main list is expected to be a TagRelation.
                    TagRelation tag = (TagRelation) binding.getValue();
                    String scheme = tag.getScheme();
                    ArrayListListModel<AbstractPropertyBinding> model = getTagSchemeListModel(scheme);
                    // Tags whose scheme has no model appear in no scheme list but stay in the main
                    // list.
                    if (model != null) {
                        model.add(binding);
                    }
                }
            } finally {
                mIgnoreEvents = false;
            }
        }
    }

    /**
     * Update underlying list model with the values from the tag scheme list models.
     */
    private void updateListModel() {
        if (!mIgnoreEvents) {
            mIgnoreEvents = true;
            try {
                ArrayListListModel<AbstractPropertyBinding> listModel = getListModel();
                // Tags of unconfigured schemes are kept, not dropped.
                List<AbstractPropertyBinding> unconfigured = new ArrayList<AbstractPropertyBinding>();
                for (AbstractPropertyBinding binding : listModel) {
                    TagRelation tag = (TagRelation) binding.getValue();
                    if (getTagSchemeListModel(tag.getScheme()) == null) {
                        unconfigured.add(binding);
                    }
                }
                // Rebuilt order is scheme by scheme, then unconfigured tags. Example: schemes [a,
                // b] and list [b1, x1, a1] give [a1, b1, x1].
                listModel.clear();
                for (ArrayListListModel<AbstractPropertyBinding> model : mTagSchemeListModels.values()) {
                    listModel.addAll(model);
                }
                listModel.addAll(unconfigured);
            } finally {
                mIgnoreEvents = false;
            }
        }
    }
}
