/*
 * Reads a content type's model into a content descriptor, and writes a descriptor back as a model.
 * Reading first gathers every vdf:groupdef anywhere under the schema and builds each page layout
 * once. Definitions are parsed only after that, because the index-page field's options name
 * layouts and are looked up in the built map. The schema's children are then read in document
 * order as modules, property groups and the summary, with one builder per descriptor collecting
 * the title and binary property. Writing walks the same structure the other way.
 */
package com.drasatia.abdera;

import com.drasatia.abdera.vaext.State;
import com.drasatia.abdera.vdf.Model;
import com.drasatia.abdera.vdf.Select;
import com.drasatia.abdera.vdf.VDFExtensionFactory;
import com.drasatia.domain.Constraint;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentDescriptorBuilder;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.EnumerationOption;
import com.drasatia.domain.Link;
import com.drasatia.domain.ListPropertyDescriptor;
import com.drasatia.domain.MIMEType;
import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.MultipleSelectionPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.PropertyGroup;
import com.drasatia.domain.PropertySet;
import com.drasatia.domain.SchedulePropertyDescriptor;
import com.drasatia.domain.SelectionPropertyDescriptor;
import com.drasatia.domain.SingleSelectionPropertyDescriptor;
import com.drasatia.domain.SpecializedMapPropertyDescriptor;
import com.drasatia.domain.StatePropertyDescriptor;
import com.drasatia.domain.TagRelation;
import com.drasatia.domain.collection.CollectionPropertyDescriptor;
import com.drasatia.domain.collection.CollectionValue;
import com.drasatia.domain.constraint.LinkContentTypeConstraint;
import com.drasatia.domain.constraint.MaximumCharacterConstraint;
import com.drasatia.domain.constraint.MaximumCharacterXHTMLConstraint;
import com.drasatia.domain.index.AreaDescriptor;
import com.drasatia.domain.index.ElementDescriptor;
import com.drasatia.domain.index.Group;
import com.drasatia.domain.index.GroupDescriptor;
import com.drasatia.domain.schedule.Schedule;
import com.drasatia.module.Module;
import com.google.common.collect.ImmutableBiMap;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Element;
import org.apache.abdera.util.Constants;
import org.apache.commons.lang.StringUtils;

/**
 * Converts the model document of a content type ({@code application/vnd.vizrt.model+xml}) to its
 * content descriptor and back:
 *
 * <pre>
 * vdf:model/vdf:schema[@name @label @description]
 *   atom:link[@rel="publication"]       the publication
 *   modules                             any element outside the vdf and atom namespaces, and
 *                                       vdf:updateservice[@href] (the update service of a field)
 *   vdf:summary[@label]                 definitions of the summary descriptor
 *   vdf:group[@name @label]             a property group: definitions and vdf:set[@label @description]
 * </pre>
 *
 * A definition is a {@code vdf:fielddef}, a {@code vdf:listdef} (its one definition describes the
 * elements) or a {@code vdf:mapdef} (its definitions describe the children; with
 * {@code specialized="true"} its one definition describes the value of any key), with the
 * attributes name, label, description, type ({@link #TYPES}, default string), mediatype,
 * read-only, default, max-chars, allowed-types (MIME types of a link), title="true" and
 * binary="true" (the title and binary property), and as children its modules,
 * {@code vdf:option[@value @label @description]} (a selection; {@code multiple="true"} for more
 * than one), {@code vdf:state[@href]} (the states of a state field),
 * {@code vdf:collection[@source @select @rel]} (a value picked from a feed) and, in an
 * index-group field, the page layouts {@code vdf:groupdef[@name @label]} with their
 * {@code vdf:areadef[@name @label @types @elements]} (content types and groups the area may hold;
 * {@code vdf:options} the options of its elements, {@code vdf:options[@name]} its own named
 * options) and {@code vdf:options} (the group's options). The options of the index-page
 * descriptor field are the names of the layouts.
 */
public class ContentDescriptorConverter {

    /** The value types by their names in the model. */
    static final ImmutableBiMap<String, Class<?>> TYPES = ImmutableBiMap.<String, Class<?>>builder()
        .put("string", String.class).put("boolean", Boolean.class).put("integer", Integer.class)
        .put("decimal", Double.class).put("date", Date.class).put("uri", URI.class).put("link", Link.class)
        .put("summary", ContentSummary.class).put("tag", TagRelation.class).put("state", State.class)
        .put("schedule", Schedule.class).put("index-group", Group.class).put("properties", Properties.class)
        .build();

    /**
     * Name of a vdf:group that has no name attribute; it also becomes that group's label when no
     * label is given.
     */
    private static final String DEFAULT_GROUP = "COM.DRASATIA.DEFAULT";
    /**
     * Name of the option map that every area gets on reading and writes on output.
     */
    private static final String CURRENT = "current";
    /**
     * A field with this mediatype gets its max-chars as an XHTML character constraint rather than
     * a plain one.
     */
    private static final String XHTML = "application/xhtml+xml";

    /**
     * @param pId the URI the model was read from.
     */
    public ContentDescriptor toContentDescriptor(URI pId, Model pModel) {
        // The model must have a vdf:schema child, because the lines after this dereference it
        // without a check.
        Element schema = pModel.getFirstChild(vdf("schema"));
        Map<String, Element> groupDefinitions = new LinkedHashMap<String, Element>();
        // Searches the whole subtree, so layouts defined inside any field definition are found, in
        // document order.
        collectGroupDefinitions(schema, groupDefinitions);
        Map<String, GroupDescriptor> groups = new HashMap<String, GroupDescriptor>();
        for (String name : groupDefinitions.keySet()) {
            toGroupDescriptor(name, groupDefinitions, groups);
        }
        String contentType = schema.getAttributeValue("name");
        Link publication = null;
        for (Element link : schema.getElements()) {
            // When several publication links are present, the last one read wins.
            if (Constants.LINK.equals(link.getQName()) && "publication".equals(link.getAttributeValue("rel"))) {
                publication = VDFConverter.toLink(link);
            }
        }
        ContentDescriptorBuilder builder = new ContentDescriptorBuilder(contentType).setId(pId)
            .setLabel(schema.getAttributeValue("label")).setDescription(schema.getAttributeValue("description"))
            .setPublication(publication);
        // Children other than modules, groups and summaries, such as non-publication atom links,
        // are skipped; vdf:updateservice counts as a module.
        for (Element child : schema.getElements()) {
            if (isModule(child)) {
                builder.addModule(toModule(child));
            }
            else if (isVDF(child, "group")) {
                builder.addPropertyGroup(toPropertyGroup(child, builder, groups));
            }
            else if (isVDF(child, "summary")) {
                // The summary gets its own builder with the same content type, id and publication,
                // so title and binary flags inside the summary set them on the summary and not on
                // the main descriptor.
                ContentDescriptorBuilder summary = new ContentDescriptorBuilder(contentType).setId(pId)
                    .setLabel(child.getAttributeValue("label")).setPublication(publication);
                builder.setSummaryDescriptor(summary.addPropertyGroup(toPropertyGroup(child, summary, groups))
                                                 .toContentDescriptor());
            }
        }
        return builder.toContentDescriptor();
    }

    public Model toModel(ContentDescriptor pDescriptor) {
        Model model = VDFExtensionFactory.newModel();
        Element schema = add(model, "schema");
        attribute(schema, "name", pDescriptor.getContentType());
        attribute(schema, "label", pDescriptor.getLabel());
        attribute(schema, "description", pDescriptor.getDescription());
        if (pDescriptor.getPublication() != null) {
            VDFConverter.addLink(schema, pDescriptor.getPublication(), "publication");
        }
        addModules(schema, pDescriptor.getModules());
        ContentDescriptor summary = pDescriptor.getSummaryDescriptor();
        // A descriptor that is its own summary writes no summary element (this compares
        // references).
        if (summary != null && summary != pDescriptor) {
            Element element = add(schema, "summary");
            attribute(element, "label", summary.getLabel());
            // Summary definitions are judged against the summary descriptor, so its title and
            // binary flags are written from the summary.
            for (PropertyDescriptor descriptor : summary) {
                addDefinition(element, descriptor, summary);
            }
        }
        for (PropertyGroup group : pDescriptor.getPropertyGroups()) {
            Element element = add(schema, "group");
            attribute(element, "name", group.getName());
            attribute(element, "label", group.getLabel());
            // A set is written whole when its first member is met, and later members are skipped.
            // For example, with a, b, c and set S = {b, c}, the output is fielddef a and then set
            // S holding b and c.
            Set<PropertySet> written = new LinkedHashSet<PropertySet>();
            for (PropertyDescriptor descriptor : group.getPropertyDescriptors()) {
                PropertySet set = findSet(group, descriptor);
                // A descriptor that belongs to no set is written directly inside the group
                // element.
                if (set == null) {
                    addDefinition(element, descriptor, pDescriptor);
                }
                else if (written.add(set)) {
                    Element setElement = add(element, "set");
                    attribute(setElement, "label", set.getLabel());
                    attribute(setElement, "description", set.getDescription());
                    for (PropertyDescriptor member : set.getPropertyDescriptors()) {
                        addDefinition(setElement, member, pDescriptor);
                    }
                }
            }
        }
        return model;
    }

    /**
     * @return the page layouts a content type knows: those its selections offer, and the layouts
     *         they may hold; by name.
     */
    static Map<String, GroupDescriptor> collectGroups(ContentDescriptor pDescriptor) {
        Map<String, GroupDescriptor> groups = new LinkedHashMap<String, GroupDescriptor>();
        for (PropertyDescriptor descriptor : pDescriptor) {
            if (descriptor instanceof SelectionPropertyDescriptor) {
                for (EnumerationOption option : ((SelectionPropertyDescriptor) descriptor).getOptions()) {
                    if (option.getValue() instanceof GroupDescriptor) {
                        collectGroups((GroupDescriptor) option.getValue(), groups);
                    }
                }
            }
        }
        return groups;
    }

    private static void collectGroups(GroupDescriptor pGroup, Map<String, GroupDescriptor> pGroups) {
        // put returns null only for a new name, so a layout reached again, including through a
        // cycle, is not walked twice.
        if (pGroups.put(pGroup.getName(), pGroup) == null) {
            for (AreaDescriptor area : pGroup.getAreaDescriptors()) {
                for (ElementDescriptor element : area.getAllowedElements()) {
                    if (element instanceof GroupDescriptor) {
                        collectGroups((GroupDescriptor) element, pGroups);
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- reading

    private PropertyGroup toPropertyGroup(Element pGroup, ContentDescriptorBuilder pBuilder,
                                          Map<String, GroupDescriptor> pGroups) {
        // Holds every descriptor in document order, with set members at the set's position, while
        // the sets themselves are listed apart.
        List<PropertyDescriptor> descriptors = new ArrayList<PropertyDescriptor>();
        List<PropertySet> sets = new ArrayList<PropertySet>();
        for (Element child : pGroup.getElements()) {
            if (isVDF(child, "set")) {
                List<PropertyDescriptor> members = new ArrayList<PropertyDescriptor>();
                for (Element definition : definitions(child)) {
                    // Set members go through the top-level path, so title and binary flags apply
                    // inside sets too.
                    members.add(toTopLevelDescriptor(definition, pBuilder, pGroups));
                }
                descriptors.addAll(members);
                sets.add(new PropertySet(child.getAttributeValue("label"), child.getAttributeValue("description"), members));
            }
            else if (isDefinition(child)) {
                descriptors.add(toTopLevelDescriptor(child, pBuilder, pGroups));
            }
        }
        // A group with neither attribute gets "COM.DRASATIA.DEFAULT" as both its name and its
        // label.
        String name = StringUtils.defaultString(pGroup.getAttributeValue("name"), DEFAULT_GROUP);
        return new PropertyGroup(name, StringUtils.defaultString(pGroup.getAttributeValue("label"), name), descriptors, sets);
    }

    /**
     * Only definitions directly in a group, set or summary are checked for title and binary;
     * definitions nested in lists or maps are not.
     */
    private PropertyDescriptor toTopLevelDescriptor(Element pDefinition, ContentDescriptorBuilder pBuilder,
                                                    Map<String, GroupDescriptor> pGroups) {
        PropertyDescriptor descriptor = toPropertyDescriptor(pDefinition, pGroups);
        if ("true".equals(pDefinition.getAttributeValue("title"))) {
            pBuilder.setTitleDescriptor(descriptor.getName());
        }
        if ("true".equals(pDefinition.getAttributeValue("binary"))) {
            pBuilder.setBinaryDescriptor(descriptor.getName());
        }
        return descriptor;
    }

    private PropertyDescriptor toPropertyDescriptor(Element pDefinition, Map<String, GroupDescriptor> pGroups) {
        String name = pDefinition.getAttributeValue("name");
        List<Element> inner = definitions(pDefinition);
        PropertyDescriptor descriptor;
        if (isVDF(pDefinition, "listdef")) {
            // A listdef with no inner definition makes get(0) throw IndexOutOfBoundsException; any
            // definitions after the first are ignored.
            descriptor = new ListPropertyDescriptor(name, toPropertyDescriptor(inner.get(0), pGroups));
        }
        else if (isVDF(pDefinition, "mapdef") && "true".equals(pDefinition.getAttributeValue("specialized"))) {
            descriptor = new SpecializedMapPropertyDescriptor(name, toPropertyDescriptor(inner.get(0), pGroups));
        }
        else if (isVDF(pDefinition, "mapdef")) {
            descriptor = toMapDescriptor(name, pDefinition, pGroups);
        }
        else {
            descriptor = toFieldDescriptor(name, pDefinition, pGroups);
        }
        // The label is set only when present, so otherwise the descriptor keeps whatever label its
        // constructor gave it.
        if (pDefinition.getAttributeValue("label") != null) {
            descriptor.setLabel(pDefinition.getAttributeValue("label"));
        }
        descriptor.setDescription(pDefinition.getAttributeValue("description"));
        descriptor.setMimetype(pDefinition.getAttributeValue("mediatype"));
        descriptor.setReadOnly("true".equals(pDefinition.getAttributeValue("read-only")));
        // The default is parsed only after the type-specific descriptor is built, because fromText
        // uses that descriptor to convert the text.
        if (pDefinition.getAttributeValue("default") != null) {
            descriptor.setDefaultValue(VDFConverter.fromText(descriptor, pDefinition.getAttributeValue("default")));
        }
        String maxChars = pDefinition.getAttributeValue("max-chars");
        if (maxChars != null) {
            // The value is trimmed first, so " 140 " gives 140; text that is not a number throws
            // NumberFormatException.
            long max = Long.parseLong(maxChars.trim());
            descriptor.addConstraint(XHTML.equals(descriptor.getMimetype())
                                     ? new MaximumCharacterXHTMLConstraint(max) : new MaximumCharacterConstraint(max));
        }
        String allowedTypes = pDefinition.getAttributeValue("allowed-types");
        if (allowedTypes != null) {
            Set<MIMEType> types = new LinkedHashSet<MIMEType>();
            // split breaks on whitespace and drops empty parts, so "image/png  image/jpeg" gives
            // two types; the LinkedHashSet keeps their order and drops duplicates.
            for (String type : StringUtils.split(allowedTypes)) {
                types.add(MIMEType.valueOf(type));
            }
            descriptor.addConstraint(new LinkContentTypeConstraint(types));
        }
        // Only direct children count here, and option, state and nested definitions are in the vdf
        // namespace, so none of them is taken for a module.
        for (Element child : pDefinition.getElements()) {
            if (isModule(child)) {
                descriptor.addModule(toModule(child));
            }
        }
        return descriptor;
    }

    private PropertyDescriptor toFieldDescriptor(String pName, Element pDefinition, Map<String, GroupDescriptor> pGroups) {
        // A missing type means "string", so type="decimal" gives Double.class. A name not in TYPES
        // gives a null type.
        Class<?> type = TYPES.get(StringUtils.defaultString(pDefinition.getAttributeValue("type"), "string"));
        Element collection = pDefinition.getFirstChild(vdf("collection"));
        List<URI> states = new ArrayList<URI>();
        List<EnumerationOption> options = new ArrayList<EnumerationOption>();
        // Only the field named after the index-page descriptor archetype turns option values into
        // layouts; a name with no built layout gives a null value.
        boolean layouts = ContentDescriptorArchetypes.INDEX_PAGE_DESCRIPTOR.getName().equals(pName);
        for (Element child : pDefinition.getElements()) {
            if (isVDF(child, "state")) {
                // Each vdf:state needs an href; it is trimmed and parsed as a URI.
                states.add(URI.create(child.getAttributeValue("href").trim()));
            }
            else if (isVDF(child, "option")) {
                String value = child.getAttributeValue("value");
                List<Module> modules = new ArrayList<Module>();
                // Every child of an option becomes a module whatever its namespace, unlike
                // definitions, which filter their children through isModule.
                for (Element module : child.getElements()) {
                    modules.add(toModule(module));
                }
                options.add(new EnumerationOption(layouts ? pGroups.get(value) : VDFConverter.fromText(type, value),
                                                  child.getAttributeValue("label"), child.getAttributeValue("description"),
                                                  modules));
            }
        }
        // The order of these checks decides the kind: state comes before collection, collection
        // before schedule, and options count only after those. For example, type="state" with
        // options gives a state descriptor and the options are dropped.
        if (type == State.class) {
            return new StatePropertyDescriptor(pName, State.class, states);
        }
        if (collection != null) {
            // source and select must be present. select is upper-cased with the English locale so
            // casing does not depend on the platform default, and Select.valueOf throws
            // IllegalArgumentException when no constant matches.
            return new CollectionPropertyDescriptor(pName, CollectionValue.class,
                                                    URI.create(collection.getAttributeValue("source").trim()),
                                                    Select.valueOf(collection.getAttributeValue("select").trim().toUpperCase(Locale.ENGLISH)),
                                                    collection.getAttributeValue("rel"));
        }
        if (type == Schedule.class) {
            return new SchedulePropertyDescriptor(pName);
        }
        if (options.isEmpty()) {
            return new PropertyDescriptor(pName, type);
        }
        // A multiple selection is built from the options alone, without the field type.
        if ("true".equals(pDefinition.getAttributeValue("multiple"))) {
            return new MultipleSelectionPropertyDescriptor(pName, options);
        }
        // Layout options hold GroupDescriptor values, so the single selection is typed to match.
        Class<?> valueType = layouts ? GroupDescriptor.class : type;
        return newSingleSelection(pName, valueType, options);
    }

    /**
     * The type parameter binds the wildcard Class<?> from the caller, so a typed
     * SingleSelectionPropertyDescriptor can be built from it.
     */
    private static <T> PropertyDescriptor newSingleSelection(String pName, Class<T> pType, List<EnumerationOption> pOptions) {
        return new SingleSelectionPropertyDescriptor<T>(pName, pType, pOptions);
    }

    private MapPropertyDescriptor toMapDescriptor(String pName, Element pElement, Map<String, GroupDescriptor> pGroups) {
        List<PropertyDescriptor> children = new ArrayList<PropertyDescriptor>();
        // A null element gives a map with no children; the layout code uses this for options that
        // are not defined.
        if (pElement != null) {
            for (Element definition : definitions(pElement)) {
                children.add(toPropertyDescriptor(definition, pGroups));
            }
        }
        return new MapPropertyDescriptor(pName, null, children, false);
    }

    private void collectGroupDefinitions(Element pElement, Map<String, Element> pDefinitions) {
        for (Element child : pElement.getElements()) {
            if (isVDF(child, "groupdef")) {
                // A later groupdef with the same name replaces the earlier element but keeps the
                // first one's position in the LinkedHashMap.
                pDefinitions.put(child.getAttributeValue("name"), child);
            }
            // Recurses into every child, groupdefs included, so nested layout definitions are
            // gathered too.
            collectGroupDefinitions(child, pDefinitions);
        }
    }

    /**
     * Makes the layout of that name, after the layouts it may hold; a layout that (indirectly)
     * may hold itself doesn't.
     */
    private GroupDescriptor toGroupDescriptor(String pName, Map<String, Element> pDefinitions,
                                              Map<String, GroupDescriptor> pGroups) {
        // Returns null for an unknown name and for a layout still being built. For example, if A's
        // area holds B and B's area holds A, then while A is built B sees null for A: B allows
        // nothing and A allows B.
        if (pGroups.containsKey(pName) || !pDefinitions.containsKey(pName)) {
            return pGroups.get(pName);
        }
        pGroups.put(pName, null);
        Element definition = pDefinitions.get(pName);
        List<AreaDescriptor> areas = new ArrayList<AreaDescriptor>();
        for (Element area : definition.getElements()) {
            if (!isVDF(area, "areadef")) {
                continue;
            }
            List<ElementDescriptor> allowed = new ArrayList<ElementDescriptor>();
            // elements is a whitespace-separated list of layout names, and names with no groupdef
            // are skipped.
            for (String element : StringUtils.split(StringUtils.defaultString(area.getAttributeValue("elements")))) {
                GroupDescriptor group = toGroupDescriptor(element, pDefinitions, pGroups);
                if (group != null) {
                    allowed.add(group);
                }
            }
            // Every area starts with empty element options and an empty "current" map; a
            // vdf:options element named "current" replaces that map.
            MapPropertyDescriptor elementOptions = toMapDescriptor("options", null, pGroups);
            Map<String, MapPropertyDescriptor> options = new HashMap<String, MapPropertyDescriptor>();
            options.put(CURRENT, toMapDescriptor(CURRENT, null, pGroups));
            for (Element element : area.getElements()) {
                // When several unnamed options elements are present, the last one wins.
                if (isVDF(element, "options") && element.getAttributeValue("name") == null) {
                    elementOptions = toMapDescriptor("options", element, pGroups);
                }
                else if (isVDF(element, "options")) {
                    options.put(element.getAttributeValue("name"), toMapDescriptor(element.getAttributeValue("name"), element, pGroups));
                }
            }
            List<String> types = new ArrayList<String>();
            // types is a whitespace-separated list of content type names; a missing attribute
            // gives an empty list.
            Collections.addAll(types, StringUtils.split(StringUtils.defaultString(area.getAttributeValue("types"))));
            areas.add(new AreaDescriptor(area.getAttributeValue("name"), area.getAttributeValue("label"), allowed, types,
                                         elementOptions, options));
        }
        // Only a direct vdf:options child of the groupdef counts, because area options sit inside
        // areadef; without one the layout's options map is empty.
        GroupDescriptor group = new GroupDescriptor(pName, definition.getAttributeValue("label"),
                                                    toMapDescriptor("options", definition.getFirstChild(vdf("options")), pGroups),
                                                    areas);
        pGroups.put(pName, group);
        return group;
    }

    private static Module toModule(Element pElement) {
        // Attributes are keyed by local name only, so their namespaces are not kept.
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        for (QName attribute : pElement.getAttributes()) {
            attributes.put(attribute.getLocalPart(), pElement.getAttributeValue(attribute));
        }
        List<Module> modules = new ArrayList<Module>();
        // Child elements become nested modules whatever their namespace.
        for (Element child : pElement.getElements()) {
            modules.add(toModule(child));
        }
        return new Module(URI.create(pElement.getQName().getNamespaceURI()), pElement.getQName().getLocalPart(), attributes,
                          pElement.getText(), modules);
    }

    /**
     * Only direct children that are fielddef, listdef or mapdef are collected.
     */
    private static List<Element> definitions(Element pElement) {
        List<Element> definitions = new ArrayList<Element>();
        for (Element child : pElement.getElements()) {
            if (isDefinition(child)) {
                definitions.add(child);
            }
        }
        return definitions;
    }

    private static boolean isDefinition(Element pElement) {
        return isVDF(pElement, "fielddef") || isVDF(pElement, "listdef") || isVDF(pElement, "mapdef");
    }

    private static boolean isModule(Element pElement) {
        String namespace = pElement.getQName().getNamespaceURI();
        // Anything outside the vdf and atom namespaces is a module, and so is vdf:updateservice,
        // the one vdf element read this way.
        return !VDFExtensionFactory.NS.equals(namespace) && !Constants.ATOM_NS.equals(namespace)
               || isVDF(pElement, "updateservice");
    }

    private static boolean isVDF(Element pElement, String pName) {
        return vdf(pName).equals(pElement.getQName());
    }

    private static QName vdf(String pName) {
        // QName equality compares only namespace and local part, so a document using another
        // prefix still matches.
        return new QName(VDFExtensionFactory.NS, pName, VDFExtensionFactory.PREFIX);
    }

    // ---------------------------------------------------------------- writing

    private void addDefinition(Element pParent, PropertyDescriptor pDescriptor, ContentDescriptor pContentDescriptor) {
        Element definition;
        if (pDescriptor instanceof ListPropertyDescriptor) {
            definition = add(pParent, "listdef");
            addDefinition(definition, ((ListPropertyDescriptor) pDescriptor).getElementDescriptor(), pContentDescriptor);
        }
        else if (pDescriptor instanceof SpecializedMapPropertyDescriptor) {
            // Specialized maps are tested before plain maps, so a descriptor that is both is
            // written with specialized="true" and one value definition.
            definition = add(pParent, "mapdef");
            attribute(definition, "specialized", "true");
            addDefinition(definition, ((SpecializedMapPropertyDescriptor) pDescriptor).getValueDescriptor(), pContentDescriptor);
        }
        else if (pDescriptor instanceof MapPropertyDescriptor) {
            definition = add(pParent, "mapdef");
            addDefinitions(definition, (MapPropertyDescriptor) pDescriptor, pContentDescriptor);
        }
        else {
            definition = add(pParent, "fielddef");
            addFieldDefinition(definition, pDescriptor, pContentDescriptor);
        }
        // The shared attributes are set after the type-specific children; attribute() leaves out
        // null and empty values.
        attribute(definition, "name", pDescriptor.getName());
        attribute(definition, "label", pDescriptor.getLabel());
        attribute(definition, "description", pDescriptor.getDescription());
        attribute(definition, "mediatype", pDescriptor.getMimetype());
        if (pDescriptor.isReadOnly()) {
            attribute(definition, "read-only", "true");
        }
        // List defaults are not written; any other non-null default is written as text through
        // toText.
        if (pDescriptor.getDefaultValue() != null && !(pDescriptor.getDefaultValue() instanceof List)) {
            attribute(definition, "default", VDFConverter.toText(pDescriptor.getDefaultValue()));
        }
        // The check uses equals against the given content descriptor, which is the summary when
        // summary definitions are written.
        if (pDescriptor.equals(pContentDescriptor.getTitleProperty())) {
            attribute(definition, "title", "true");
        }
        if (pDescriptor.equals(pContentDescriptor.getBinaryProperty())) {
            attribute(definition, "binary", "true");
        }
        // Each matching constraint sets its attribute, so a later constraint of the same kind
        // overwrites an earlier one.
        for (Constraint constraint : pDescriptor.getConstraints()) {
            if (constraint instanceof MaximumCharacterConstraint) {
                attribute(definition, "max-chars", String.valueOf(((MaximumCharacterConstraint) constraint).getMaxChar()));
            }
            else if (constraint instanceof LinkContentTypeConstraint) {
                attribute(definition, "allowed-types",
                          StringUtils.join(((LinkContentTypeConstraint) constraint).getAllowedContentTypes(), " "));
            }
        }
        addModules(definition, pDescriptor.getModules());
    }

    private void addFieldDefinition(Element pDefinition, PropertyDescriptor pDescriptor, ContentDescriptor pContentDescriptor) {
        // "string" is left out because reading treats a missing type as string; a class not in
        // TYPES writes no type and is read back as a string.
        String type = TYPES.inverse().get(pDescriptor.getType());
        if (type != null && !type.equals("string")) {
            attribute(pDefinition, "type", type);
        }
        if (pDescriptor instanceof StatePropertyDescriptor) {
            for (URI state : ((StatePropertyDescriptor) pDescriptor).getStateURIs()) {
                attribute(add(pDefinition, "state"), "href", state.toString());
            }
        }
        else if (pDescriptor instanceof CollectionPropertyDescriptor) {
            CollectionPropertyDescriptor descriptor = (CollectionPropertyDescriptor) pDescriptor;
            Element collection = add(pDefinition, "collection");
            attribute(collection, "source", descriptor.getSource().toString());
            attribute(collection, "select", descriptor.getSelect().name().toLowerCase(Locale.ENGLISH));
            attribute(collection, "rel", descriptor.getLinkRelation());
        }
        else if (pDescriptor instanceof SelectionPropertyDescriptor) {
            if (pDescriptor instanceof MultipleSelectionPropertyDescriptor) {
                attribute(pDefinition, "multiple", "true");
            }
            for (EnumerationOption option : ((SelectionPropertyDescriptor) pDescriptor).getOptions()) {
                Element element = add(pDefinition, "option");
                attribute(element, "value", VDFConverter.toText(option.getValue()));
                attribute(element, "label", option.getLabel());
                attribute(element, "description", option.getDescription());
                addModules(element, option.getModules());
            }
        }
        else if (pDescriptor.getType() == Group.class) {
            for (GroupDescriptor group : collectGroups(pContentDescriptor).values()) {
                addGroupDefinition(pDefinition, group, pContentDescriptor);
            }
        }
    }

    private void addGroupDefinition(Element pParent, GroupDescriptor pGroup, ContentDescriptor pContentDescriptor) {
        Element definition = add(pParent, "groupdef");
        attribute(definition, "name", pGroup.getName());
        attribute(definition, "label", pGroup.getLabel());
        for (AreaDescriptor area : pGroup.getAreaDescriptors()) {
            Element element = add(definition, "areadef");
            attribute(element, "name", area.getName());
            attribute(element, "label", area.getLabel());
            attribute(element, "types", StringUtils.join(area.getAllowedContentTypes(), " "));
            List<String> groups = new ArrayList<String>();
            for (ElementDescriptor allowed : area.getAllowedElements()) {
                groups.add(allowed.getName());
            }
            attribute(element, "elements", StringUtils.join(groups, " "));
            addDefinitions(add(element, "options"), area.getOptionPropertyDescriptor(), pContentDescriptor);
            Element current = add(element, "options");
            attribute(current, "name", CURRENT);
            addDefinitions(current, area.getOptionPropertyDescriptor(CURRENT), pContentDescriptor);
        }
        // Written after the areas; reading picks the first direct vdf:options of the groupdef, and
        // that is this element because area options are nested inside their areadef.
        addDefinitions(add(definition, "options"), pGroup.getOptionsDescriptor(), pContentDescriptor);
    }

    private void addDefinitions(Element pParent, MapPropertyDescriptor pDescriptor, ContentDescriptor pContentDescriptor) {
        if (pDescriptor != null) {
            for (PropertyDescriptor child : pDescriptor.getChildPropertyDescriptors()) {
                addDefinition(pParent, child, pContentDescriptor);
            }
        }
    }

    /**
     * Each module becomes an element named by its URI and element name, with unqualified
     * attributes, text only when non-empty, and its nested modules written recursively.
     */
    private static void addModules(Element pParent, List<Module> pModules) {
        for (Module module : pModules) {
            Element element = Abdera.getInstance().getFactory()
                .newElement(new QName(module.getURI().toString(), module.getElementName()), VDFConverter.internal(pParent));
            for (Map.Entry<String, String> attribute : module.getAttributes().entrySet()) {
                element.setAttributeValue(attribute.getKey(), attribute.getValue());
            }
            if (StringUtils.isNotEmpty(module.getContent())) {
                element.setText(module.getContent());
            }
            addModules(element, module.getModules());
        }
    }

    /**
     * Returns the first set whose descriptors contain this one by equals, or null when no set
     * does.
     */
    private static PropertySet findSet(PropertyGroup pGroup, PropertyDescriptor pDescriptor) {
        for (PropertySet set : pGroup.getPropertySets()) {
            if (set.getPropertyDescriptors().contains(pDescriptor)) {
                return set;
            }
        }
        return null;
    }

    private static Element add(Element pParent, String pName) {
        return VDFConverter.add(pParent, pName);
    }

    /**
     * Null and empty values are left out, so optional attributes are missing from the output and
     * read back as null.
     */
    private static void attribute(Element pElement, String pName, String pValue) {
        if (StringUtils.isNotEmpty(pValue)) {
            pElement.setAttributeValue(pName, pValue);
        }
    }
}
