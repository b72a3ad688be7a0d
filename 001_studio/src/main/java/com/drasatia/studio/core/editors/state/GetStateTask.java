/*
 * Background task that reads the content-state document at a given URI through the task's client
 * and returns it as a XOM document.
 */
package com.drasatia.studio.core.editors.state;

import com.drasatia.studio.core.tasks.AbstractContentTask;

import java.net.URI;

import nu.xom.Document;

import org.apache.commons.lang.Validate;

/**
 * Reads a content-state document.
 */
public class GetStateTask extends AbstractContentTask<Document, Void> {

    private final URI mStateURI;

    public GetStateTask(URI pStateURI) {
        super("com.drasatia.studio.core.editors.state.GetStateTask");
        // A null URI throws IllegalArgumentException here, at construction, rather than later
        // during the background read.
        Validate.notNull(pStateURI, "State URI may not be null");
        mStateURI = pStateURI;
    }

    @Override
    protected Document doInBackground() throws Exception {
        // readStateDocument requests the content-state MIME type and casts the returned data to a
        // Document.
        return StateHelper.readStateDocument(getClient().resolve(mStateURI), getClient());
    }
}
