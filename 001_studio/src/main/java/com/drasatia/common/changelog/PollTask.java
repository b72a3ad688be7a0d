package com.drasatia.common.changelog;

import com.drasatia.common.util.xom.XOMUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.time.Instant;
import java.time.OffsetDateTime;

import nu.xom.Builder;
import nu.xom.Element;
import nu.xom.ParsingException;

/**
 * Polls a change log: an Atom feed whose {@code atom:entry} children (time: {@code atom:updated})
 * and {@code at:deleted-entry} children (RFC 6721, time: {@code @when}) are the changes. Each run
 * hands the changes newer than its place in the {@link StateStorage} to the {@link Callback}, in
 * feed order, each as an element of its own (whose XML declares the namespaces it uses), and then
 * stores the time of the newest change as its place (an ISO-8601 instant).
 */
public class PollTask implements Runnable {

    private static final String ATOM_NS = "http://www.w3.org/2005/Atom";

    private static final String TOMBSTONES_NS = "http://purl.org/atompub/tombstones/1.0";

    /**
     * Receives the changes.
     */
    public interface Callback {

        void handle(Element pEntry);
    }

    private final URI mURI;

    private final StateStorage mStateStorage;

    private final Client mClient;

    private final Callback mCallback;

    public PollTask(URI pURI, StateStorage pStateStorage, Client pClient, Callback pCallback) {
        mURI = pURI;
        mStateStorage = pStateStorage;
        mClient = pClient;
        mCallback = pCallback;
    }

    /**
     * @throws IllegalStateException if the feed cannot be read.
     */
    @Override
    public void run() {
        Element feed;
        try (InputStream input = mClient.get(mURI)) {
            // The URI is passed as the base URI, so relative links in entries resolve against the
            // feed.
            feed = new Builder().build(input, mURI.toString()).getRootElement();
        } catch (IOException | ParsingException e) {
            throw new IllegalStateException("Unable to read the change log " + mURI, e);
        }
        String state = mStateStorage.getState();
        // A stored state that is not an ISO-8601 instant makes Instant.parse throw
        // DateTimeParseException.
        Instant place = state == null ? null : Instant.parse(state);
        Instant newest = place;
        for (Element entry : XOMUtilities.iterable(feed.getChildElements())) {
            Instant time = getTime(entry);
            // Only changes strictly after the place are handed on; a change at exactly the stored
            // time is skipped, as are elements without a time.
            if (time != null && (place == null || time.isAfter(place))) {
                // copy gives a parentless element, so the callback cannot reach or alter the feed.
                mCallback.handle(entry.copy());
                // Feed order need not be time order, so the newest time is tracked on its own.
                if (newest == null || time.isAfter(newest)) {
                    newest = time;
                }
            }
        }
        // Without new changes the state stays as it was; if the callback throws, nothing is
        // stored, and the next run hands those changes on again.
        if (newest != null) {
            mStateStorage.setState(newest.toString());
        }
    }

    /**
     * @return the time of the change, or null if the element is no change.
     */
    private static Instant getTime(Element pElement) {
        String time = null;
        if (ATOM_NS.equals(pElement.getNamespaceURI()) && "entry".equals(pElement.getLocalName())) {
            time = XOMUtilities.getFirstChildElementValue(pElement, "updated", ATOM_NS);
        } else if (TOMBSTONES_NS.equals(pElement.getNamespaceURI()) && "deleted-entry".equals(pElement.getLocalName())) {
            time = pElement.getAttributeValue("when");
        }
        // A time without an offset makes OffsetDateTime.parse throw DateTimeParseException.
        return time == null ? null : OffsetDateTime.parse(time.trim()).toInstant();
    }
}
