/*
 * Tests WebClient login, HTTP caching and conditional updates against a CmsServer started for each
 * test. Each client built by createClient keeps its cache in a PersistentCacheStorage in one
 * temporary folder, so a second client made in the same test finds what the first left on disk.
 * Reads ask for ENTRY so the Atom handler returns Abdera entries, while a read with a null type
 * list returns an InputStream.
 */
package com.drasatia.client.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drasatia.client.webservice.exception.HTTPException;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.apache.abdera.model.Entry;
import org.codehaus.httpcache4j.Status;
import org.codehaus.httpcache4j.cache.PersistentCacheStorage;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cmsstub.CmsServer;

public class WebClientTest {

    /**
     * The accept list for a single Atom entry, used by every typed read below.
     */
    private static final List<String> ENTRY = Collections.singletonList("application/atom+xml; type=entry");

    /**
     * JUnit creates this folder for each test and deletes it afterwards, so no cache survives from
     * one test to the next.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private CmsServer mServer;

    private WebClient mClient;

    private URI mStory;

    private File mCacheDirectory;

    @Before
    public void setUp() throws Exception {
        mServer = CmsServer.start(0);
        // The cache folder must exist before createClient, which hands it to the cache storage.
        mCacheDirectory = mFolder.newFolder();
        mClient = createClient();
        mStory = mServer.getBaseURI().resolve("drasatia/content/story-1");
    }

    /**
     * Every client made here shares mCacheDirectory, which is what lets a second client reuse the
     * first one's cache.
     */
    private WebClient createClient() {
        WebClient client = new WebClient(mServer.getBaseURI().toString(), new PersistentCacheStorage(mCacheDirectory),
                null, new ConnectionConfiguration(), null);
        client.addServiceHandler("application/atom+xml", new AbderaAtomHandler());
        client.addServiceHandler(null, new BinaryServiceHandler());
        return client;
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        try {
            mClient.login("jane", "wrong");
            fail();
        } catch (SecurityException e) {
            // A refused login throws SecurityException and leaves the current-user service URI
            // null.
            assertNull(mClient.getServiceURI("current-user"));
        }
        mClient.login("jane", "jane");
        // After a correct login, current-user points at the user's own content URI.
        assertEquals(mServer.getBaseURI().resolve("drasatia/content/jane"), mClient.getServiceURI("current-user"));
    }

    @Test
    public void theNextStartLogsInOverTheCacheThePreviousOneLeftOnDisk() throws Exception {
        mClient.login("jane", "jane");

        // A fresh client on the same cache folder stands in for the next start of the program; its
        // login must still succeed and give the same current-user URI.
        WebClient next = createClient();
        next.login("jane", "jane");
        assertEquals(mServer.getBaseURI().resolve("drasatia/content/jane"), next.getServiceURI("current-user"));
    }

    @Test
    public void aTaggedReadOfAnUnchangedResourceAnswersNotModifiedAndAnUntaggedOneFromTheCache() throws Exception {
        mClient.login("jane", "jane");
        Resource first = mClient.read(new ResourceHandle(mStory), ENTRY);
        // A handle from a server read comes back tagged, and the story is not read-only for this
        // user.
        assertTrue(first.getHandle().isTagged());
        assertEquals(Boolean.FALSE, first.getHandle().isReadonly());

        // Reading with the tagged handle makes a conditional request; for an unchanged resource it
        // returns no data and the same handle.
        Resource again = mClient.read(first.getHandle(), ENTRY);
        assertNull(again.getData());
        assertEquals(first.getHandle(), again.getHandle());

        // An untagged handle gets the full entry again, here from the cache, with a handle equal
        // to the first read's.
        Resource cached = mClient.read(new ResourceHandle(mStory), ENTRY);
        assertEquals(((Entry) first.getData()).getTitle(), ((Entry) cached.getData()).getTitle());
        assertEquals(first.getHandle(), cached.getHandle());
        // With a null type list the response is handed back as a raw InputStream.
        assertTrue(mClient.read(new ResourceHandle(mStory), null).getData() instanceof InputStream);
    }

    @Test
    public void aConditionalPutOfAChangedResourceFailsWithPreconditionFailed() throws Exception {
        mClient.login("jane", "jane");
        Resource read = mClient.read(new ResourceHandle(mStory), ENTRY);
        Entry entry = (Entry) read.getData();
        entry.setTitle("Changed");
        Resource saved = mClient.update(new ResourceAdapter(read.getHandle(), entry), null,
                Collections.singletonMap("Content-Type", "application/atom+xml; type=entry"));
        // A successful update returns a new handle, so the old one now describes an outdated
        // version.
        assertNotEquals(read.getHandle(), saved.getHandle());
        try {
            // Reusing the old handle makes the server refuse the update with 412 Precondition
            // Failed, thrown as HTTPException.
            mClient.update(new ResourceAdapter(read.getHandle(), entry), null,
                    Collections.singletonMap("Content-Type", "application/atom+xml; type=entry"));
            fail();
        } catch (HTTPException e) {
            assertEquals(Status.PRECONDITION_FAILED.getCode(), e.getStatusCode());
        }
    }
}
