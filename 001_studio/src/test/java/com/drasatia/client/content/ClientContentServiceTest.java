package com.drasatia.client.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drasatia.abdera.ContentConverter;
import com.drasatia.abdera.ContentDescriptorConverter;
import com.drasatia.client.webservice.AbderaAtomHandler;
import com.drasatia.client.webservice.BinaryServiceHandler;
import com.drasatia.client.webservice.ConnectionConfiguration;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.client.webservice.URIListServiceHandler;
import com.drasatia.client.webservice.WebClient;
import com.drasatia.client.webservice.XStreamServiceHandler;
import com.drasatia.client.webservice.exception.HTTPException;
import com.drasatia.client.webservice.exception.HandledHTTPException;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.PropertyDescriptor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import org.codehaus.httpcache4j.Status;
import org.codehaus.httpcache4j.cache.MemoryCacheStorage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cmsstub.CmsServer;

public class ClientContentServiceTest {

    private CmsServer mServer;

    private WebClient mClient;

    private ClientContentService mService;

    private URI mStory;

    @Before
    public void setUp() throws Exception {
        mServer = CmsServer.start(0);
        mClient = new WebClient(mServer.getBaseURI().toString(), new MemoryCacheStorage(), null, new ConnectionConfiguration(), null);
        mClient.addServiceHandler("application/atom+xml", new AbderaAtomHandler());
        mClient.addServiceHandler("application/vnd.vizrt.model+xml", new AbderaAtomHandler());
        mClient.addServiceHandler("application/vnd.drasatia.content+xml", new XStreamServiceHandler());
        mClient.addServiceHandler("text/uri-list", new URIListServiceHandler());
        mClient.addServiceHandler(null, new BinaryServiceHandler());
        mClient.login("jane", "jane");
        mService = new ClientContentService(mClient, new ContentConverter(), new ContentDescriptorConverter());
        mStory = mServer.getBaseURI().resolve("drasatia/content/story-1");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void aSavedCopySavesAgainButAnOutdatedOneFailsWithPreconditionFailed() throws Exception {
        Content story = mService.getContent(mStory);
        assertTrue(mService.getContent(mService.getResourceHandle(story)).isValid());

        Content edited = story.copy();
        PropertyDescriptor title = story.getDescriptor().getTitleProperty();
        edited.setProperty(title, "Changed");
        Content saved = mService.saveContent(edited, null);
        assertEquals("Changed", saved.getProperty(title));
        assertEquals(mStory, mService.getContentURI(saved));
        mService.saveContent(saved.copy(), null);
        try {
            mService.saveContent(story.copy(), null);
            fail();
        } catch (HTTPException e) {
            assertEquals(Status.PRECONDITION_FAILED.getCode(), e.getStatusCode());
        }
    }

    @Test
    public void listenersHearOfCreatedSavedAndDeletedItems() throws Exception {
        final List<String> heard = new ArrayList<String>();
        mService.addContentListener(new ContentListener() {

            @Override
            public void contentCreated(ContentEvent pEvent) {
                heard.add("created " + mService.getContentURI(pEvent.getContent()));
            }

            @Override
            public void contentUpdated(ContentEvent pEvent) {
                heard.add("updated " + mService.getContentURI(pEvent.getContent()));
            }

            @Override
            public void contentDeleted(ContentEvent pEvent) {
                heard.add("deleted " + pEvent.getResourceHandle().getURI());
            }
        });
        Content story = mService.getContent(mStory);
        Content copy = new ContentResourceAdapter(new com.drasatia.client.webservice.ResourceAdapter(null, story));
        URI created = mService.getContentURI(mService.saveContent(copy, null));
        assertNotNull(created);
        mService.saveContent(story, null);
        assertTrue(mService.deleteContent(created, null, null));
        try {
            mService.getContent(created);
            fail();
        } catch (ContentNotFoundException e) {
            assertEquals(404, ((HandledHTTPException) e.getCause().getCause()).getStatusCode());
        }
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(List.of("created " + created, "updated " + mStory, "deleted " + created), heard);
    }

    @Test
    public void anItemAskedForAsContentArrivesConverted() throws Exception {
        URI list = mServer.getBaseURI().resolve("drasatia/content/list-top");
        Content content = (Content) mClient.read(new ResourceHandle(list),
                Collections.singletonList("application/vnd.drasatia.content+xml;type=com.drasatia.list")).getData();
        assertEquals("Top stories", content.getProperty(ContentDescriptorArchetypes.NAME));
    }
}
