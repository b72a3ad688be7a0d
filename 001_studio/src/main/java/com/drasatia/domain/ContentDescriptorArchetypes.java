/*
 * Defines one constant property descriptor per well-known property, each built by small factories
 * that put the common prefix before a short name. For example, "state" becomes
 * "com.drasatia.state". List and map constants wrap an element descriptor that has its own
 * prefixed name. A constant is matched against a content type by
 * ContentDescriptor.hasProperty(PropertyDescriptor), which finds the property by name and then
 * requires the type's descriptor to be an instance of the constant's class.
 */
package com.drasatia.domain;

import com.drasatia.domain.index.Group;
import com.drasatia.domain.index.GroupDescriptor;
import com.google.common.base.Predicate;

import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

/**
 * The well-known properties the program reads on every content type. Each property has one
 * constant, named {@code com.drasatia.<name>}; a content type carries the property under the same
 * name. The state is the one property with two kinds: {@link #STATE} is the legacy state (a
 * state name chosen among options) and {@link #CONTENT_STATE} the workflow state (a state
 * resource); both have the same name, and {@link ContentDescriptor#hasProperty(PropertyDescriptor)}
 * tells the kinds apart.
 */
public class ContentDescriptorArchetypes {

    /** Content types whose names start so are legacy types. */
    private static final String LEGACY_PREFIX = "com.drasatia.legacy.";

    /**
     * Plain PropertyDescriptor constants match, through hasProperty, any descriptor of the same
     * name whatever its value type, since list, map and state descriptors are PropertyDescriptors
     * too.
     */
    public static final PropertyDescriptor ACTIVATE_DATE = property("activate-date", Date.class);
    public static final PropertyDescriptor ACTIVE_INDEX_PAGE = property("active-index-page", URI.class);
    public static final PropertyDescriptor ALLOWED_AS_HOME_SECTION = property("allowed-as-home-section", Boolean.class);
    /**
     * The element descriptor gets the prefix as well (com.drasatia.author); the list's value holds
     * Link elements.
     */
    public static final PropertyDescriptor AUTHORS = list("authors", property("author", Link.class));
    public static final PropertyDescriptor CHANGELOG = property("changelog", URI.class);
    public static final PropertyDescriptor CHILDREN = property("children", String.class);
    public static final PropertyDescriptor CHILD_COUNT = property("child-count", Integer.class);
    public static final PropertyDescriptor CREATED_BY = property("created-by", Link.class);
    public static final PropertyDescriptor CREATE_DATE = property("create-date", Date.class);
    public static final PropertyDescriptor DISPLAY_ID = property("display-id", String.class);
    public static final PropertyDescriptor DISPLAY_NAME = property("display-name", String.class);
    public static final PropertyDescriptor DISPLAY_URI = property("display-uri", URI.class);
    public static final PropertyDescriptor DRAFT_PAGE_EXISTS = property("draft-page-exists", Boolean.class);
    public static final PropertyDescriptor EXPIRE_DATE = property("expire-date", Date.class);
    public static final PropertyDescriptor FEATURES = property("features", Properties.class);
    public static final PropertyDescriptor FIRST_NAME = property("first-name", String.class);
    public static final PropertyDescriptor FIRST_PUBLISH_DATE = property("first-publish-date", Date.class);
    public static final PropertyDescriptor HOME_SECTION = property("home-section", Link.class);
    public static final PropertyDescriptor INBOXES = list("inboxes", property("inbox", Link.class));
    /**
     * Shares the name com.drasatia.index-page with the element descriptor of INDEX_PAGES, but
     * holds a Group rather than a Link.
     */
    public static final PropertyDescriptor INDEX_PAGE = property("index-page", Group.class);
    public static final PropertyDescriptor INDEX_PAGE_DESCRIPTOR = property("index-page-descriptor", GroupDescriptor.class);
    public static final PropertyDescriptor INDEX_PAGES = list("index-pages", property("index-page", Link.class));
    public static final PropertyDescriptor INLINE_RELATIONS =
        list("inline-relations", property("inline-relation", ContentSummary.class));
    public static final PropertyDescriptor INHERIT_ACCESS = property("inherit-access", Boolean.class);
    public static final PropertyDescriptor LAST_MODIFIED_DATE = property("last-modified-date", Date.class);
    public static final PropertyDescriptor LISTS = list("lists", property("list", Link.class));
    public static final PropertyDescriptor LIST_URI = property("list-uri", URI.class);
    /**
     * A map property whose values are described by a Link descriptor named like HOME_SECTION.
     */
    public static final PropertyDescriptor LOCAL_HOME_SECTIONS =
        new SpecializedMapPropertyDescriptor(name("local-home-sections"), property("home-section", Link.class));
    public static final PropertyDescriptor LOCK_URI = property("lock-uri", String.class);
    public static final PropertyDescriptor MIRRORED_PUBLICATION = property("mirrored-publication", Link.class);
    public static final PropertyDescriptor MIRRORED_SECTION = property("mirrored-section", Link.class);
    public static final PropertyDescriptor NAME = property("name", String.class);
    public static final PropertyDescriptor PARENT = property("parent", Link.class);
    public static final PropertyDescriptor PINNED = property("pinned", Boolean.class);
    public static final PropertyDescriptor PRIORITY = property("priority", Integer.class);
    public static final PropertyDescriptor PUBLICATION = property("publication", Link.class);
    public static final PropertyDescriptor PUBLISHED_DATE = property("published-date", Date.class);
    /**
     * A map whose values are themselves lists of section links: one descriptor nested in another,
     * each level named.
     */
    public static final PropertyDescriptor SECTIONS =
        new SpecializedMapPropertyDescriptor(name("sections"), list("section-list", property("section", Link.class)));
    public static final PropertyDescriptor SECTION_NAME = property("section-name", String.class);
    public static final PropertyDescriptor SECTION_PATH = property("section-path", String.class);
    public static final PropertyDescriptor SOURCE = property("source", String.class);
    public static final PropertyDescriptor SOURCEID = property("sourceid", String.class);
    /**
     * STATE and CONTENT_STATE share a name and differ only by class. hasProperty finds STATE only
     * where the type's state descriptor is a SingleSelectionPropertyDescriptor, and CONTENT_STATE
     * only where it is a StatePropertyDescriptor (or a subclass of either). The empty option and
     * state lists leave just name and kind set.
     */
    public static final PropertyDescriptor STATE =
        new SingleSelectionPropertyDescriptor<String>(name("state"), String.class, Collections.<EnumerationOption>emptyList());
    public static final PropertyDescriptor CONTENT_STATE =
        new StatePropertyDescriptor(name("state"), Object.class, Collections.<URI>emptyList());
    public static final PropertyDescriptor SUR_NAME = property("sur-name", String.class);
    public static final PropertyDescriptor TAGS = list("tags", property("tag", TagRelation.class));
    /**
     * The one constant with a mimetype: the text is a String of XHTML.
     */
    public static final PropertyDescriptor TEXT = property("text", String.class, "application/xhtml+xml");
    public static final PropertyDescriptor TYPE = property("type", String.class);
    public static final PropertyDescriptor USERNAME = property("username", String.class);

    /** Holds for content descriptors of legacy content types. */
    public static final Predicate<ContentDescriptor> LEGACY = new Predicate<ContentDescriptor>() {
        // A null descriptor throws a NullPointerException, while a descriptor whose content type
        // is null yields false.
        public boolean apply(ContentDescriptor pDescriptor) {
            return isLegacyContentType(pDescriptor.getContentType());
        }
    };

    private ContentDescriptorArchetypes() {
    }

    /**
     * Legacy content types can't be previewed, placed in lists, index pages or rich text, or
     * duplicated.
     */
    public static boolean isLegacyContentType(String pContentType) {
        // For example, "com.drasatia.legacy.article" gives true, while "com.drasatia.article" and
        // null give false.
        return pContentType != null && pContentType.startsWith(LEGACY_PREFIX);
    }

    /**
     * The prefix is added only here, so every caller passes the short name.
     */
    private static String name(String pName) {
        return "com.drasatia." + pName;
    }

    private static PropertyDescriptor property(String pName, Class<?> pType) {
        return new PropertyDescriptor(name(pName), pType);
    }

    private static PropertyDescriptor property(String pName, Class<?> pType, String pMimetype) {
        PropertyDescriptor descriptor = property(pName, pType);
        // The mimetype goes in through a setter after the descriptor is built with its name and
        // type.
        descriptor.setMimetype(pMimetype);
        return descriptor;
    }

    private static PropertyDescriptor list(String pName, PropertyDescriptor pElementDescriptor) {
        // Prefixes only the list's own name; the element descriptor has already gone through
        // name() in its own factory call.
        return new ListPropertyDescriptor(name(pName), pElementDescriptor);
    }
}
