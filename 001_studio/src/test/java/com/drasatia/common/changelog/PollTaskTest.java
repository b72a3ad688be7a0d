/*
 * Tests that PollTask reads an Atom changelog and hands on only the entries newer than the place
 * it stored after the last poll. poll sets mFeed just before run, and the task fetches it through
 * a lambda that ignores the URI, while MemoryStateStorage keeps the stored place between runs. The
 * callback records each handled entry's id, or a tombstone's ref, in mHandled in the order
 * handled.
 */
package com.drasatia.common.changelog;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import nu.xom.Builder;
import nu.xom.Element;

import org.junit.Test;

public class PollTaskTest {

    /**
     * The %s is filled by poll with the entries for one run.
     */
    private static final String FEED = "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:at='http://purl.org/atompub/tombstones/1.0'>"
            + "<id>changelog/list/9</id><title>Changes</title><updated>2024-05-02T10:00:03Z</updated>%s</feed>";

    /**
     * An entry for list/9 at 10:00:00Z, the newest in the first feed and so the place stored after
     * it.
     */
    private static final String POOL = "<entry><id>list/9</id><updated>2024-05-02T10:00:00Z</updated></entry>";

    private String mFeed;

    private final List<String> mHandled = new ArrayList<String>();

    private final PollTask mPollTask = new PollTask(URI.create("http://localhost/changelog/list/9"), new MemoryStateStorage(),
            pURI -> new ByteArrayInputStream(mFeed.getBytes(StandardCharsets.UTF_8)), new PollTask.Callback() {
                @Override
                public void handle(Element pEntry) {
                    // A change stands on its own: its XML is read again by itself.
                    Element change;
                    try {
                        change = new Builder().build(pEntry.toXML(), null).getRootElement();
                    } catch (Exception e) {
                        // A change that cannot be parsed by itself fails the test at once.
                        throw new AssertionError(e);
                    }
                    // Only tombstones carry a ref attribute; other entries fall back to their Atom
                    // id, looked up in the element's own namespace.
                    String id = change.getAttributeValue("ref");
                    mHandled.add(id != null ? id : change.getFirstChildElement("id", change.getNamespaceURI()).getValue());
                }
            });

    @Test
    public void eachPollHandsOnOnlyTheChangesAfterTheStoredPlace() {
        poll(POOL + "<entry><id>content/43</id><updated>2024-05-02T09:00:00Z</updated></entry>");
        // With no stored place yet, the first poll hands on both entries in feed order.
        assertEquals(List.of("list/9", "content/43"), mHandled);

        mHandled.clear();
        poll(POOL + "<entry><id>content/43</id><updated>2024-05-02T09:00:00Z</updated></entry>");
        // The same feed again holds nothing newer than the stored 10:00:00Z, so nothing is
        // handled.
        assertEquals(List.of(), mHandled);

        // Times compare as instants: 10:00:02.500+02:00 is 08:00:02.5Z, before the stored
        // 10:00:00Z, as is the tombstone at 09:59:59Z. Only content/43 at 10:00:01Z is newer, and
        // that becomes the new place.
        poll("<entry><id>list/9</id><updated>2024-05-02T10:00:02.500+02:00</updated></entry>"
                + "<entry><id>content/43</id><updated>2024-05-02T10:00:01Z</updated></entry>"
                + "<at:deleted-entry ref='content/44' when='2024-05-02T09:59:59Z'/>");
        assertEquals(List.of("content/43"), mHandled);

        mHandled.clear();
        // The tombstone at 10:00:02Z is newer than the stored 10:00:01Z and is handed on, while
        // content/43 at exactly 10:00:01Z is not, whatever their order in the feed.
        poll("<at:deleted-entry ref='content/44' when='2024-05-02T10:00:02Z'/>"
                + "<entry><id>content/43</id><updated>2024-05-02T10:00:01Z</updated></entry>");
        assertEquals(List.of("content/44"), mHandled);
    }

    private void poll(String pEntries) {
        mFeed = String.format(FEED, pEntries);
        mPollTask.run();
    }
}
