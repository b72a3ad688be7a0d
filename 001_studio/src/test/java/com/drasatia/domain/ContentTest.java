/*
 * Tests Content change events and copying, and a ContentSummary filled from a picture. type builds
 * descriptors that name title as the title property and image as the binary property. The first
 * test shows that setting an unchanged value fires no event. It also shows that summaries inside a
 * copy are separate objects keeping their synthetic ID. The second shows that a summary takes its
 * link title, title property and thumbnail from the item.
 */
package com.drasatia.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ContentTest {

    private static final PropertyDescriptor TITLE = new PropertyDescriptor("title", String.class);
    private static final PropertyDescriptor IMAGE = new PropertyDescriptor("image", Link.class);
    private static final ListPropertyDescriptor RELATED =
        new ListPropertyDescriptor("related", new PropertyDescriptor("relation", ContentSummary.class));

    private static ContentDescriptor type(String pName, PropertyDescriptor... pProperties) {
        return new ContentDescriptorBuilder(pName).setTitleDescriptor("title").setBinaryDescriptor("image")
            .addPropertyGroup(new PropertyGroup("COM.DRASATIA.DEFAULT", Arrays.asList(pProperties))).toContentDescriptor();
    }

    @Test
    public void aContentItemReportsEachChangeAndItsCopiesShareNothingThatIsEdited() {
        Content story = new Content(type("com.example.story", TITLE, RELATED));
        final List<PropertyChangeEvent> changes = new ArrayList<PropertyChangeEvent>();
        // The listener is bound to the title property alone.
        story.addPropertyChangeListener("title", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent pEvent) {
                changes.add(pEvent);
            }
        });
        story.setProperty(TITLE, "Draft");
        story.setProperty("title", "Draft");
        story.setProperty(TITLE, "Final");
        // Null to Draft fires, Draft again by name fires nothing, and Draft to Final fires, so 2
        // events; setting by name and by descriptor reach the same property.
        assertEquals(2, changes.size());
        assertEquals("Draft", changes.get(1).getOldValue());

        ContentSummary relation = new ContentSummary(type("com.example.picture", TITLE),
                                                     new Link(URI.create("http://localhost/content/7"), "related", null, "Seven"));
        // A fresh ArrayList holds the relation, so the copy below is not checked against a shared
        // fixed-size list.
        story.setProperty(RELATED, new ArrayList<ContentSummary>(Arrays.asList(relation)));
        Content copy = story.copy();
        ContentSummary copied = (ContentSummary) ((List<?>) copy.getProperty(RELATED)).get(0);
        copied.setProperty(TITLE, "Changed in the copy");
        // Editing the summary inside the copy leaves the original relation's title unset.
        assertNull(relation.getProperty(TITLE));
        // The copied summary is a new object but keeps the synthetic ID of the one it was copied
        // from.
        assertEquals(relation.getSyntheticID(), copied.getSyntheticID());
    }

    @Test
    public void aSummaryFilledFromAnImageLinksToItByTitleAndShowsTheImage() {
        Content picture = new Content(type("com.example.picture", TITLE, IMAGE));
        Link image = new Link(URI.create("http://localhost/binary/7/photo.jpg"), "edit-media", "image/jpeg", "photo.jpg");
        picture.setProperty(TITLE, "Sunset");
        picture.setProperty(IMAGE, image);

        // The summary is filled from the picture and given the picture's content URI.
        ContentSummary summary = new ContentSummary(picture, URI.create("http://localhost/content/7"));
        assertEquals("Sunset", summary.getContentLink().getTitle());
        assertEquals("Sunset", summary.getProperty(TITLE));
        // The thumbnail is the picture's own Link instance, not a copy.
        assertSame(image, summary.getThumbnail());
        assertEquals(ContentSummary.Status.Ok, summary.getStatus());
    }
}
