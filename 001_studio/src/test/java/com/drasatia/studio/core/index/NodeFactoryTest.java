/*
 * Builds a page group whose right area holds a nested group, and that group's left area holds a
 * teaser. It then wraps the page in a tree model and asks for the path from a separately created
 * teaser node up to the root. The checks show that this path matches, level by level, the nodes
 * reached from the root by child index. They also show that an area node lists its elements and
 * then one fake node.
 */
package com.drasatia.studio.core.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.drasatia.domain.ContentDescriptorBuilder;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.domain.Property;
import com.drasatia.domain.index.AreaDescriptor;
import com.drasatia.domain.index.Element;
import com.drasatia.domain.index.ElementDescriptor;
import com.drasatia.domain.index.Group;
import com.drasatia.domain.index.GroupDescriptor;
import com.drasatia.domain.index.Teaser;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.junit.Test;

public class NodeFactoryTest {

    /**
     * Builds an area that uses the same string for both of its first two arguments and has empty
     * lists; the tests look areas up by this name.
     */
    private static AreaDescriptor area(String pName) {
        return new AreaDescriptor(pName, pName, Collections.<ElementDescriptor>emptyList(),
                                  Collections.<String>emptyList(), null, null);
    }

    @Test
    public void theTreeOfAPageLeadsFromTheRootGroupThroughAreasAndNestedGroupsToEachTeaser() {
        // Both groups share this descriptor, so each has a left area and then a right area, and
        // the right one is child 1.
        GroupDescriptor columns = new GroupDescriptor("columns", "Columns", null, Arrays.asList(area("left"), area("right")));
        Group page = new Group(columns);
        Group inner = new Group(columns);
        Property<Element> innerProperty = new Property<Element>(inner, null);
        Property<Element> teaser = new Property<Element>(new Teaser(new ContentSummary(
            new ContentDescriptorBuilder("com.example.story").toContentDescriptor(),
            new Link(URI.create("http://localhost/content/1"), "related", null, "One"))), null);
        page.getArea("right").add(innerProperty);
        inner.getArea("left").add(teaser);

        DefaultTreeModel model = new DefaultTreeModel(NodeFactory.createGroupNode(page), true);
        TreeNode[] path = model.getPathToRoot(NodeFactory.createElementNode(teaser));

        // Five levels: the page root, its right area (child 1), the inner group, that group's left
        // area (child 0) and the teaser.
        assertEquals(5, path.length);
        assertEquals(model.getRoot(), path[0]);
        assertEquals(path[1], model.getChild(path[0], 1));
        assertEquals(path[2], model.getChild(path[1], 0));
        assertEquals(path[3], model.getChild(path[2], 0));
        assertEquals(path[4], model.getChild(path[3], 0));
        // The group node's value is the Property that wraps the inner group, not the Group itself.
        assertSame(innerProperty, ((AbstractIndexPageNode<?>) path[2]).getNodeValue());
        assertTrue(((AbstractIndexPageNode<?>) path[2]).isGroupNode());
        assertTrue(((AbstractIndexPageNode<?>) path[4]).isTeaserNode());
        assertEquals("One", ((AbstractIndexPageNode<?>) path[4]).getDisplayValue());

        // after its elements an area holds the zone to drop new ones on
        assertEquals(2, model.getChildCount(path[3]));
        assertTrue(((AbstractIndexPageNode<?>) model.getChild(path[3], 1)).isFake());
    }
}
