/*
 * Runs one long scenario through the main frame's section tree and section panel. Each step
 * triggers the UI, by a context-menu click, a table or panel action or a paste. It then waits
 * until both the content read back from the service and the widgets show the result. Clicks that
 * open a dialog are queued with invokeLater, so the test thread stays free to answer the dialog.
 * Helpers find sections by a breadth-first walk of the tree, pages and lists by Link title in the
 * panel's tables, and inboxes by name in the panel's combo box.
 */
package com.drasatia.studio.core.section;

import static com.drasatia.studio.core.RunningStudio.dialog;
import static com.drasatia.studio.core.RunningStudio.find;
import static com.drasatia.studio.core.RunningStudio.findAll;
import static com.drasatia.studio.core.RunningStudio.onEdt;
import static com.drasatia.studio.core.RunningStudio.waitFor;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.HandleContentReference;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.core.RunningStudio;
import com.drasatia.studio.core.editors.AbstractContentEditor;
import com.drasatia.studio.core.inbox.InboxPanelUI;
import com.drasatia.studio.core.itemlist.ItemList;
import com.drasatia.studio.core.search.ResultList;
import com.drasatia.swing.ArrayListTableModel;

/**
 * From the section tree and the section panel, an index page is created, renamed, published,
 * the former front page and a list of a section without front page are deleted, a section is
 * created, and an inbox is created, takes and loses an item, is renamed and deleted.
 */
public class SectionJobTest {

    /**
     * Set at the start of the test; link and uri read the service through these fields.
     */
    private RunningStudio mStudio;

    private DrasatiaContentService mService;

    @Test
    public void pagesListsAndInboxesOfASectionAreCreatedRenamedPublishedAndDeletedAndASectionIsCreated() throws Exception {
        mStudio = RunningStudio.loggedIn("jane", "jane");
        mService = mStudio.studio().getContentService();
        final Container frame = mStudio.studio().getMainFrame();
        // The frame's trees are searched again until a showing one has a frontpage section node,
        // because the tree fills only after login.
        waitFor(() -> !findAll(frame, JTree.class, t -> t.isShowing() && path(t, "frontpage") != null).isEmpty());
        final JTree tree = find(frame, JTree.class, t -> t.isShowing() && path(t, "frontpage") != null);

        choose(tree, "frontpage", "New Page...");
        answer(dialog(), "Summer");
        // The new page counts as done only when it is listed both in the section's index pages
        // property on the service and in the panel's table.
        waitFor(() -> link("frontpage", ContentDescriptorArchetypes.INDEX_PAGES, "Summer") != null
                && table(frame, "Summer") != null);

        // rename starts cell editing on the selected Summer row; a second event-thread task then
        // sets the editor's text and commits it.
        onEdt(() -> act(table(frame, "Summer"), "rename"));
        onEdt(() -> {
            JTable pages = table(frame, "Summer");
            ((JTextField) pages.getEditorComponent()).setText("Winter");
            return pages.getCellEditor().stopCellEditing();
        });
        waitFor(() -> link("frontpage", ContentDescriptorArchetypes.INDEX_PAGES, "Winter") != null
                && table(frame, "Winter") != null);
        // Publishing is confirmed when the section's active index page property equals Winter's
        // href and the table's name ends in Active.
        onEdt(() -> act(table(frame, "Winter"), "publish"));
        waitFor(() -> link("frontpage", ContentDescriptorArchetypes.INDEX_PAGES, "Winter").getHref().equals(
                mService.getContent(uri("frontpage")).getProperty(ContentDescriptorArchetypes.ACTIVE_INDEX_PAGE))
                && table(frame, "Winter").getName().endsWith("Active"));
        // Removes the former front page through its confirmation dialog.
        removeAndConfirm(frame, "Front page");
        waitFor(() -> link("frontpage", ContentDescriptorArchetypes.INDEX_PAGES, "Front page") == null);

        // A list of a section without an active page.
        onEdt(() -> {
            // Expanding frontpage makes the sport child reachable through path, and selecting
            // sport shows its lists in the panel.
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

        // New Section opens an editor that is not yet saved; the wait requires an
        // AbstractContentEditor that is not persisted before its properties are set.
        choose(tree, "frontpage", "New Section");
        waitFor(() -> mStudio.studio().getContentEditorContainer().getActiveEditor() instanceof AbstractContentEditor
                && !mStudio.studio().getContentEditorContainer().getActiveEditor().isPersisted());
        onEdt(() -> {
            AbstractContentEditor editor = (AbstractContentEditor) mStudio.studio().getContentEditorContainer()
                    .getActiveEditor();
            // The section name set here is what path compares with node.toString(), so the wait
            // below looks for "culture" in lower case.
            editor.getPropertyEditorSupport().getPropertyBinding("com.drasatia.display-name").setValue("Culture");
            editor.getPropertyEditorSupport().getPropertyBinding("com.drasatia.section-name").setValue("culture");
            editor.getSaveAction().actionPerformed(new ActionEvent(editor, 0, null));
            return null;
        });
        waitFor(() -> path(tree, "culture") != null);

        // An inbox of the section panel is created, takes an item of the search, loses it, is renamed and deleted.
        onEdt(() -> {
            // Selecting frontpage again shows its section panel, whose combo starts with one
            // inbox.
            tree.setSelectionPath(path(tree, "frontpage"));
            return null;
        });
        final InboxPanelUI inboxes = find(frame, InboxPanelUI.class, p -> true);
        final JComboBox<?> combo = find(inboxes, JComboBox.class, c -> true);
        waitFor(() -> inboxes.isShowing() && combo.getItemCount() == 1);
        // The menu item's click opens a modal name dialog, so it is queued and answered from the
        // test thread.
        SwingUtilities.invokeLater(() -> find(inboxes.getComponentPopupMenu(), JMenuItem.class,
                i -> "New Inbox...".equals(i.getText())).doClick());
        answer(dialog(), "Arts");
        waitFor(() -> link("frontpage", ContentDescriptorArchetypes.INBOXES, "Arts") != null && combo.getItemCount() == 2);
        // The URI of the new inbox's pool feed, read directly to check for an entry with
        // rel="handle".
        final String pool = link("frontpage", ContentDescriptorArchetypes.INBOXES, "Arts").getHref() + "/pool";
        // The inbox list and the search result list are told apart by the endings of their
        // component names.
        final ResultList inbox = find(inboxes, ResultList.class, r -> r.getName().endsWith(".selectedInbox"));
        final ResultList search = find(frame, ResultList.class, r -> StringUtils.endsWith(r.getName(), "ResultUI.ResultList"));
        // Copying search result 0 to the system clipboard and pasting it into the selected Arts
        // inbox, all in one event-thread task, adds the item to that inbox.
        onEdt(() -> {
            select(combo, "Arts");
            search.setSelectedIndex(0);
            search.getTransferHandler().exportToClipboard(search, Toolkit.getDefaultToolkit().getSystemClipboard(),
                    TransferHandler.COPY);
            inbox.getActionMap().get("paste").actionPerformed(new ActionEvent(inbox, 0, "paste"));
            return null;
        });
        // Done once the pool holds a handle link and the inbox list shows exactly one element, a
        // HandleContentReference.
        waitFor(() -> read(pool).contains("rel=\"handle\"") && inbox.getModel().getSize() == 1
                && inbox.getModel().getElementAt(0) instanceof HandleContentReference);
        onEdt(() -> {
            inbox.setSelectedIndex(0);
            inbox.getActionMap().get("remove").actionPerformed(new ActionEvent(inbox, 0, "remove"));
            return null;
        });
        waitFor(() -> !read(pool).contains("rel=\"handle\"") && inbox.getModel().getSize() == 0);
        // The rename opens a modal dialog and would block the task that runs it, so the task is
        // queued.
        SwingUtilities.invokeLater(() -> act(inboxes, combo, "Arts", "rename"));
        answer(dialog(), "Music");
        // the section panel takes the section anew (its default inbox selected) once the stand-in holds the name
        waitFor(() -> link("frontpage", ContentDescriptorArchetypes.INBOXES, "Music") != null && index(combo, "Music") > 0
                && index(combo, "") == combo.getSelectedIndex());
        // deleteContent asks for confirmation; answer with null text only clicks the dialog's
        // button.
        SwingUtilities.invokeLater(() -> act(inboxes, combo, "Music", "deleteContent"));
        answer(dialog(), null);
        waitFor(() -> link("frontpage", ContentDescriptorArchetypes.INBOXES, "Music") == null && combo.getItemCount() == 1);
    }

    private static void select(JComboBox<?> pCombo, String pName) {
        pCombo.setSelectedIndex(index(pCombo, pName));
    }

    /** The index of the inbox of that name ("" the default inbox) in the section panel, or -1. */
    private static int index(JComboBox<?> pCombo, String pName) {
        for (int i = 0; i < pCombo.getItemCount(); i++) {
            // The default inbox has no name property, and defaultString turns that null into "" so
            // the default inbox matches the empty name.
            if (pName.equals(StringUtils.defaultString((String) ((ItemList) pCombo.getItemAt(i)).getContent()
                    .getProperty(ContentDescriptorArchetypes.NAME)))) {
                return i;
            }
        }
        return -1;
    }

    /** Selects the inbox and runs the section panel's action on it in the same turn. */
    private static void act(InboxPanelUI pInboxes, JComboBox<?> pCombo, String pName, String pAction) {
        select(pCombo, pName);
        // The action receives a null event and works on the inbox that was just selected.
        pInboxes.getActionMap().get(pAction).actionPerformed(null);
    }

    /**
     * Wraps the checked IOException so read can be called inside waitFor lambdas.
     */
    private static String read(String pURI) {
        try {
            return RunningStudio.read(URI.create(pURI));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Resolves the id, for example frontpage, under the content path of the service URI.
     */
    private URI uri(String pId) {
        return mStudio.serviceURI().resolve("drasatia/content/" + pId);
    }

    /** The link of that title among the section's pages or lists on the stand-in, or null. */
    @SuppressWarnings("unchecked")
    private Link link(String pSection, PropertyDescriptor pProperty, String pTitle) {
        // Each call asks the service for the section again, so the waitFor loops see changes; the
        // property is read as a List of Links.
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
            // The press lands 5 pixels inside the node's bounds with button 3 and popupTrigger
            // true, so the tree's popup handling can open the section menu.
            Rectangle bounds = pTree.getPathBounds(path(pTree, pSection));
            pTree.dispatchEvent(new MouseEvent(pTree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, bounds.x + 5, bounds.y + 5, 1, true, MouseEvent.BUTTON3));
            return null;
        });
        // The menu item is looked up only once it is showing, and its click is queued because it
        // may open a modal dialog.
        waitFor(() -> !findAll(mStudio.studio().getMainFrame(), JMenuItem.class,
                i -> i.isShowing() && pItem.equals(i.getText())).isEmpty());
        final JMenuItem item = find(mStudio.studio().getMainFrame(), JMenuItem.class,
                i -> i.isShowing() && pItem.equals(i.getText()));
        SwingUtilities.invokeLater(item::doClick);
    }

    /** Types the text, if any, in the dialog and accepts it. */
    private static void answer(final JDialog pDialog, final String pText) throws Exception {
        // Uses the first JTextField and the first JButton that find returns in the dialog as the
        // input and the accept button.
        onEdt(() -> {
            if (pText != null) {
                find(pDialog, JTextField.class, f -> true).setText(pText);
            }
            find(pDialog, JButton.class, b -> true).doClick();
            return null;
        });
    }

    /**
     * Finds the table and selects the row on the event thread, then queues remove because it opens
     * the confirmation dialog.
     */
    private static void removeAndConfirm(Container pFrame, String pTitle) throws Exception {
        final JTable table = onEdt(() -> table(pFrame, pTitle));
        SwingUtilities.invokeLater(() -> act(table, "remove"));
        answer(dialog(), null);
    }

    /** The section panel's table holding the page or list of that title, with its row selected. */
    @SuppressWarnings("unchecked")
    private static JTable table(Container pFrame, String pTitle) {
        // Only tables backed by ArrayListTableModel are searched; that model is itself the List of
        // rows, in model order.
        for (JTable table : findAll(pFrame, JTable.class, t -> t.getModel() instanceof ArrayListTableModel)) {
            List<Object> rows = (ArrayListTableModel<Object>) table.getModel();
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i) instanceof Link && pTitle.equals(((Link) rows.get(i)).getTitle())) {
                    // Model index i is converted to a view index, so a sorted table still gets the
                    // right row selected.
                    table.setRowSelectionInterval(table.convertRowIndexToView(i), table.convertRowIndexToView(i));
                    return table;
                }
            }
        }
        return null;
    }

    /**
     * Returns Void so that it can be the body of an onEdt lambda, which must return a value.
     */
    private static Void act(JTable pTable, String pAction) {
        pTable.getActionMap().get(pAction).actionPerformed(new ActionEvent(pTable, 0, pAction));
        return null;
    }

    private static TreePath path(JTree pTree, String pSectionName) {
        // Returns null while the model's root is not a DefaultMutableTreeNode, so the waitFor
        // calls can poll before the tree loads.
        if (!(pTree.getModel().getRoot() instanceof DefaultMutableTreeNode)) {
            return null;
        }
        // The walk is breadth-first, so if several SectionNodes share a name, the shallowest one
        // is returned.
        Enumeration<?> nodes = ((DefaultMutableTreeNode) pTree.getModel().getRoot()).breadthFirstEnumeration();
        for (Object node : Collections.list(nodes)) {
            if (node instanceof SectionNode && pSectionName.equals(node.toString())) {
                return new TreePath(((SectionNode) node).getPath());
            }
        }
        return null;
    }
}
