/*
 * Tests moving a teaser between areas of nested Groups, the change event this causes, and copying
 * a Group. area builds an empty AreaDescriptor, and page and inner both use the two-area columns
 * descriptor, with inner placed in page's left area. After removal and re-adding, the teaser's
 * parent chain must lead to its new area and group. A copy of page must hold a new teaser whose
 * parent is the copied area and which keeps the synthetic ID.
 */
package com.drasatia.domain.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.drasatia.domain.ContentDescriptorBuilder;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.domain.Property;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class AreaTest {

    private static AreaDescriptor area(String pName) {
        return new AreaDescriptor(pName, pName, Collections.<ElementDescriptor>emptyList(),
                                  Collections.<String>emptyList(), null, null);
    }

    @Test
    public void aTeaserMovedIntoAnAreaOfAnotherGroupBelongsThereAndTheMoveIsReported() {
        GroupDescriptor columns = new GroupDescriptor("columns", "Columns", null, Arrays.asList(area("left"), area("right")));
        Group page = new Group(columns);
        Group inner = new Group(columns);
        // Wraps inner as an element so it can sit in page's left area.
        Property<Element> innerProperty = new Property<Element>(inner, null);
        Property<Element> teaser = new Property<Element>(new Teaser(new ContentSummary(
            new ContentDescriptorBuilder("com.example.story").toContentDescriptor(),
            new Link(URI.create("http://localhost/content/1"), "related", null, "One"))), null);
        page.getArea("left").add(innerProperty);
        // Index 0 puts the teaser ahead of innerProperty in the left area.
        page.getArea("left").add(0, teaser);
        // page is placed in no area, so it has no parent.
        assertNull(page.getParent());

        final List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
        // Only the destination area is watched, so the removal from page is not counted.
        inner.getArea("right").addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent pEvent) {
                events.add(pEvent);
            }
        });
        // The teaser is removed through its current parent area before being added elsewhere.
        teaser.getValue().getParent().remove(teaser);
        inner.getArea("right").add(teaser);

        assertEquals(Arrays.asList(innerProperty), page.getArea("left").getElements());
        assertSame(inner.getArea("right"), teaser.getValue().getParent());
        assertSame(inner, teaser.getValue().getParent().getParent());
        assertEquals(1, events.size());
        assertEquals(Collections.emptyList(), events.get(0).getOldValue());
        // The one event carries the area's element list before and after: empty, then the teaser
        // alone.
        assertEquals(Arrays.asList(teaser), events.get(0).getNewValue());

        Group copy = new Group(page);
        // With the teaser moved, the copy's left area starts with the copied inner group, whose
        // right area holds the copied teaser.
        Area copiedRight = ((Group) copy.getArea("left").get(0).getValue()).getArea("right");
        Teaser copiedTeaser = (Teaser) copiedRight.get(0).getValue();
        assertNotSame(teaser.getValue(), copiedTeaser);
        assertSame(copiedRight, copiedTeaser.getParent());
        assertEquals(((Teaser) teaser.getValue()).getSummary().getSyntheticID(), copiedTeaser.getSummary().getSyntheticID());
    }
}
