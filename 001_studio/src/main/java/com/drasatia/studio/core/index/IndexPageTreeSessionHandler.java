/*
 * Saves and restores which branches of a JTree are collapsed. getSessionState walks the visible
 * rows and records each collapsed row that isn't a leaf as its whole path from the root. Each node
 * on that path is stored as a small map holding its identifier parts: type, descriptor name and
 * index in parent. setSessionState turns each stored path back into a TreePath of DummyNode
 * objects that carry only those identifiers, and asks the tree to collapse it. The state it
 * accepts must therefore be the nested list the save side produced.
 */
package com.drasatia.studio.core.index;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdesktop.application.session.PropertySupport;

/**
 * Save and restore the state of a {@code JTree} containing nodes of type
 * {@link AbstractIndexPageNode}.
 */
public final class IndexPageTreeSessionHandler implements PropertySupport {

    /**
     * Map keys shared by toMap and toIdentifier; changing one side without the other breaks
     * restoring state that was saved before.
     */
    private static final String TYPE = "type";
    private static final String DESCRIPTOR_NAME = "descriptorName";
    private static final String INDEX_IN_PARENT = "indexInParent";

    @Override
    public Object getSessionState(Component pComponent) {
        // Any other component yields null, meaning nothing is saved for it.
        if (!(pComponent instanceof JTree)) {
            return null;
        }

        JTree tree = (JTree) pComponent;
        List<List<Map<String, Object>>> collapsedPathIdentifiers = new ArrayList<List<Map<String, Object>>>();

        // Only rows currently shown are visited, so a branch hidden under a collapsed ancestor
        // isn't recorded on its own.
        for (int row = 0; row < tree.getRowCount(); row++) {
            if (tree.isCollapsed(row)) {
                TreePath treePath = tree.getPathForRow(row);
                TreeNode treeNode = (TreeNode) treePath.getLastPathComponent();
                // JTree reports a leaf row as collapsed because a leaf is never expanded, so
                // leaves are skipped to keep only real branches.
                if (treeNode.isLeaf()) {
                    continue;
                }

                // getPath runs from the root down to the collapsed node; each node is cast to
                // AbstractIndexPageNode, and the cast fails for any other node type.
                Object[] nodes = treePath.getPath();
                List<Map<String, Object>> pathIdentifier = new ArrayList<Map<String, Object>>(nodes.length);
                for (Object node : nodes) {
                    AbstractIndexPageNode indexPageNode = (AbstractIndexPageNode) node;
                    AbstractIndexPageNode.Identifier nodeIdentifier = indexPageNode.getIdentifier();
                    Map<String, Object> map = toMap(nodeIdentifier);
                    pathIdentifier.add(map);
                }

                collapsedPathIdentifiers.add(pathIdentifier);
            }
        }

        // A list of paths, each a list of maps; for example, two collapsed branches one level
        // below the root give two lists of two maps each.
        return collapsedPathIdentifiers;
    }

    @Override
    public void setSessionState(Component pComponent, Object pState) {
        if (!(pComponent instanceof JTree)) {
            return;
        }

        JTree tree = (JTree) pComponent;
        // Unchecked cast: pState has to be the structure returned by getSessionState.
        List<List<Map<String, Object>>> collapsedPathIdentifiers = (List<List<Map<String, Object>>>) pState;
        for (List<Map<String, Object>> pathIdentifier : collapsedPathIdentifiers) {
            List<TreeNode> path = new ArrayList<TreeNode>(pathIdentifier.size());
            for (Map<String, Object> map : pathIdentifier) {
                AbstractIndexPageNode.Identifier nodeIdentifier = toIdentifier(map);
                // The path is rebuilt from DummyNode objects rather than from the tree's own
                // nodes; each carries just the saved identifier, which is what restoring the
                // collapsed node relies on.
                DummyNode dummyNode = new DummyNode(nodeIdentifier);
                path.add(dummyNode);
            }

            TreePath treePath = new TreePath(path.toArray());
            // Paths are collapsed in the order they were saved.
            tree.collapsePath(treePath);
        }
    }

    /**
     * Copies the three identifier parts into a map sized for exactly these entries.
     */
    private static Map<String, Object> toMap(AbstractIndexPageNode.Identifier pIdentifier) {
        Map<String, Object> map = new HashMap<String, Object>(3);
        map.put(TYPE, pIdentifier.getType());
        map.put(DESCRIPTOR_NAME, pIdentifier.getDescriptorName());
        map.put(INDEX_IN_PARENT, pIdentifier.getIndexInParent());

        return map;
    }

    private static AbstractIndexPageNode.Identifier toIdentifier(Map<String, Object> pMap) {
        // The type is stored as the node's Class object itself, so it comes back by a plain cast.
        Class<? extends AbstractIndexPageNode> type = (Class<? extends AbstractIndexPageNode>) pMap.get(TYPE);
        String descriptorName = (String) pMap.get(DESCRIPTOR_NAME);
        Integer indexInParent = (Integer) pMap.get(INDEX_IN_PARENT);

        return new AbstractIndexPageNode.Identifier(type, descriptorName, indexInParent);
    }

    /**
     * A representation of an the {@link AbstractIndexPageNode} instance
     * returning an identifier set at construction time. The returned value is
     * needed for the collapsed node to be restored.
     * <p>
     * This class doesn't support any of the functionality offered in
     * {@link AbstractIndexPageNode}
     */
    private static class DummyNode extends AbstractIndexPageNode<Object> {

        /**
         * Identifier fixed at construction and returned unchanged by getIdentifier.
         */
        private final Identifier mIdentifier;

        /**
         * Built with a null node value; besides getIdentifier, each method this class overrides
         * throws UnsupportedOperationException, so an instance may only be used where its
         * identifier is read.
         */
        public DummyNode(Identifier pIdentifier) {
            super(null);
            mIdentifier = pIdentifier;
        }

        @Override
        public Identifier getIdentifier() {
            return mIdentifier;
        }

        @Override
        public String getDisplayValue() {
            throw new UnsupportedOperationException();
        }

        @Override
        public AbstractIndexPageNode<?> getParent() {
            throw new UnsupportedOperationException();
        }

        @Override
        public AbstractIndexPageNode<?> getChildAt(int pChildIndex) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Enumeration<AbstractIndexPageNode<?>> children() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object getRealParent() {
            throw new UnsupportedOperationException();
        }

        @Override
        protected String getDescriptorName() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void insert(MutableTreeNode pChild, int pIndex) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void remove(int pIndex) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void remove(MutableTreeNode pNode) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setUserObject(Object pUserObject) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void removeFromParent() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setParent(MutableTreeNode pParent) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getChildCount() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getIndex(TreeNode pNode) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean getAllowsChildren() {
            throw new UnsupportedOperationException();
        }
    }
}
