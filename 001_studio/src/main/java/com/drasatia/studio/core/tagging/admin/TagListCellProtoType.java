/*
 * Wraps a dummy FOMEntry in AbderaTagEntry only so the superclass has an entry; every getter is
 * overridden with a constant. A list cell built from it looks like a typical non-leaf tag with a
 * title, a long description, two aliases and ten children.
 */
package com.drasatia.studio.core.tagging.admin;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.apache.abdera.parser.stax.FOMEntry;

// This class is used to measure the preferred size of a JList.
public class TagListCellProtoType extends AbderaTagEntry {

    public TagListCellProtoType() {
        super(createDummyEntry());
    }

    private static FOMEntry createDummyEntry() {
        final FOMEntry entry = new FOMEntry();
        entry.setId("dummy");
        entry.setContent("dummy");

        return entry;
    }

    @Override
    public URI getSelfURI() {
        return URI.create("dummy");
    }

    @Override
    public String getTitle() {
        return "Prototype";
    }

    @Override
    public String getDescription() {
        return "This is the description of a prototype cell value. The prototype helps speed up the UI by avoid"
                + "ing"
                + "measuring all items in the JList";
    }

    @Override
    public List<String> getAliases() {
        return Arrays.asList("Dummy", "Mockvalue");
    }

    @Override
    public boolean isLeaf() {
        // Being a non-leaf means the renderer includes an arrow icon, so a prototype cell's width
        // allows for it.
        return false;
    }

    @Override
    public int getChildCount() {
        return 10;
    }

    @Override
    public boolean isTagStructure() {
        return false;
    }
}
