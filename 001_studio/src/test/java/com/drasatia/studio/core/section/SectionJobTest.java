package com.drasatia.studio.core.section;

import static com.drasatia.studio.core.RunningStudio.dialog;
import static com.drasatia.studio.core.RunningStudio.find;
import static com.drasatia.studio.core.RunningStudio.findAll;
import static com.drasatia.studio.core.RunningStudio.onEdt;
import static com.drasatia.studio.core.RunningStudio.waitFor;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.core.RunningStudio;
import com.drasatia.studio.core.editors.AbstractContentEditor;
import com.drasatia.swing.ArrayListTableModel;

/**
 * D2: from the section tree and the section panel, an index page is created, renamed, published,
 * the former front page and a list of a section without front page are deleted, and a section is
 * created.
 */
public class SectionJobTest {

    private RunningStudio mStudio;

    private DrasatiaContentService mService;

    @Test
    public void pagesAndListsOfASectionAreCreatedRenamedPublishedAndDeletedAndASectionIsCreated() throws Exception {
        mStudio = RunningStudio.loggedIn("jane", "jane");
        mService = mStudio.studio().getContentService();
        final Container frame = mStudio.studio().getMainFrame();
        waitFor(() -> !findAll(frame, JTree.class, t -> t.isShowing() && path(t, "frontpage") != null).isEmpty());
        final JTree tree = find(frame, JTree.class, t -> t.isShowing() && path(t, "frontpage") != null);

        choose(tree, "frontpage", "New Page...");
        answer(dialog(), "Summer");
        waitFor(() -> link("frontpage", ContentDescriptorArchetypes.INDEX_PAGES, "Summer") != null
                && table(frame, "Summer") != null);

        onEdt(() -> act(table(frame, "Summer"), "rename"));
        onEdt(() -> {
            JTable pages = table(frame, "Summer");
            ((JTextField) pages.getEditorComponent()).setText("Winter");
            return pages.getCellEditor().stopCellEditing();
        });
        waitFor(() -> link("frontpage", ContentDescriptorArchetypes.INDEX_PAGES, "Winter") != null
                && table(frame, "Winter") != null);
        onEdt(() -> act(table(frame, "Winter"), "publish"));
        waitFor(() -> link("frontpage", ContentDescriptorArchetypes.INDEX_PAGES, "Winter").getHref().equals(
                mService.getContent(uri("frontpage")).getProperty(ContentDescriptorArchetypes.ACTIVE_INDEX_PAGE))
                && table(frame, "Winter").getName().endsWith("Active"));
        removeAndConfirm(frame, "Front page");
        waitFor(() -> link("frontpage", ContentDescriptorArchetypes.INDEX_PAGES, "Front page") == null);

        // A list of a section without an active page.
        onEdt(() -> {
            tree.expandPath(path(tree, "frontpage"));
            return null;
        });
        waitFor(() -> path(tree, "sport") != null);
        onEdt(() -> {
            tree.setSelectionPath(path(tree, "sport"));
            return null;
        });
        waitFor(() -> table(frame, "Sport picks") != null);
        removeAndConfirm(frame, "Sport picks");
        waitFor(() -> link("sport", ContentDescriptorArchetypes.LISTS, "Sport picks") == null);

        choose(tree, "frontpage", "New Section");
        waitFor(() -> mStudio.studio().getContentEditorContainer().getActiveEditor() instanceof AbstractContentEditor
                && !mStudio.studio().getContentEditorContainer().getActiveEditor().isPersisted());
        onEdt(() -> {
            AbstractContentEditor editor = (AbstractContentEditor) mStudio.studio().getContentEditorContainer()
                    .getActiveEditor();
            editor.getPropertyEditorSupport().getPropertyBinding("com.drasatia.display-name").setValue("Culture");
            editor.getPropertyEditorSupport().getPropertyBinding("com.drasatia.section-name").setValue("culture");
            editor.getSaveAction().actionPerformed(new ActionEvent(editor, 0, null));
            return null;
        });
        waitFor(() -> path(tree, "culture") != null);
    }

    private URI uri(String pId) {
        return mStudio.serviceURI().resolve("drasatia/content/" + pId);
    }

    /** The link of that title among the section's pages or lists on the stand-in, or null. */
    @SuppressWarnings("unchecked")
    private Link link(String pSection, PropertyDescriptor pProperty, String pTitle) {
        for (Link link : (List<Link>) mService.getContent(uri(pSection)).getProperty(pProperty)) {
            if (pTitle.equals(link.getTitle())) {
                return link;
            }
        }
        return null;
    }

    /** Opens the section's menu as a right click does and chooses the item. */
    private void choose(final JTree pTree, final String pSection, final String pItem) throws Exception {
        onEdt(() -> {
            Rectangle bounds = pTree.getPathBounds(path(pTree, pSection));
            pTree.dispatchEvent(new MouseEvent(pTree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, bounds.x + 5, bounds.y + 5, 1, true, MouseEvent.BUTTON3));
            return null;
        });
        waitFor(() -> !findAll(mStudio.studio().getMainFrame(), JMenuItem.class,
                i -> i.isShowing() && pItem.equals(i.getText())).isEmpty());
        final JMenuItem item = find(mStudio.studio().getMainFrame(), JMenuItem.class,
                i -> i.isShowing() && pItem.equals(i.getText()));
        SwingUtilities.invokeLater(item::doClick);
    }

    /** Types the text, if any, in the dialog and accepts it. */
    private static void answer(final JDialog pDialog, final String pText) throws Exception {
        onEdt(() -> {
            if (pText != null) {
                find(pDialog, JTextField.class, f -> true).setText(pText);
            }
            find(pDialog, JButton.class, b -> true).doClick();
            return null;
        });
    }

    private static void removeAndConfirm(Container pFrame, String pTitle) throws Exception {
        final JTable table = onEdt(() -> table(pFrame, pTitle));
        SwingUtilities.invokeLater(() -> act(table, "remove"));
        answer(dialog(), null);
    }

    /** The section panel's table holding the page or list of that title, with its row selected. */
    @SuppressWarnings("unchecked")
    private static JTable table(Container pFrame, String pTitle) {
        for (JTable table : findAll(pFrame, JTable.class, t -> t.getModel() instanceof ArrayListTableModel)) {
            List<Object> rows = (ArrayListTableModel<Object>) table.getModel();
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i) instanceof Link && pTitle.equals(((Link) rows.get(i)).getTitle())) {
                    table.setRowSelectionInterval(table.convertRowIndexToView(i), table.convertRowIndexToView(i));
                    return table;
                }
            }
        }
        return null;
    }

    private static Void act(JTable pTable, String pAction) {
        pTable.getActionMap().get(pAction).actionPerformed(new ActionEvent(pTable, 0, pAction));
        return null;
    }

    private static TreePath path(JTree pTree, String pSectionName) {
        if (!(pTree.getModel().getRoot() instanceof DefaultMutableTreeNode)) {
            return null;
        }
        Enumeration<?> nodes = ((DefaultMutableTreeNode) pTree.getModel().getRoot()).breadthFirstEnumeration();
        for (Object node : Collections.list(nodes)) {
            if (node instanceof SectionNode && pSectionName.equals(node.toString())) {
                return new TreePath(((SectionNode) node).getPath());
            }
        }
        return null;
    }
}
