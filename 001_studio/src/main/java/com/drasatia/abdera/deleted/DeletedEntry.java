package com.drasatia.abdera.deleted;

import javax.xml.namespace.QName;

import org.apache.abdera.model.Element;
import org.apache.abdera.model.ElementWrapper;

/**
 * A tombstone {@code <at:deleted-entry ref="entry id" when="..."/>} in a feed: an entry that was
 * removed.
 */
public class DeletedEntry extends ElementWrapper {

    public static final String NS = "http://purl.org/atompub/tombstones/1.0";

    /**
     * The at prefix is only for output, since QName equality ignores the prefix, so a tombstone
     * written under any prefix still matches.
     */
    public static final QName DELETED_ENTRY = new QName(NS, "deleted-entry", "at");

    public DeletedEntry(Element pInternal) {
        super(pInternal);
    }
}
