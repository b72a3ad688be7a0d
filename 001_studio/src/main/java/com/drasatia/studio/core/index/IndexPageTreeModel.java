package com.drasatia.studio.core.index;

import com.drasatia.domain.Property;
import com.drasatia.domain.index.Area;
import com.drasatia.domain.index.Element;
import com.drasatia.domain.index.Group;
import com.drasatia.domain.index.GroupDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTree;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * The model for the index page tree. We use the default tree model as the base
 * class with some extra capabilities.
 */
@SuppressWarnings("unchecked")
public class IndexPageTreeModel extends DefaultTreeModel {

    /**
     * The listener needs to be a field to handle the listeners of the children
     * also.
     */
    private PropertyChangeListener mPropertyChangeListener = new TreeNodePropertyChangeListener();
    private final Logger mLogger = Logger.getLogger(IndexPageTreeModel.class.getName());

    public IndexPageTreeModel(GroupDescriptor pRootDescriptor) {
        this(new Group(pRootDescriptor));
    }

    public IndexPageTreeModel(Group pRoot) {
        super(NodeFactory.createGroupNode(pRoot), true);
        /**
         * We need to add listeners on all children as well since they are new
         * to the outside world.
         */
        updateGroupPropertyListeners(new Property<Element>(pRoot, null), true);
    }

    /**
     * We need to make sure all property listeners also get removed.
     */
    public void removeAllListeners() {
        for (TreeModelListener listener : getTreeModelListeners()) {
            removeTreeModelListener(listener);
        }

        updateGroupPropertyListeners(new Property<Element>(getRoot().getNodeValue().getValue(), null), false);
    }

    @Override
    public AbstractIndexPageNode<Property<Group>> getRoot() {
        return (AbstractIndexPageNode<Property<Group>>) super.getRoot();
    }

    /**
     * A convenience method wrapping {@link #getPathToRoot(TreeNode)} and
     * returning it as a {@code TreePath} instance directly.
     * 
     * @param pProperty
     *            a node which represents the leaf of the tree path.
     * @return a new path instance.
     */
    public final TreePath getPathToRootAsTreePath(Property<? extends Element> pProperty) {
        return new TreePath(getPathToRoot(NodeFactory.createElementNode(pProperty)));
    }

    /**
     * A convenience method to wrap {@link #getPathToRoot(TreeNode)} and
     * returning it as a {@code TreePath} instance directly.
     * 
     * @param pArea
     *            a node which represents the leaf of the tree path.
     * @return a new path instance.
     */
    public final TreePath getPathToRootAsTreePath(Area pArea) {
        return new TreePath(getPathToRoot(NodeFactory.createAreaNode(pArea)));
    }

    private AbstractIndexPageNode<?> ensureTreeNode(Object pObject) {
        if (pObject instanceof Property) {
            return NodeFactory.createElementNode((Property) pObject);
        } else if (pObject instanceof Area) {
            return NodeFactory.createAreaNode((Area) pObject);
        }

        return (AbstractIndexPageNode<?>) pObject;
    }

    @Override
    public int getIndexOfChild(Object pParent, Object pChild) {
        return super.getIndexOfChild(ensureTreeNode(pParent), ensureTreeNode(pChild));
    }

    @Override
    public Object getChild(Object pParent, int pIndex) {
        return super.getChild(ensureTreeNode(pParent), pIndex);
    }

    @Override
    public int getChildCount(Object pParent) {
        return super.getChildCount(ensureTreeNode(pParent));
    }

    @Override
    public boolean isLeaf(Object pNode) {
        return super.isLeaf(ensureTreeNode(pNode));
    }

    /**
     * We override this method so that we can get the object wrapped by this
     * method into a the TreeNode decorator.
     */
    @Override
    public void valueForPathChanged(TreePath pTreePath, Object pNewValue) {
        super.valueForPathChanged(pTreePath, ensureTreeNode(pNewValue).getNodeValue());
    }

    /**
     * Extracts properties corresponding to teasers.
     * 
     * @param pNode
     *            the root from which to search.
     */
    public static void findTeasers(AbstractIndexPageNode<?> pNode, List<Property<Element>> pAllTeasers) {
        if (pNode.isTeaserNode()) {
            pAllTeasers.add((Property<Element>) pNode.getNodeValue());
        } else if (pNode.isGroupNode() || pNode.isAreaNode()) {
            for (AbstractIndexPageNode<?> node : Collections.list(pNode.children())) {
                findTeasers(node, pAllTeasers);
            }

        }
    }

    /**
     * Extracts properties corresponding to teasers.
     * 
     * @param pNode
     *            the root from which to search.
     * @return the a list of properties found which contain teasers.
     */
    public static List<Property<Element>> findTeasers(AbstractIndexPageNode<?> pNode) {
        ArrayList<Property<Element>> teaserProperties = new ArrayList<Property<Element>>();
        findTeasers(pNode, teaserProperties);

        return teaserProperties;
    }

    private void updateGroupPropertyListeners(Property<Element> pGroupProperty, boolean pAdd) {
        if (!(pGroupProperty.getValue() instanceof Group)) {
            throw new RuntimeException("Property must have a value of type Group");
        }

        Group group = (Group) pGroupProperty.getValue();
        for (Area area : group.getAreas()) {
            if (pAdd) {
                area.addPropertyChangeListener(mPropertyChangeListener);
            } else {
                area.removePropertyChangeListener(mPropertyChangeListener);
            }

            for (Property<Element> property : area.getElements()) {
                if (property.getValue() instanceof Group) {
                    updateGroupPropertyListeners(property, pAdd);
                }
            }
        }
    }

    /**
     * Listens for element changes in areas, keeps the listeners of added and
     * removed groups up to date and fires removal and insertion events for the
     * changed elements.
     */
    private class TreeNodePropertyChangeListener implements PropertyChangeListener {

        /**
         * @param pEvent
         *            the change of an area; the old and new values are the
         *            element lists before and after the change.
         */
        @Override
        public void propertyChange(PropertyChangeEvent pEvent) {
            Area area = (Area) pEvent.getSource();

            Object before = pEvent.getOldValue();
            Object after = pEvent.getNewValue();

            List<Property<Element>> beforeList = (List<Property<Element>>) before;
            List<Property<Element>> afterList = (List<Property<Element>>) after;

            List<Property<Element>> removedElements = new ArrayList<Property<Element>>(beforeList);
            removedElements.removeAll(afterList);
            List<Property<Element>> addedElements = new ArrayList<Property<Element>>(afterList);
            addedElements.removeAll(beforeList);

            /**
             * Because we are going to handle the listeners of groups, we also
             * need to take care of getting nodes for these properties.
             */
            List<AbstractIndexPageNode<?>> removedNodes = new ArrayList<AbstractIndexPageNode<?>>(removedElements.size());
            for (Property<Element> property : removedElements) {
                if (property.getValue() instanceof Group) {
                    updateGroupPropertyListeners(property, false);
                }

                removedNodes.add(NodeFactory.createElementNode(property));
            }

            List<AbstractIndexPageNode<?>> addedNodes = new ArrayList<AbstractIndexPageNode<?>>(addedElements.size());
            for (Property<Element> property : addedElements) {
                if (property.getValue() instanceof Group) {
                    updateGroupPropertyListeners(property, true);
                }

                addedNodes.add(NodeFactory.createElementNode(property));
            }

            TreeNode[] toTreeNodes = getPathToRoot(NodeFactory.createAreaNode(area));
            if (!removedElements.isEmpty()) {

                mLogger.log(Level.FINE, "Node changed: removed {0} items {1} from path {2}", new Object[] {
                    removedNodes.size(), removedNodes, Arrays.toString(toTreeNodes) });

                fireTreeNodesRemoved(area, toTreeNodes, getIndices(beforeList, removedElements),
                    removedNodes.toArray(new Object[removedNodes.size()]));
            }

            if (!addedElements.isEmpty()) {

                mLogger.log(Level.FINE, "Node changed: added {0} items {1} to path {2}", new Object[] { addedNodes.size(),
                    addedNodes, Arrays.toString(toTreeNodes) });

                fireTreeNodesInserted(area, toTreeNodes, getIndices(afterList, addedElements),
                    addedNodes.toArray(new Object[addedNodes.size()]));
            }

            if (removedElements.isEmpty() && addedElements.isEmpty()) {
                // the same elements in another order
                fireTreeStructureChanged(area, toTreeNodes, null, null);
            }

        }

        private int[] getIndices(List<Property<Element>> pOriginal, List<Property<Element>> pSubList) {

            int[] indices = new int[pSubList.size()];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = pOriginal.indexOf(pSubList.get(i));
            }

            return indices;
        }
    }

    /**
     * @see Area#setElements(List)
     */
    public static class TreeEdit extends AbstractUndoableEdit {

        private final JTree mTree;
        private final Area mArea;
        private final List<Property<Element>> mBefore;
        private final List<Property<Element>> mAfter;

        public TreeEdit(TreeEdit pEdit) {
            this(pEdit.mTree, pEdit.mArea, pEdit.mBefore, pEdit.mAfter);
        }

        /**
         * @param pTree
         *            the tree to have selections added to. This isn't part of
         *            the core idea of an {@code UndoableEdit} but we need get
         *            notified when the edit has been undone/redone and update
         *            the tree selection in swing to reflect this.
         * @param pArea
         *            the area affected by this change.
         * @param pBefore
         *            the elements state before the change applied.
         * @param pAfter
         *            the elements state after the change applied.
         */
        public TreeEdit(JTree pTree, Area pArea, List<Property<Element>> pBefore, List<Property<Element>> pAfter) {
            mTree = pTree;
            mArea = pArea;
            mBefore = Collections.unmodifiableList(new ArrayList<Property<Element>>(pBefore));
            mAfter = Collections.unmodifiableList(new ArrayList<Property<Element>>(pAfter));
        }

        @Override
        public void undo() throws CannotUndoException {
            super.undo();

            IndexPageTreeTransferHandler.InsertionListener listener = new IndexPageTreeTransferHandler.InsertionListener();
            mTree.getModel().addTreeModelListener(listener);

            mArea.setElements(mBefore);
            mTree.getModel().removeTreeModelListener(listener);
            ensureParentage(mArea);
            if (!listener.getAddedPaths().isEmpty()) {
                mTree.setSelectionPaths(listener.getAddedPaths().toArray(
                    new TreePath[listener.getAddedPaths().size()]));
            }
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();

            IndexPageTreeTransferHandler.InsertionListener listener = new IndexPageTreeTransferHandler.InsertionListener();
            mTree.getModel().addTreeModelListener(listener);

            mArea.setElements(mAfter);
            mTree.getModel().removeTreeModelListener(listener);
            ensureParentage(mArea);
            if (!listener.getAddedPaths().isEmpty()) {
                mTree.setSelectionPaths(listener.getAddedPaths().toArray(
                    new TreePath[listener.getAddedPaths().size()]));
            }
        }

        /**
         * Recursively ensure parentage of elements in areas.
         */
        private static int ensureParentage(Area pArea) {
            int result = 0;
            for (Property<Element> property : pArea.getElements()) {
                if (property.getValue() instanceof Group) {
                    Group group = (Group) property.getValue();
                    for (Area subArea : group.getAreas()) {
                        subArea.setElements(subArea.getElements());
                        result += ensureParentage(subArea);
                    }
                }
            }

            return result;
        }

    }
}
