/*
 * Converts content to a VDF payload and back, with each direction following one recursive path.
 * Writing goes toVDF, addFields, toField, toElement, toValue, and back into addFields for the
 * content summaries nested in values, teasers and groups. Reading first resolves the payload's
 * model to a content descriptor, then hands a Reader the page layouts taken from that descriptor,
 * and goes readFields, readField, read, readValue, re-entering readFields for each summary. Each
 * element written here has a matching read in Reader, so the element names, attribute names and
 * text forms must change on both sides together.
 */
package com.drasatia.abdera;

import com.drasatia.abdera.vaext.State;
import com.drasatia.abdera.vaext.VizAtomExtensionConstants;
import com.drasatia.abdera.vaext.VizAtomExtensionFactory;
import com.drasatia.abdera.vdf.Field;
import com.drasatia.abdera.vdf.Payload;
import com.drasatia.abdera.vdf.VDFExtensionFactory;
import com.drasatia.abdera.vdf.VList;
import com.drasatia.abdera.vdf.Value;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentBase;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.EnumerationOption;
import com.drasatia.domain.Link;
import com.drasatia.domain.ListPropertyDescriptor;
import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.MultipleSelectionPropertyDescriptor;
import com.drasatia.domain.Property;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.SelectionPropertyDescriptor;
import com.drasatia.domain.SpecializedMapPropertyDescriptor;
import com.drasatia.domain.TagRelation;
import com.drasatia.domain.collection.CollectionPropertyDescriptor;
import com.drasatia.domain.collection.CollectionValue;
import com.drasatia.domain.index.Area;
import com.drasatia.domain.index.Group;
import com.drasatia.domain.index.GroupDescriptor;
import com.drasatia.domain.index.ListTeaser;
import com.drasatia.domain.index.Teaser;
import com.drasatia.domain.schedule.AbstractRecurrence;
import com.drasatia.domain.schedule.ExceptionalRecurrence;
import com.drasatia.domain.schedule.Recurrence;
import com.drasatia.domain.schedule.RecurrenceAttribute;
import com.drasatia.domain.schedule.RecurrenceRange;
import com.drasatia.domain.schedule.RecurrenceType;
import com.drasatia.domain.schedule.Schedule;
import com.drasatia.domain.schedule.WeekDay;
import com.drasatia.domain.schedule.WeeklyPattern;
import com.google.common.base.Function;

import java.io.StringReader;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.xml.namespace.QName;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.ElementWrapper;
import org.apache.abdera.model.ExtensibleElement;
import org.apache.abdera.util.Constants;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Converts content to a VDF payload and back. Each property with a value is a field named by the
 * property, holding:
 * <ul>
 * <li>a list as {@code vdf:list} of its elements, a multiple selection as {@code vdf:list} of values;</li>
 * <li>a map as a nested {@code vdf:payload} whose field names are the keys (URIs for a specialized
 * map), {@code Properties} the same way;</li>
 * <li>anything else as {@code vdf:value}: text as text (booleans true/false, numbers as decimals,
 * dates as RFC 3339 UTC, a selection's option value by its text, a page layout by its name); XHTML
 * as one {@code xhtml:div}; a link as {@code atom:link}; a tag as {@code atom:category[@term
 * @scheme @label @vdf:relevance @vdf:title]}; a state as {@code vaext:state[@href](name)}; a
 * content summary as the {@code atom:link} to its item, its thumbnail's {@code atom:link} if any
 * and a {@code vdf:payload[@model]} of its fields (the model of its item's type); an index page
 * as {@code vdf:group[@name @label](vdf:option[@name]*, vdf:area[@name](vdf:option*,
 * element*))}, an element being a {@code vdf:teaser[@live]} (a summary as above and its
 * {@code vdf:option}s), a {@code vdf:list-teaser[@href](vdf:option*)} or a nested
 * {@code vdf:group} (its options in the area as {@code vdf:element-option}s); a schedule as
 * {@code vdf:schedule[@time-zone](vdf:recurrence*)};</li>
 * <li>a collection value as its value plus {@code vdf:origin[@href @title]} in the field.</li>
 * </ul>
 */
public class VDFConverter {

    private static final QName LINK = Constants.LINK;
    private static final QName CATEGORY = Constants.CATEGORY;
    /**
     * Namespaced attributes on atom:category that carry what Atom's term, scheme and label cannot;
     * both are written only when set.
     */
    private static final QName RELEVANCE = vdf("relevance");
    private static final QName TITLE = vdf("title");
    /**
     * Namespace of the div that wraps XHTML property values when writing.
     */
    private static final String XHTML = "http://www.w3.org/1999/xhtml";
    /**
     * Property mimetype that selects the XHTML branch in both toValue and readValue.
     */
    private static final String XHTML_TYPE = "application/xhtml+xml";

    /**
     * @return the payload of the content's properties, for the model.
     */
    public Payload toVDF(Content pContent, URI pModel) {
        // The model URI is stored on the payload because reading resolves the content type from it
        // alone; a payload without one cannot be read back.
        Payload payload = VDFExtensionFactory.newPayload(pModel);
        addFields(payload, pContent);
        return payload;
    }

    /**
     * @param pDescriptors the content descriptor of each model URI.
     * @return the content of the payload, of the type its model names.
     */
    Content toContent(Payload pPayload, Function<URI, ContentDescriptor> pDescriptors) {
        // getDescriptor throws IllegalArgumentException before any field is read if the model is
        // missing or has no content type.
        Content content = new Content(getDescriptor(pPayload, pDescriptors));
        // The page layouts are collected once from the top-level descriptor, and every group read
        // later, including nested ones and those inside teaser summaries, is looked up by name in
        // this one map.
        new Reader(pDescriptors, ContentDescriptorConverter.collectGroups(content.getDescriptor())).readFields(pPayload, content);
        return content;
    }

    private static ContentDescriptor getDescriptor(Payload pPayload, Function<URI, ContentDescriptor> pDescriptors) {
        // A null payload and a payload with no model both end in the exception below. readSummary
        // relies on this when its vdf:payload child is missing.
        ContentDescriptor descriptor = pPayload == null || pPayload.getModel() == null ? null : pDescriptors.apply(pPayload.getModel());
        if (descriptor == null) {
            throw new IllegalArgumentException("No content type for the model " + (pPayload == null ? null : pPayload.getModel()));
        }
        return descriptor;
    }

    /**
     * @return the value of a text: the option with that text, or the text read as the type.
     */
    static Object fromText(PropertyDescriptor pDescriptor, String pText) {
        // A selection's text is compared with toText of each option value, so a Date option
        // matches its ISO instant form. The first match wins, and text that matches no option
        // falls through to parsing.
        if (pDescriptor instanceof SelectionPropertyDescriptor) {
            for (EnumerationOption option : ((SelectionPropertyDescriptor) pDescriptor).getOptions()) {
                if (toText(option.getValue()).equals(pText)) {
                    return option.getValue();
                }
            }
        }
        // A multiple selection's own type is not used here; its unmatched texts stay strings.
        return fromText(pDescriptor instanceof MultipleSelectionPropertyDescriptor ? String.class : pDescriptor.getType(), pText);
    }

    static Object fromText(Class<?> pType, String pText) {
        // Strings and collection values are returned untrimmed, so empty or whitespace-only text
        // is kept as is.
        if (pType == String.class || pType == CollectionValue.class) {
            return pText;
        }
        // For every other type, blank text reads as null rather than failing to parse.
        String text = StringUtils.trimToNull(pText);
        if (text == null) {
            return null;
        }
        if (pType == Boolean.class) {
            return Boolean.valueOf(text);
        }
        // Integer.valueOf throws NumberFormatException on text such as "1.5" or "x"; nothing here
        // catches it.
        if (pType == Integer.class) {
            return Integer.valueOf(text);
        }
        if (pType == Double.class) {
            return Double.valueOf(text);
        }
        if (pType == Date.class) {
            // Expects the ISO instant form that toText writes; other forms throw
            // DateTimeParseException.
            return Date.from(Instant.parse(text));
        }
        if (pType == URI.class) {
            return URI.create(text);
        }
        // Any type not listed above reads as null, so such properties come back unset.
        return null;
    }

    static String toText(Object pValue) {
        // Dates become UTC ISO instants and everything else String.valueOf, for example Boolean
        // true as "true" and Double 2.0 as "2.0". A null argument gives the text "null".
        return pValue instanceof Date ? ((Date) pValue).toInstant().toString() : String.valueOf(pValue);
    }

    static Link toLink(Element pLink) {
        // rel may hold several relations separated by spaces: "alternate edit" splits into
        // [alternate, edit], and no rel gives an empty list.
        String relation = pLink.getAttributeValue("rel");
        // The href must be present; it is trimmed before being parsed as a URI.
        return new Link(URI.create(pLink.getAttributeValue("href").trim()),
                        relation == null ? Collections.<String>emptyList() : Arrays.asList(StringUtils.split(relation)),
                        pLink.getAttributeValue("type"), pLink.getAttributeValue("title"));
    }

    /**
     * Adds the link as an {@code atom:link}, with its own relations if none is given.
     */
    static void addLink(Element pParent, Link pLink, String pRelation) {
        // The factory attaches the new link to the unwrapped parent element, so no separate add is
        // needed.
        Element link = Abdera.getInstance().getFactory().newLink(internal(pParent));
        link.setAttributeValue("href", pLink.getHref().toString());
        // A given relation replaces the link's own relations. Otherwise they are joined with
        // spaces, and an empty list becomes null, which writes no rel attribute.
        setAttribute(link, "rel", pRelation != null ? pRelation : StringUtils.trimToNull(StringUtils.join(pLink.getRelation(), " ")));
        setAttribute(link, "type", pLink.getMimeType());
        setAttribute(link, "title", pLink.getTitle());
    }

    // ---------------------------------------------------------------- writing

    private void addFields(Payload pPayload, ContentBase pContent) {
        // Fields follow the descriptor's order. Null properties are left out entirely, so reading
        // leaves them unset.
        for (PropertyDescriptor descriptor : pContent.getDescriptor()) {
            Object value = pContent.getProperty(descriptor);
            if (value != null) {
                pPayload.add(toField(descriptor.getName(), descriptor, value));
            }
        }
    }

    private Field toField(String pName, PropertyDescriptor pDescriptor, Object pValue) {
        // The value element comes first and any origin second; readField finds the origin by its
        // name, not by position.
        Field field = VDFExtensionFactory.newField(pName);
        field.addExtension(toElement(pDescriptor, pValue));
        // An origin is written only for a collection value that has one; its title is optional.
        if (pValue instanceof CollectionValue && ((CollectionValue) pValue).getOrigin() != null) {
            Element origin = VDFExtensionFactory.newOrigin(((CollectionValue) pValue).getOrigin());
            setAttribute(origin, "title", ((CollectionValue) pValue).getTitle());
            field.addExtension(origin);
        }
        return field;
    }

    private Element toElement(PropertyDescriptor pDescriptor, Object pValue) {
        // Each map entry becomes a nested field named by key.toString(). Entries whose key has no
        // child descriptor, or whose value is null, are dropped silently.
        if (pDescriptor instanceof MapPropertyDescriptor) {
            Payload payload = VDFExtensionFactory.newPayload();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) pValue).entrySet()) {
                PropertyDescriptor child = getChildDescriptor((MapPropertyDescriptor) pDescriptor, entry.getKey().toString());
                if (child != null && entry.getValue() != null) {
                    payload.add(toField(entry.getKey().toString(), child, entry.getValue()));
                }
            }
            return payload;
        }
        // This test is on the value, not the descriptor, and comes before the list test. The
        // TreeSet sorts the names so the field order does not depend on the hash order of
        // Properties.
        if (pValue instanceof Properties) {
            Payload payload = VDFExtensionFactory.newPayload();
            for (String name : new TreeSet<String>(((Properties) pValue).stringPropertyNames())) {
                payload.add(VDFExtensionFactory.newField(name, ((Properties) pValue).getProperty(name)));
            }
            return payload;
        }
        // List elements are converted recursively with the element descriptor, so lists of maps or
        // of lists nest. Multiple-selection items each become a plain vdf:value.
        if (pDescriptor instanceof ListPropertyDescriptor || pDescriptor instanceof MultipleSelectionPropertyDescriptor) {
            VList list = VDFExtensionFactory.newList();
            for (Object element : (List<?>) pValue) {
                list.addExtension(pDescriptor instanceof ListPropertyDescriptor
                                  ? toElement(((ListPropertyDescriptor) pDescriptor).getElementDescriptor(), element)
                                  : toValue(pDescriptor, element));
            }
            return list;
        }
        return toValue(pDescriptor, pValue);
    }

    private Value toValue(PropertyDescriptor pDescriptor, Object pValue) {
        // The value starts empty and the first matching branch fills it, so a null value yields an
        // empty vdf:value. The order matters: a CollectionValue is written as plain text before
        // the XHTML test is reached.
        Value value = VDFExtensionFactory.newValue(null);
        if (pValue instanceof Link) {
            addLink(value, (Link) pValue, null);
        }
        else if (pValue instanceof ContentSummary) {
            addSummary(value, (ContentSummary) pValue);
        }
        else if (pValue instanceof TagRelation) {
            TagRelation tag = (TagRelation) pValue;
            // The category is created under the value's internal element, which attaches it there.
            Element category = Abdera.getInstance().getFactory().newCategory(value.getInternal());
            setAttribute(category, "term", tag.getTerm());
            setAttribute(category, "scheme", tag.getScheme());
            setAttribute(category, "label", tag.getLabel());
            if (tag.getRelevance() != null) {
                category.setAttributeValue(RELEVANCE, tag.getRelevance());
            }
            if (tag.getTitle() != null) {
                category.setAttributeValue(TITLE, tag.getTitle());
            }
        }
        else if (pValue instanceof State) {
            // A new state is built carrying only the text and href of the given one; its other
            // attributes are not written.
            value.addExtension(copy((State) pValue));
        }
        else if (pValue instanceof Group) {
            // A top-level group has no element options; only groups nested in an area carry them,
            // as vdf:element-option.
            addGroup(value, (Group) pValue, Collections.<String, String>emptyMap());
        }
        else if (pValue instanceof Schedule) {
            addSchedule(value, (Schedule) pValue);
        }
        else if (pValue instanceof CollectionValue) {
            value.setText(((CollectionValue) pValue).getValue());
        }
        else if (pValue != null && XHTML_TYPE.equals(pDescriptor.getMimetype())) {
            // The markup is wrapped in an XHTML div and parsed, so it must be well-formed XML once
            // wrapped; a parse error propagates to the caller.
            String div = "<div xmlns=\"" + XHTML + "\">" + pValue + "</div>";
            Element root = Abdera.getInstance().getParser().parse(new StringReader(div)).getRoot();
            // A clone of the parsed root is added, not the root itself.
            value.addExtension((Element) root.clone());
        }
        else if (pValue != null) {
            // Numbers, booleans, dates, URIs and option values all end up as text here through
            // toText.
            value.setText(toText(pValue));
        }
        return value;
    }

    private void addSummary(Element pParent, ContentSummary pSummary) {
        // The content link comes first, then any thumbnail link, then the payload. readSummary
        // depends on this order: it takes the first atom:link as the item and the second child as
        // the thumbnail only when that child is a link.
        addLink(pParent, pSummary.getContentLink(), null);
        if (pSummary.getThumbnail() != null) {
            addLink(pParent, pSummary.getThumbnail(), null);
        }
        URI model = pSummary.getDescriptor().getId();
        // A summary whose descriptor has no id gets a payload with no model; readSummary throws on
        // such a payload.
        Payload payload = model == null ? VDFExtensionFactory.newPayload() : VDFExtensionFactory.newPayload(model);
        addFields(payload, pSummary);
        addChild(pParent, payload);
    }

    private void addGroup(Element pParent, Group pGroup, Map<String, String> pElementOptions) {
        // The group's name is the key that readGroup uses to find the page layout, so it must
        // match a layout name of the content type being read.
        Element group = add(pParent, "group");
        group.setAttributeValue("name", pGroup.getDescriptor().getName());
        setAttribute(group, "label", pGroup.getLabel());
        // Element options go before the group's own options; readOptions filters by element name,
        // so this order is not needed for reading.
        addOptions(group, "element-option", pElementOptions);
        addOptions(group, "option", pGroup.getOptions());
        for (Area area : pGroup.getAreas()) {
            Element areaElement = add(group, "area");
            areaElement.setAttributeValue("name", area.getDescriptor().getName());
            addOptions(areaElement, "option", area.getOptions());
            for (Property<com.drasatia.domain.index.Element> property : area) {
                com.drasatia.domain.index.Element element = property.getValue();
                if (element instanceof Teaser) {
                    Element teaser = add(areaElement, "teaser");
                    // The live attribute is omitted when the teaser's state is unknown, and
                    // reading then leaves live unset.
                    if (!Teaser.isUnknown((Teaser) element)) {
                        teaser.setAttributeValue("live", String.valueOf(Teaser.isActive((Teaser) element)));
                    }
                    addSummary(teaser, ((Teaser) element).getSummary());
                    addOptions(teaser, "option", property.getOptions());
                }
                else if (element instanceof ListTeaser) {
                    Element listTeaser = add(areaElement, "list-teaser");
                    listTeaser.setAttributeValue("href", ((ListTeaser) element).getListURI().toString());
                    addOptions(listTeaser, "option", property.getOptions());
                }
                else if (element instanceof Group) {
                    // Recursion: the nested group's options in this area are passed down and
                    // written inside it as element-option.
                    addGroup(areaElement, (Group) element, property.getOptions());
                }
            }
        }
    }

    /**
     * Each option becomes an element with a name attribute and the value as text. A null value is
     * written as empty text, so it does not come back as null.
     */
    private static void addOptions(Element pParent, String pName, Map<String, String> pOptions) {
        for (Map.Entry<String, String> option : pOptions.entrySet()) {
            Element element = add(pParent, pName);
            element.setAttributeValue("name", option.getKey());
            element.setText(StringUtils.defaultString(option.getValue()));
        }
    }

    private void addSchedule(Element pParent, Schedule pSchedule) {
        Element schedule = add(pParent, "schedule");
        // The zone is written by ID, for example "Europe/Berlin", and readSchedule resolves it
        // with DateTimeZone.forID.
        schedule.setAttributeValue("time-zone", pSchedule.getTimeZone().getID());
        for (Recurrence recurrence : pSchedule.getRecurrences()) {
            Element element = addRecurrence(schedule, "recurrence", recurrence);
            // Only top-level recurrences carry a date range; exceptions are written without one.
            if (recurrence.getRecurrenceRange() != null) {
                setAttribute(element, "start-date", toString(recurrence.getRecurrenceRange().getStartDate()));
                setAttribute(element, "end-date", toString(recurrence.getRecurrenceRange().getEndDate()));
            }
            for (ExceptionalRecurrence exception : recurrence.getExceptions()) {
                // Exceptions nest inside their recurrence element, each with a closed flag that is
                // always written.
                addRecurrence(element, "exception", exception).setAttributeValue("closed", String.valueOf(exception.isClosed()));
            }
        }
    }

    private static Element addRecurrence(Element pParent, String pName, AbstractRecurrence pRecurrence) {
        Element element = add(pParent, pName);
        // The type is written by constant name because readSchedule reads it back with
        // RecurrenceType.valueOf.
        element.setAttributeValue("type", pRecurrence.getRecurrenceType().name());
        setAttribute(element, "start-time", toString(pRecurrence.getStartTime()));
        setAttribute(element, "end-time", toString(pRecurrence.getEndTime()));
        // Every recurrence attribute with a non-null value becomes an XML attribute named by
        // toAttributeName. Weekly patterns are the exception: they become vdf:weekly child
        // elements instead.
        for (RecurrenceAttribute attribute : RecurrenceAttribute.values()) {
            Object value = pRecurrence.getAttributeValue(attribute);
            if (attribute == RecurrenceAttribute.WEEKLY_PATTERNS && value != null) {
                for (Object object : (List<?>) value) {
                    WeeklyPattern pattern = (WeeklyPattern) object;
                    Element weekly = add(element, "weekly");
                    // Days are joined with spaces; reading parses each one with WeekDay.valueOf,
                    // so the round trip holds only while a WeekDay's text equals its constant
                    // name.
                    weekly.setAttributeValue("days", StringUtils.join(pattern.getWeekDays(), " "));
                    setAttribute(weekly, "start-time", toString(pattern.getStartTime()));
                    setAttribute(weekly, "end-time", toString(pattern.getEndTime()));
                }
            }
            else {
                // A null value writes no attribute, since both toString and setAttribute pass null
                // through.
                setAttribute(element, toAttributeName(attribute), toString(value));
            }
        }
        return element;
    }

    private static String toAttributeName(RecurrenceAttribute pAttribute) {
        // For example, WEEK_DAY becomes "week-day"; readRecurrence derives the same names to find
        // the values.
        return pAttribute.name().toLowerCase(Locale.ENGLISH).replace('_', '-');
    }

    private static String toString(Object pValue) {
        // Null-safe, so a missing time or date ends up as a missing attribute rather than the text
        // "null".
        return pValue == null ? null : pValue.toString();
    }

    private static State copy(State pState) {
        // Used both when writing and when reading a state, so only the text and href ever pass
        // through this converter.
        State state = VizAtomExtensionFactory.newState(pState.getText());
        setAttribute(state, "href", pState.getAttributeValue("href"));
        return state;
    }

    static Element add(Element pParent, String pName) {
        // Creates a vdf element under the unwrapped parent, which attaches it there.
        return Abdera.getInstance().getFactory().newElement(vdf(pName), internal(pParent));
    }

    /**
     * @return the Abdera element itself, for the factory methods that add to a parent.
     */
    static Element internal(Element pElement) {
        return pElement instanceof ElementWrapper ? ((ElementWrapper) pElement).getInternal() : pElement;
    }

    /**
     * The parent must be an ExtensibleElement, or the cast throws ClassCastException.
     */
    private static void addChild(Element pParent, Element pChild) {
        ((ExtensibleElement) pParent).addExtension(pChild);
    }

    /**
     * A null value writes no attribute, and the readers treat a missing attribute as null.
     */
    private static void setAttribute(Element pElement, String pName, String pValue) {
        if (pValue != null) {
            pElement.setAttributeValue(pName, pValue);
        }
    }

    private static QName vdf(String pName) {
        // Qualified name in the VDF namespace with its usual prefix, used for every vdf element
        // and attribute.
        return new QName(VDFExtensionFactory.NS, pName, VDFExtensionFactory.PREFIX);
    }

    private static PropertyDescriptor getChildDescriptor(MapPropertyDescriptor pDescriptor, String pName) {
        // Every key of a specialized map shares the one value descriptor. Other maps accept only
        // keys that name a child descriptor; null here makes both writing and reading skip the
        // key.
        if (pDescriptor instanceof SpecializedMapPropertyDescriptor) {
            return ((SpecializedMapPropertyDescriptor) pDescriptor).getValueDescriptor();
        }
        for (PropertyDescriptor child : pDescriptor.getChildPropertyDescriptors()) {
            if (child.getName().equals(pName)) {
                return child;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- reading

    /**
     * Reads payloads with the content descriptors of their models and the page layouts of the
     * content type read.
     */
    private static class Reader {

        /**
         * Resolves the model URI of each nested summary payload to its content type.
         */
        private final Function<URI, ContentDescriptor> mDescriptors;
        /**
         * Page layouts by name; the same map serves every group in the document, however deeply it
         * is nested.
         */
        private final Map<String, GroupDescriptor> mGroups;

        Reader(Function<URI, ContentDescriptor> pDescriptors, Map<String, GroupDescriptor> pGroups) {
            mDescriptors = pDescriptors;
            mGroups = pGroups;
        }

        void readFields(Payload pPayload, ContentBase pContent) {
            // Fields with no matching property descriptor in the content type are ignored.
            for (Field field : pPayload.getFields()) {
                PropertyDescriptor descriptor = pContent.getDescriptor().getPropertyDescriptor(field.getName());
                if (descriptor != null) {
                    pContent.setProperty(descriptor, readField(descriptor, field));
                }
            }
        }

        private Object readField(PropertyDescriptor pDescriptor, Field pField) {
            Element element;
            // The child element to read is chosen by the kind of descriptor. A field missing that
            // child, for example a map property written as a vdf:value, reads as null.
            if (pDescriptor instanceof MapPropertyDescriptor || pDescriptor.getType() == Properties.class) {
                element = pField.getPayload();
            }
            else if (pDescriptor instanceof ListPropertyDescriptor || pDescriptor instanceof MultipleSelectionPropertyDescriptor) {
                element = pField.getList();
            }
            else {
                element = pField.getValue();
            }
            Object value = element == null ? null : read(pDescriptor, element);
            // For a collection property, the text read is wrapped together with the origin's href,
            // trimmed, and its title. A null value stays null, with no wrapper.
            if (pDescriptor instanceof CollectionPropertyDescriptor && value != null) {
                Element origin = pField.getExtension(vdf("origin"));
                return new CollectionValue(origin == null ? null : URI.create(origin.getAttributeValue("href").trim()),
                                           (String) value, origin == null ? null : origin.getAttributeValue("title"));
            }
            return value;
        }

        private Object read(PropertyDescriptor pDescriptor, Element pElement) {
            if (pDescriptor instanceof MapPropertyDescriptor) {
                // LinkedHashMap keeps the payload's field order as the map's order.
                Map<Object, Object> map = new LinkedHashMap<Object, Object>();
                for (Field field : ((Payload) pElement).getFields()) {
                    PropertyDescriptor child = getChildDescriptor((MapPropertyDescriptor) pDescriptor, field.getName());
                    if (child != null) {
                        // A specialized map's field names are parsed back into URI keys; plain map
                        // keys stay strings. Each child is read through readField, so nested
                        // collections, lists and maps work.
                        map.put(pDescriptor instanceof SpecializedMapPropertyDescriptor ? URI.create(field.getName()) : field.getName(),
                                readField(child, field));
                    }
                }
                return map;
            }
            if (pDescriptor.getType() == Properties.class) {
                Properties properties = new Properties();
                for (Field field : ((Payload) pElement).getFields()) {
                    // A field with no value reads as the empty string, since Properties cannot
                    // hold null.
                    properties.setProperty(field.getName(), field.getValue() == null ? "" : field.getValue().getText());
                }
                return properties;
            }
            if (pDescriptor instanceof ListPropertyDescriptor) {
                List<Object> list = new ArrayList<Object>();
                // Each child is read with the element descriptor, which mirrors the recursion in
                // toElement.
                for (Element element : pElement.getElements()) {
                    list.add(read(((ListPropertyDescriptor) pDescriptor).getElementDescriptor(), element));
                }
                return list;
            }
            if (pDescriptor instanceof MultipleSelectionPropertyDescriptor) {
                List<Object> list = new ArrayList<Object>();
                // Only vdf:value children count; each text is matched against the options by
                // fromText.
                for (Value value : ((VList) pElement).getValues()) {
                    list.add(fromText(pDescriptor, value.getText()));
                }
                return list;
            }
            return readValue(pDescriptor, pElement);
        }

        private Object readValue(PropertyDescriptor pDescriptor, Element pValue) {
            Class<?> type = pDescriptor.getType();
            // Links, groups, schedules and XHTML use the first child element of the value.
            Element child = pValue.getFirstChild();
            if (type == Link.class) {
                return child == null ? null : toLink(child);
            }
            if (type == ContentSummary.class) {
                return readSummary(pValue);
            }
            if (type == TagRelation.class) {
                // The relevance goes to the constructor and the title is set afterwards; a value
                // with no category reads as null.
                Element category = pValue.getFirstChild(CATEGORY);
                if (category == null) {
                    return null;
                }
                TagRelation tag = new TagRelation(category.getAttributeValue("term"), category.getAttributeValue("scheme"),
                                                  category.getAttributeValue("label"), category.getAttributeValue(RELEVANCE));
                tag.setTitle(category.getAttributeValue(TITLE));
                return tag;
            }
            if (type == State.class) {
                State state = pValue.getFirstChild(VizAtomExtensionConstants.STATE);
                return state == null ? null : copy(state);
            }
            if (type == Group.class) {
                return child == null ? null : readGroup(child);
            }
            if (type == Schedule.class) {
                return child == null ? null : readSchedule(child);
            }
            // Returns the markup inside the div written by toValue. For example, "<div
            // xmlns=...><p>a</p></div>" gives "<p>a</p>", and a self-closing div, whose first '>'
            // is its last character, gives "".
            if (XHTML_TYPE.equals(pDescriptor.getMimetype()) && child != null) {
                String div = child.toString();
                return div.endsWith("/>") && div.indexOf('>') == div.length() - 1
                       ? "" : div.substring(div.indexOf('>') + 1, div.lastIndexOf("</"));
            }
            // Every other type is parsed from the value's text, including option matching for
            // selections.
            return fromText(pDescriptor, pValue.getText());
        }

        private ContentSummary readSummary(Element pParent) {
            // These are all the child elements; the second one is a thumbnail only when it is an
            // atom:link, since otherwise it is the payload.
            List<Element> links = pParent.getElements();
            Payload payload = pParent.getFirstChild(vdf("payload"));
            // Throws if the payload is missing or its model has no content type.
            ContentDescriptor descriptor = getDescriptor(payload, mDescriptors);
            // A content type's summary descriptor, when it has one, decides which fields are read;
            // fields outside it are ignored.
            if (descriptor.getSummaryDescriptor() != null) {
                descriptor = descriptor.getSummaryDescriptor();
            }
            ContentSummary summary = new ContentSummary(descriptor, toLink(pParent.getFirstChild(LINK)));
            if (links.size() > 1 && LINK.equals(links.get(1).getQName())) {
                summary.setThumbnail(toLink(links.get(1)));
            }
            readFields(payload, summary);
            // Every summary read here is marked Ok, since it was built from the data in the
            // payload.
            summary.setStatus(ContentSummary.Status.Ok);
            return summary;
        }

        private Group readGroup(Element pElement) {
            // The group's name must match a page layout of the content type being read, or reading
            // fails with IllegalArgumentException.
            GroupDescriptor descriptor = mGroups.get(pElement.getAttributeValue("name"));
            if (descriptor == null) {
                throw new IllegalArgumentException("No page layout " + pElement.getAttributeValue("name"));
            }
            Group group = new Group(descriptor);
            if (pElement.getAttributeValue("label") != null) {
                group.setLabel(pElement.getAttributeValue("label"));
            }
            // Only vdf:option children are read here; element-option children belong to the area
            // that holds this group.
            group.getOptions().putAll(readOptions(pElement, "option"));
            for (Element areaElement : pElement.getElements()) {
                // defaultString avoids looking up a null name. Children that are not vdf:area, or
                // that name an area the layout lacks, are skipped.
                Area area = group.getArea(StringUtils.defaultString(areaElement.getAttributeValue("name")));
                if (!vdf("area").equals(areaElement.getQName()) || area == null) {
                    continue;
                }
                area.getOptions().putAll(readOptions(areaElement, "option"));
                // The area's elements are replaced as a whole, in document order.
                List<Property<com.drasatia.domain.index.Element>> elements = new ArrayList<Property<com.drasatia.domain.index.Element>>();
                for (Element element : areaElement.getElements()) {
                    String name = element.getQName().getLocalPart();
                    // Only the local name is compared here, not the namespace.
                    if (name.equals("teaser")) {
                        Teaser teaser = new Teaser(readSummary(element));
                        if (element.getAttributeValue("live") != null) {
                            // Without the attribute, live is left as the teaser's constructor set
                            // it.
                            teaser.setLive(Boolean.parseBoolean(element.getAttributeValue("live")));
                        }
                        elements.add(new Property<com.drasatia.domain.index.Element>(teaser, readOptions(element, "option")));
                    }
                    else if (name.equals("list-teaser")) {
                        ListTeaser teaser = new ListTeaser(URI.create(element.getAttributeValue("href").trim()));
                        elements.add(new Property<com.drasatia.domain.index.Element>(teaser, readOptions(element, "option")));
                    }
                    else if (name.equals("group")) {
                        // A nested group's options within this area come from its element-option
                        // children.
                        elements.add(new Property<com.drasatia.domain.index.Element>(readGroup(element),
                                                                                      readOptions(element, "element-option")));
                    }
                }
                area.setElements(elements);
            }
            return group;
        }

        private static Map<String, String> readOptions(Element pElement, String pName) {
            // LinkedHashMap keeps document order; a repeated name keeps the last text read.
            Map<String, String> options = new LinkedHashMap<String, String>();
            for (Element option : pElement.getElements()) {
                if (vdf(pName).equals(option.getQName())) {
                    options.put(option.getAttributeValue("name"), option.getText());
                }
            }
            return options;
        }

        private static Schedule readSchedule(Element pElement) {
            Schedule schedule = new Schedule(DateTimeZone.forID(pElement.getAttributeValue("time-zone")));
            List<Recurrence> recurrences = new ArrayList<Recurrence>();
            // Every child is taken as a recurrence, and its type must name a RecurrenceType
            // constant or valueOf throws.
            for (Element element : pElement.getElements()) {
                Recurrence recurrence = new Recurrence(RecurrenceType.valueOf(element.getAttributeValue("type")));
                readRecurrence(element, recurrence);
                // A range is built only when at least one of the dates is present, mirroring the
                // writer, which writes them only when a range exists.
                if (element.getAttributeValue("start-date") != null || element.getAttributeValue("end-date") != null) {
                    RecurrenceRange range = new RecurrenceRange();
                    range.setStartDate(toLocalDate(element.getAttributeValue("start-date")));
                    range.setEndDate(toLocalDate(element.getAttributeValue("end-date")));
                    recurrence.setRecurrenceRange(range);
                }
                List<ExceptionalRecurrence> exceptions = new ArrayList<ExceptionalRecurrence>();
                // Only vdf:exception children become exceptions here; vdf:weekly children are read
                // by readRecurrence.
                for (Element child : element.getElements()) {
                    if (vdf("exception").equals(child.getQName())) {
                        ExceptionalRecurrence exception = new ExceptionalRecurrence(RecurrenceType.valueOf(child.getAttributeValue("type")));
                        readRecurrence(child, exception);
                        // A missing closed attribute reads as false, because parseBoolean(null) is
                        // false.
                        exception.setClosed(Boolean.parseBoolean(child.getAttributeValue("closed")));
                        exceptions.add(exception);
                    }
                }
                recurrence.setExceptions(exceptions);
                recurrences.add(recurrence);
            }
            schedule.setRecurrences(recurrences);
            return schedule;
        }

        private static void readRecurrence(Element pElement, AbstractRecurrence pRecurrence) {
            // Missing times read as null.
            pRecurrence.setStartTime(toLocalTime(pElement.getAttributeValue("start-time")));
            pRecurrence.setEndTime(toLocalTime(pElement.getAttributeValue("end-time")));
            List<WeeklyPattern> patterns = new ArrayList<WeeklyPattern>();
            for (Element child : pElement.getElements()) {
                if (vdf("weekly").equals(child.getQName())) {
                    WeeklyPattern pattern = new WeeklyPattern();
                    List<WeekDay> days = new ArrayList<WeekDay>();
                    // Days are split on whitespace, and each must be a WeekDay constant name.
                    for (String day : StringUtils.split(child.getAttributeValue("days"))) {
                        days.add(WeekDay.valueOf(day));
                    }
                    pattern.setWeekDays(days);
                    pattern.setStartTime(toLocalTime(child.getAttributeValue("start-time")));
                    pattern.setEndTime(toLocalTime(child.getAttributeValue("end-time")));
                    patterns.add(pattern);
                }
            }
            // The patterns are set only when at least one vdf:weekly child exists, so the
            // attribute otherwise stays unset.
            if (!patterns.isEmpty()) {
                pRecurrence.setAttributeValue(RecurrenceAttribute.WEEKLY_PATTERNS, patterns);
            }
            // Each attribute is looked up under the same name the writer used. Missing ones,
            // including weekly-patterns, which is never written as an attribute, are skipped.
            for (RecurrenceAttribute attribute : RecurrenceAttribute.values()) {
                String value = pElement.getAttributeValue(toAttributeName(attribute));
                if (value == null) {
                    continue;
                }
                if (attribute == RecurrenceAttribute.DATE) {
                    pRecurrence.setAttributeValue(attribute, LocalDate.parse(value));
                }
                else if (attribute == RecurrenceAttribute.WEEK_DAY) {
                    pRecurrence.setAttributeValue(attribute, WeekDay.valueOf(value));
                }
                else {
                    // Every attribute other than DATE and WEEK_DAY is read as an integer, so text
                    // such as "3" becomes 3 and non-numeric text throws.
                    pRecurrence.setAttributeValue(attribute, Integer.valueOf(value));
                }
            }
        }

        private static LocalDate toLocalDate(String pValue) {
            // Null-safe: a missing date attribute reads as null. Otherwise it expects the text
            // that LocalDate.toString writes.
            return pValue == null ? null : LocalDate.parse(pValue);
        }

        private static LocalTime toLocalTime(String pValue) {
            // Null-safe like toLocalDate; it parses the text that LocalTime.toString writes.
            return pValue == null ? null : LocalTime.parse(pValue);
        }
    }
}
