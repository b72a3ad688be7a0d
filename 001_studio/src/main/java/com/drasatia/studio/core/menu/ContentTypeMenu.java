/*
 * Rebuilds a Swing menu of creatable content types from Metadata each time the writable
 * descriptors, the content groups, the recently used list or the filter changes. refresh clears
 * the menu and calls populatePublication for one chosen publication, or for the owner publication
 * at top level and each other publication in its own submenu. For each publication, the
 * descriptors pass the optional predicate, and populateGroups then lays out recently used entries,
 * the publication's groups and an "other" group. addSeparator and removeLastSeparator keep the
 * separators tidy. Choosing an entry calls the supplied Action and, for non-legacy types, records
 * the type with its publication href in the recently used list.
 */
package com.drasatia.studio.core.menu;

import com.drasatia.common.util.Pair;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentGroup;
import com.drasatia.domain.Link;
import com.drasatia.studio.core.Metadata;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.core.usage.RecentlyUsedItems;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.beans.AbstractBean;

/**
 * Generate menu entries for all (recently used) writable content types that
 * have been provided by {@link Metadata}.
 */
public class ContentTypeMenu extends AbstractBean {
	/**
	 * Property name fired by both setPredicate and setPublication, and the constructor registers
	 * the refresh listener for it, so either setter rebuilds the menu.
	 */
	private static final String PREDICATE = "predicate";

	protected final JMenu mMenu;
	protected final Metadata mMetadata;
	/**
	 * Recently used choices as content type to publication href pairs; a publication lists only
	 * the entries whose href equals its own.
	 */
	protected final RecentlyUsedItems<Map.Entry<String, URI>> mRecentlyUsedContentTypes;
	protected final Action mAction;
	/**
	 * One listener shared with subclasses, which register it on extra properties of their own so
	 * that those also rebuild the menu.
	 */
	protected final PropertyChangeListener mRefreshListener;
	/**
	 * Optional filter on descriptors; null lets every writable descriptor through.
	 */
	protected Predicate<ContentDescriptor> mPredicate;
	/**
	 * When set, only this publication is shown, at top level; when null, the owner publication
	 * goes top level and the others go into submenus.
	 */
	protected Link mPublication;
	private final ResourceMap mResourceMap = Application.getInstance().getContext().getResourceMap();

	public ContentTypeMenu(final JMenu pMenu, final Metadata pMetadata, final RecentlyUsedItems<Map.Entry<String, URI>> pRecentlyUsedContentTypes, final Action pAction) {
		mMenu = Objects.requireNonNull(pMenu, "Menu is null");
		mMetadata = Objects.requireNonNull(pMetadata, "Metadata is null");
		mRecentlyUsedContentTypes = Objects.requireNonNull(pRecentlyUsedContentTypes, "Recently user content types is null");
		mAction = Objects.requireNonNull(pAction, "Action is null");

		mRefreshListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent pEvent) {
				refresh();
			}
		};

		// A change in any of these four sources calls refresh.
		mMetadata.addPropertyChangeListener("writableContentDescriptors", mRefreshListener);
		mMetadata.addPropertyChangeListener("contentGroups", mRefreshListener);
		mRecentlyUsedContentTypes.addPropertyChangeListener("value", mRefreshListener);
		addPropertyChangeListener(PREDICATE, mRefreshListener);

		// Builds the initial menu; a subclass that overrides refresh runs its override here,
		// before its own constructor body.
		refresh();
	}

	/*
	 * Accessors ~ public
	 */

	public final void setPredicate(final Predicate<ContentDescriptor> pPredicate) {
		Predicate<ContentDescriptor> oldPredicate = mPredicate;
		mPredicate = pPredicate;
		firePropertyChange(PREDICATE, oldPredicate, pPredicate);
	}

	public final void setPublication(final Link pPublication) {
		Link oldPublication = mPublication;
		mPublication = pPublication;
		firePropertyChange(PREDICATE, oldPublication, pPublication);
	}

	/**
	 * Populate menu
	 */
    protected void refresh() {
    	// Each change rebuilds the whole menu from scratch rather than patching the existing
    	// entries.
    	mMenu.removeAll();

		final List<ContentGroup> groups = mMetadata.getContentGroups();
		final Map<Link, List<ContentDescriptor>> descriptors = mMetadata.getAllWritableContentDescriptors();

		if (mPublication != null) {
			populatePublication(mMenu, mPublication, groups, descriptors);
		} else {
			final Link ownerPublicationLink = mMetadata.getOwnerPublication();

			// First add owner publication to top level menu
			populatePublication(mMenu, ownerPublicationLink, groups, descriptors);

			// Then, add the remaining publications to sub menus
			for (final Map.Entry<Link, List<ContentDescriptor>> entry : descriptors.entrySet()) {
				final Link publicationLink = entry.getKey();
				final boolean isOwner = publicationLink.equals(ownerPublicationLink);

				// Skip owner publication. Already handled
				if (!isOwner) {
					final JMenu menu = new JMenu(publicationLink.getTitle());
					populatePublication(menu, publicationLink, groups, descriptors);

					// A submenu is attached only if its publication produced at least one entry
					// after filtering, so empty publications leave no trace.
					if (menu.getItemCount() > 0) {
						mMenu.add(menu);
					}
				}
			}
		}
    }

	private void populatePublication(final JMenu pMenu, final Link pPublicationLink, final List<ContentGroup> pGroups, final Map<Link, List<ContentDescriptor>> pDescriptors) {
		// The map is keyed by publication link, and the predicate filter is a live view over this
		// list.
		Collection<ContentDescriptor> descriptors = pDescriptors.get(pPublicationLink);

		if (mPredicate != null) {
			descriptors = Collections2.filter(descriptors, mPredicate);
		}

		// A publication with no matching descriptors adds nothing, not even a separator.
		if (descriptors.isEmpty()) {
			return;
		}

		// Groups and recent types are narrowed to this publication before layout.
		populateGroups(pMenu, filterGroups(pGroups, pPublicationLink), descriptors, filterRecentContentTypes(mRecentlyUsedContentTypes.getValue(), pPublicationLink));
	}

	private void populateGroups(final JMenu pMenu, final Collection<ContentGroup> pGroups, final Collection<ContentDescriptor> pDescriptors, final Collection<String> pRecentContentTypes) {
        // Indexes descriptors by content type in their original order; duplicate content types in
        // one publication make Maps.uniqueIndex throw IllegalArgumentException.
        final Map<String, ContentDescriptor> descriptors = new LinkedHashMap<String, ContentDescriptor>(Maps.uniqueIndex(pDescriptors, ContentDescriptor.CONTENT_TYPE));
        // Starts with every descriptor and loses those claimed by a group, leaving the ones for
        // the "other" group.
        final List<ContentDescriptor> otherDescriptors = new ArrayList<ContentDescriptor>(pDescriptors);

        // Populate last used content types
    	final Function<String, ContentDescriptor> toContentDescriptor = toContentDescriptor(descriptors);
    	// Recent types that are not among this publication's filtered descriptors map to null and
    	// are dropped, so a filtered-out type is never listed even if it was used before.
    	final Collection<ContentDescriptor> recent = Collections2.filter(Collections2.transform(pRecentContentTypes, toContentDescriptor), Predicates.notNull());
    	for (final ContentDescriptor descriptor : recent) {
    		pMenu.add(new MenuAction(descriptor));
    	}

    	// Some separation from "recent"
    	addSeparator(pMenu);

        // Populate groups
        for (final ContentGroup group : pGroups) {
            // Types listed by the group but absent from the descriptors are dropped; a descriptor
            // can appear both in the recent section and in its group.
            final Collection<ContentDescriptor> groupDescriptors = new ArrayList<ContentDescriptor>(Collections2.filter(Collections2.transform(group.getContentTypes(), toContentDescriptor), Predicates.notNull()));
            populateGroup(pMenu, group, groupDescriptors);
            otherDescriptors.removeAll(groupDescriptors);
        }

        // Populate other
        if (!otherDescriptors.isEmpty()) {
        	// Some separation from "groups"
        	addSeparator(pMenu);

            // For example, with recent type a, one group holding a and b, and descriptors a, b and
            // c, the menu reads: a, separator, a submenu with a and b, separator, then c directly,
            // since a one-entry group gets no submenu.
            final Collection<String> otherTypes = Collections2.transform(otherDescriptors, ContentDescriptor.CONTENT_TYPE);
            final String label = mResourceMap.getString("com.drasatia.studio.core.ContentStudio.menus.file.new.others.text");
            final ContentGroup otherGroup = new ContentGroup("other", label, null, otherTypes);
            populateGroup(pMenu, otherGroup, otherDescriptors);
        }

        // Drops a separator left at the very end by the last section.
        removeLastSeparator(pMenu);
    }

    private void populateGroup(final JMenu pMenu, final ContentGroup pGroup, final Collection<ContentDescriptor> pDescriptors) {
        JMenu menu = pMenu;

        // Create sub menu only if there are really any sub content types
        if (pDescriptors.size() > 1) {
            menu = new JMenu(pGroup.getLabel());
            pMenu.add(menu);
        }

        // Non-legacy types come first and legacy ones after them.
        for (final ContentDescriptor descriptor : Collections2.filter(pDescriptors, Predicates.not(ContentDescriptorArchetypes.LEGACY))) {
	    	menu.add(new MenuAction(descriptor));
		}

        // The separator before legacy types is added only inside a submenu; in the parent menu,
        // legacy types follow directly.
        if (menu != pMenu) {
        	// Some separation from "groups"
        	addSeparator(menu);
        }

        // We need some separation from Legacy types
        for (final ContentDescriptor descriptor : Collections2.filter(pDescriptors, ContentDescriptorArchetypes.LEGACY)) {
	    	menu.add(new MenuAction(descriptor));
		}

        // Removes that separator when the submenu had no legacy types; when menu is the parent,
        // this trims a trailing separator there instead.
        removeLastSeparator(menu);
    }

    /**
     * The lookup returns null for unknown types, which callers filter out with Predicates.notNull.
     */
    private Function<String, ContentDescriptor> toContentDescriptor(final Map<String, ContentDescriptor> pDescriptors) {
    	return new Function<String, ContentDescriptor>() {
			public @Override ContentDescriptor apply(final String pType) {
				return pDescriptors.get(pType);
			}
    	};
    }

    /**
     * Returns a live filtered view that keeps only the groups whose publication equals the given
     * link.
     */
    private Collection<ContentGroup> filterGroups(final Collection<ContentGroup> pGroups, final Link pPublicationLink) {
    	return Collections2.filter(pGroups, new Predicate<ContentGroup>() {
			public @Override boolean apply(final ContentGroup pContentGroup) {
				return pPublicationLink.equals(pContentGroup.getPublication());
			}
    	});
    }

    /**
     * Keeps recent entries with a non-blank type whose URI equals this publication's href and
     * returns just their types, as a live view.
     */
    private Collection<String> filterRecentContentTypes(final Collection<Map.Entry<String, URI>> pContentTypes, final Link pPublicationLink) {
    	return Collections2.transform(Collections2.filter(pContentTypes, new Predicate<Map.Entry<String, URI>>() {
			public @Override boolean apply(final Map.Entry<String, URI> pEntry) {
				return StringUtils.isNotBlank(pEntry.getKey()) && pPublicationLink.getHref().equals(pEntry.getValue());
			}
    	}), new Function<Map.Entry<String, URI>, String>() {
			public @Override String apply(final Map.Entry<String, URI> pEntry) {
				return pEntry.getKey();
			}
    	});
    }

    private void addSeparator(final JMenu pMenu) {
    	// JMenu.getItem returns null for a separator, so a separator is added only when the menu
    	// is non-empty and its last entry is a real item; this prevents doubled or leading
    	// separators.
    	if (pMenu.getItemCount() > 0) {
    		final int index = pMenu.getItemCount() - 1;
    		final JMenuItem item = pMenu.getItem(index);

    		if (item != null) {
    			pMenu.addSeparator();
    		}
    	}
    }

    private void removeLastSeparator(final JMenu pMenu) {
    	if (pMenu.getItemCount() > 0) {
    		final int index = pMenu.getItemCount() - 1;
    		final JMenuItem item = pMenu.getItem(index);

    		// Null again marks a trailing separator, which is removed; any other trailing item
    		// stays.
    		if (item == null) {
    			pMenu.remove(index);
    		}
    	}
    }

    /**
     * Action
     */
    public static interface Action {
    	/**
    	 * Callback that receives the Swing event together with the descriptor of the chosen entry.
    	 */
    	void actionPerformed(ActionEvent pEvent, ContentDescriptor pDescriptor);
    }

	/**
	 * Menu item action that associates with an instance of {@link ContentDescriptor}
	 */
    private class MenuAction extends StudioAction {
    	private final ContentDescriptor mContentDescriptor;

    	public MenuAction(final ContentDescriptor pContentDescriptor) {
			super("com.drasatia.studio.core.menu.ContentTypeMenu.MenuAction");

			mContentDescriptor = Objects.requireNonNull(pContentDescriptor, "ContentDescriptor is null");

			// The entry text and tooltip come from the descriptor.
			putValue(NAME, mContentDescriptor.getLabel());
			putValue(SHORT_DESCRIPTION, mContentDescriptor.getDescription());
    	}

		@Override
		public void actionPerformed(final ActionEvent pEvent) {
			// The callback runs first; legacy types are then kept out of the recently used list.
			mAction.actionPerformed(pEvent, mContentDescriptor);

			if (!ContentDescriptorArchetypes.LEGACY.apply(mContentDescriptor)) {
				mRecentlyUsedContentTypes.add(Pair.of(mContentDescriptor.getContentType(), mContentDescriptor.getPublication().getHref()));
			}
		}
    }
}
