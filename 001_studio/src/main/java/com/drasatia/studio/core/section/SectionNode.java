package com.drasatia.studio.core.section;

import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptorArchetypes;

import java.util.Collections;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

import org.apache.commons.lang.Validate;

/**
 * Node representation of a section.
 */
public class SectionNode extends DefaultMutableTreeNode {

    private Type mType;

    public SectionNode(DefaultMutableTreeNode pParent, Content pSection, Type pType, int pIndex) {

        // The section is stored as the user object, and getSection casts it back.
        super(pSection);

        mType = pType;

        // Checked before attaching, so a null section is never added to the parent.
        Validate.notNull(pSection, "Content may not be null.");

        // A negative index appends. Otherwise the index must be between 0 and the parent's child
        // count.
        if (pIndex >= 0) {
            pParent.insert(this, pIndex);
        } else {
            pParent.add(this);
        }

    }

    public SectionNode(DefaultMutableTreeNode pParent, Content pSection, Type pType) {

        this(pParent, pSection, pType, -1);

    }

    /**
     * Returns the section content object associated with this tree node.
     *
     * @return the section content object associated with this tree node.
     */
    public Content getSection() {

        return (Content) getUserObject();

    }

    /**
     * Set the content associated with this tree node. Requires the series
     * of section values to remain the same.
     *
     * @param pContent The content to associate with this tree node.
     */
    public void setSection(Content pContent) {

        Validate.notNull(pContent, "Content may not be null");
        super.setUserObject(pContent);

    }

    /**
     * Returns an unmodifiable list of child nodes.
     *
     * @return an unmodifiable list of child nodes.
     */
    public List<SectionNode> getChildren() {

        // A snapshot of the children at call time. Later inserts or removals do not show in it.
        return Collections.unmodifiableList(Collections.list((java.util.Enumeration) children()));

    }

    /**
     * @inheritDoc
     */
    @Override
    public void insert(MutableTreeNode pNewChild, int pChildIndex) {
        // add also reaches this method, so every child of a SectionNode must be a SectionNode.
        Validate.isTrue(pNewChild instanceof SectionNode, "SectionNode only supports SectionNode children");
        super.insert(pNewChild, pChildIndex);
    }


    /**
     * @inheritDoc
     */
    @Override
    public String toString() {

        // The node's label is the section name property.
        return (String) getSection().getProperty(ContentDescriptorArchetypes.SECTION_NAME.getName());

    }

    @Override
    public boolean isLeaf() {
        // Leaf status comes from the stored type, not the child count, so a branch with no
        // children loaded still shows as expandable.
        return mType.equals(Type.LEAF);
    }

    public void setType(Type pType) {
        mType = pType;
    }

    public Type getType() {
        return mType;
    }

    public static enum Type {
        LEAF, BRANCH
    }
}
