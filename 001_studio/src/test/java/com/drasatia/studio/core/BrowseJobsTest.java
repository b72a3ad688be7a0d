/*
 * Drives a started studio through its Swing components and checks each effect both in the UI and
 * on the server, reading and changing server resources with direct HTTP calls. The class setup
 * seeds the user's roaming clipboard before login, logs in, and expands the section tree, which
 * all tests then share through static fields. Tests run in name order, so each later test sees the
 * server state the earlier ones left behind. UI steps are wrapped in onEdt, and every asynchronous
 * result is awaited with waitFor on a condition over the UI or a server resource. Helpers flatten
 * trees, tables and lists into bracketed strings such as "[frontpage, news, sport]" so that one
 * assertEquals covers a whole list.
 */
package com.drasatia.studio.core;

import static com.drasatia.studio.core.RunningStudio.find;
import static com.drasatia.studio.core.RunningStudio.findAll;
import static com.drasatia.studio.core.RunningStudio.onEdt;
import static com.drasatia.studio.core.RunningStudio.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.drasatia.domain.ContentReference;
import com.drasatia.studio.core.clipboard.ClipboardUI;
import com.drasatia.studio.core.dnd.ContentSummaryTransferable;
import com.drasatia.studio.core.inbox.InboxPanelUI;
import com.drasatia.studio.core.search.ResultList;
import com.drasatia.swing.ArrayListListModel;
import com.drasatia.swing.dock.DockPanel;

/**
 * The section tree, the selected section's inboxes, pages and lists, the clipboard and the
 * related-content panel, against the stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowseJobsTest {

    /**
     * The studio started once for the class; its serviceURI is the base of every HTTP call made
     * here.
     */
    private static RunningStudio sStudio;

    /**
     * The section tree, looked up once after login and reused by the tests that select or
     * right-click its rows.
     */
    private static JTree sTree;

    @BeforeClass
    public static void logIn() throws Exception {
        // Started before the PUT below, because send resolves its path against the studio's
        // serviceURI.
        sStudio = RunningStudio.start();
        // jane's clipboard, as an earlier session left it in her roaming storage
        send("PUT", "drasatia/roaming/user/" + ClipboardUI.RESOURCE_PREFIX,
                "{\"clipboard\":[{\"URI\":\"" + uri("story-2") + "\",\"contentType\":\"com.drasatia.article\"}]}");
        // The login comes after the seeding so that the clipboard is restored from that resource.
        sStudio.logIn("jane", "jane");
        // The tree lives inside the left UI, which is reachable only once the root UI exists.
        waitFor(() -> sStudio.studio().getContentStudioRootUI() != null);
        // The predicate accepts any tree, so the first JTree under the section split panel is
        // used.
        sTree = find(leftUI().getSectionSplitPanelUI().getRootComponent(), JTree.class, t -> true);
        onEdt(() -> {
            sTree.expandRow(0);
            return null;
        });
        // Three rows is the state the first test expects, "[frontpage, news, sport]".
        waitFor(() -> sTree.getRowCount() == 3);
    }

    @Test
    public void expandsSectionsOpensTheActiveIndexPageAndRunsAServerOperation() throws Exception {
        assertEquals("[frontpage, news, sport]", rows());
        onEdt(() -> {
            sTree.setSelectionRow(0);
            // The action is invoked with a null event; row 0 is selected first because
            // openSelected works on the selection.
            sTree.getActionMap().get("openSelected").actionPerformed(null);
            return null;
        });
        waitFor(() -> sStudio.studio().getContentEditorContainer().getContentEditorFor(uri("page-frontpage")) != null);

        onEdt(() -> {
            Rectangle row = sTree.getRowBounds(0);
            // A right press two pixels inside row 0, with the popup-trigger flag set and BUTTON3,
            // opens the row's context menu.
            sTree.dispatchEvent(new MouseEvent(sTree, MouseEvent.MOUSE_PRESSED, 0, 0, row.x + 2, row.y + 2, 1, true,
                    MouseEvent.BUTTON3));
            return null;
        });
        // The menu item must be showing and enabled before it is clicked; the wait covers the time
        // until both hold.
        waitFor(() -> !findAll(sStudio.studio().getMainFrame(), JMenuItem.class,
                m -> m.isShowing() && "Empty inbox".equals(m.getText()) && m.isEnabled()).isEmpty());
        // the server asks first: declined, the inbox stays as it was; confirmed, it is emptied
        for (String answer : new String[] { "Cancel", "Empty inbox" }) {
            onEdt(() -> {
                find(sStudio.studio().getMainFrame(), JMenuItem.class, m -> "Empty inbox".equals(m.getText())).doClick();
                return null;
            });
            waitFor(() -> question() != null);
            onEdt(() -> {
                // the stand-in's question shows
                find(question(), JTextComponent.class, t -> "Empty the inbox of Front page? It holds 2 items.".equals(t.getText()));
                find(question(), AbstractButton.class, b -> answer.equals(b.getText())).doClick();
                return null;
            });
            // The inbox pool is read only after no OperationTask is left in the task service, so
            // the server call has finished.
            waitFor(() -> sStudio.studio().getContext().getTaskService().getTasks().stream().noneMatch(t ->
                    StudioTask.getStudioTask(t) != null && StudioTask.getStudioTask(t).getClass().getSimpleName().equals("OperationTask")));
            // The answer is the assertion message, which shows the failing round. With "Cancel"
            // the pool must still contain an "<li>" item, and with "Empty inbox" it must contain
            // none.
            assertEquals(answer, "Cancel".equals(answer), get("drasatia/content/inbox-frontpage/pool").contains("<li>"));
        }
    }

    /** The server's question of the section operation, in the confirmation dialog it opens. */
    private static JDialog question() {
        // All open windows are scanned, including ones the main frame does not own. The result is
        // null until a showing dialog with that title exists, which is what the waitFor above
        // checks for.
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window instanceof JDialog && "Empty inbox".equals(((JDialog) window).getTitle())) {
                return (JDialog) window;
            }
        }
        return null;
    }

    @Test
    public void showsTheSelectedSectionsInboxesPagesAndListsAndFollowsTheServer() throws Exception {
        onEdt(() -> {
            // Row 1 is "news" in the order the first test asserts.
            sTree.setSelectionRow(1);
            return null;
        });
        // The first inbox panel under the section split panel, and then the first result list
        // inside it.
        InboxPanelUI inboxes = find(leftUI().getSectionSplitPanelUI().getRootComponent(), InboxPanelUI.class, i -> true);
        ResultList inbox = find(inboxes, ResultList.class, r -> true);
        waitFor(() -> titles(inbox.getListTableModel()).equals("[Parties prepare their lists]"));
        // The item is added to the news inbox over HTTP, outside the UI, as a text/uri-list body
        // whose line ends with CRLF. The inbox has to pick up the change from the server.
        send("POST", "drasatia/content/inbox-news/pool", uri("story-2") + "\r\n");
        // contains rather than equals, because where the new item lands in the list is not fixed.
        waitFor(() -> titles(inbox.getListTableModel()).contains("Home side wins the derby"));

        // Tables are found by the end of their component name, so several sections can share one
        // naming scheme.
        JTable archive = table(".indexPageTableArchive");
        assertEquals("[News (redesign)]", links(archive));
        onEdt(() -> {
            archive.setRowSelectionInterval(0, 0);
            // rename starts the cell editor on the selected row; the new text takes effect only
            // when stopCellEditing commits it.
            archive.getActionMap().get("rename").actionPerformed(new ActionEvent(archive, 0, "rename"));
            ((JTextField) archive.getEditorComponent()).setText("Redesign");
            archive.getCellEditor().stopCellEditing();
            return null;
        });
        // The new title has to reach the section resource on the server, not only the table.
        waitFor(() -> get("drasatia/content/news").contains("title=\"Redesign\""));
        onEdt(() -> {
            JTable pages = table(".indexPageTableArchive");
            pages.setRowSelectionInterval(0, 0);
            pages.getActionMap().get("publish").actionPerformed(new ActionEvent(pages, 0, "publish"));
            return null;
        });
        // After the publish, the renamed page is the active one and the former active page "News"
        // has moved into the archive.
        waitFor(() -> links(table(".indexPageTableActive")).equals("[Redesign]")
                && links(table(".indexPageTableArchive")).equals("[News]"));
        // as a user pauses: a refresh of the section begun before the delete would sync its old pages back
        waitFor(() -> sStudio.studio().getSecondaryTaskService().getTasks().stream().noneMatch(t ->
                StudioTask.getStudioTask(t) != null && StudioTask.getStudioTask(t).getClass().getSimpleName().equals("RefreshTask")));
        onEdt(() -> {
            JTable pages = table(".indexPageTableArchive");
            pages.setRowSelectionInterval(0, 0);
            // invokeLater lets this onEdt block return before remove runs, so the test thread is
            // free to wait for the OK button and click it.
            SwingUtilities.invokeLater(() -> pages.getActionMap().get("remove").actionPerformed(null));
            return null;
        });
        waitFor(() -> !findAll(sStudio.studio().getMainFrame(), AbstractButton.class,
                b -> b.isShowing() && "OK".equals(b.getText())).isEmpty());
        onEdt(() -> {
            find(sStudio.studio().getMainFrame(), AbstractButton.class, b -> b.isShowing() && "OK".equals(b.getText()))
                    .doClick();
            return null;
        });
        // The archive table must end up empty once the removal is confirmed.
        waitFor(() -> links(table(".indexPageTableArchive")).equals("[]"));
        // The section resource still mentions page-news-draft after the archive row is gone.
        assertTrue(get("drasatia/content/news").contains("page-news-draft\" type"));

        // The lists tab's table is found by the suffix ".sectionTabsPanel.2".
        JTable lists = table(".sectionTabsPanel.2");
        onEdt(() -> {
            lists.setRowSelectionInterval(0, 0);
            lists.getActionMap().get("openSelected").actionPerformed(null);
            return null;
        });
        // Opening the first list must give an editor for list-top.
        waitFor(() -> sStudio.studio().getContentEditorContainer().getContentEditorFor(uri("list-top")) != null);
    }

    @Test
    public void keepsTheClipboardInTheRoamingStorageWithRemoveUndoAndRedo() throws Exception {
        ClipboardUI clipboard = leftUI().getClipboardUI();
        ResultList list = find(clipboard, ResultList.class, r -> true);
        // restored at login, its items read again from the server
        waitFor(() -> titles(list.getListTableModel()).equals("[Home side wins the derby]"));
        ResultList results = find(leftUI().getSearchUI(), ResultList.class, r -> true);
        onEdt(() -> {
            // The search UI's result model is used as a list of ContentReference to pick the item
            // by its display name.
            ContentReference concert = ((List<ContentReference>) results.getListTableModel()).stream()
                    .filter(r -> r.getDisplayName().equals("New concert hall opens")).findFirst().get();
            TransferHandler handler = list.getTransferHandler();
            // A drop into the clipboard list is simulated by handing its transfer handler a
            // ContentSummaryTransferable.
            handler.importData(new TransferHandler.TransferSupport(list,
                    new ContentSummaryTransferable(concert)));
            return null;
        });
        // The roaming resource must list both titles, so the import is saved to the server.
        waitFor(() -> roaming().contains("New concert hall opens") && roaming().contains("Home side wins the derby"));
        onEdt(() -> {
            // The order after the import is not fixed, so the derby item's index is derived: for
            // "[Home side wins the derby, New concert hall opens]" the startsWith test holds and
            // row 0 is selected, otherwise row 1.
            list.setSelectedIndex(titles(list.getListTableModel()).startsWith("[Home") ? 0 : 1);
            list.getActionMap().get("remove").actionPerformed(null);
            return null;
        });
        waitFor(() -> !roaming().contains("Home side wins the derby"));
        onEdt(() -> {
            // undo and redo come from the clipboard panel's action map, not from the list, and
            // each of them is checked in the roaming resource.
            clipboard.getActionMap().get("undo").actionPerformed(null);
            return null;
        });
        waitFor(() -> roaming().contains("Home side wins the derby"));
        onEdt(() -> {
            clipboard.getActionMap().get("redo").actionPerformed(null);
            return null;
        });
        waitFor(() -> !roaming().contains("Home side wins the derby") && roaming().contains("New concert hall opens"));
    }

    @Test
    public void aRelatedContentPanelShowsTheActiveEditorsRelations() throws Exception {
        DockPanel related = sStudio.studio().getRelatedDockPanel();
        onEdt(() -> {
            // The toggle shows the related-content dock panel before any editor is opened.
            related.getToggleAction().actionPerformed(null);
            sStudio.studio().getContentEditorContainer().open(uri("story-1"), "Election date set");
            return null;
        });
        // With story-1 active, the panel lists "Parties prepare their lists" among its relations.
        waitFor(() -> related.getCollapsiblePanel() != null && !findAll(related.getCollapsiblePanel(), JLabel.class,
                l -> "Parties prepare their lists".equals(l.getText())).isEmpty());
        onEdt(() -> {
            sStudio.studio().getContentEditorContainer().open(uri("story-3"), "Parties prepare their lists");
            return null;
        });
        // Once story-3 is the active editor, the label disappears, so the panel follows the active
        // editor.
        waitFor(() -> related.getCollapsiblePanel() != null && findAll(related.getCollapsiblePanel(), JLabel.class,
                l -> "Parties prepare their lists".equals(l.getText())).isEmpty());
    }

    private static LeftUI leftUI() {
        return sStudio.studio().getContentStudioRootUI().getLeftUI();
    }

    /**
     * Components without a name are skipped; otherwise the first JTable whose name ends with
     * pNameEnd is returned.
     */
    private static JTable table(String pNameEnd) {
        return find(leftUI().getSectionSplitPanelUI().getRootComponent(), JTable.class,
                t -> t.getName() != null && t.getName().endsWith(pNameEnd));
    }

    /**
     * Joins each row's last path component in "[a, b]" form, the same format as List.toString, to
     * match the literals in the tests.
     */
    private static String rows() {
        StringBuilder rows = new StringBuilder("[");
        for (int i = 0; i < sTree.getRowCount(); i++) {
            rows.append(i == 0 ? "" : ", ").append(sTree.getPathForRow(i).getLastPathComponent());
        }
        return rows.append("]").toString();
    }

    /**
     * Every element must be a ContentReference. Gives display names such as "[Home side wins the
     * derby]".
     */
    private static String titles(List<?> pReferences) {
        return pReferences.stream().map(r -> ((ContentReference) r).getDisplayName()).toList().toString();
    }

    /**
     * The table's model must be an ArrayListListModel of Link; the string holds their titles.
     */
    private static String links(JTable pTable) {
        return ((ArrayListListModel<?>) pTable.getModel()).stream()
                .map(l -> ((com.drasatia.domain.Link) l).getTitle()).toList().toString();
    }

    private static String roaming() {
        // The clipboard's resource in the user's roaming storage, the same path that logIn seeds.
        return get("drasatia/roaming/user/" + ClipboardUI.RESOURCE_PREFIX);
    }

    private static URI uri(String pId) {
        // Content ids become absolute URIs under the service, the form in which editors and
        // references are keyed.
        return sStudio.serviceURI().resolve("drasatia/content/" + pId);
    }

    private static String get(String pPath) {
        try {
            return send("GET", pPath, null);
        } catch (Exception e) {
            // Wrapped in an unchecked exception so that get can be called inside waitFor and
            // assert lambdas.
            throw new IllegalStateException(e);
        }
    }

    /** A request of jane's to the stand-in, as the server sees changes made elsewhere. */
    private static String send(String pMethod, String pPath, String pBody) throws Exception {
        // Each request carries Basic credentials for the test login. Paths ending in "/pool" are
        // sent as text/uri-list and all others as JSON.
        HttpRequest.Builder request = HttpRequest.newBuilder(sStudio.serviceURI().resolve(pPath))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("jane:jane".getBytes()))
                .header("Content-Type", pPath.endsWith("/pool") ? "text/uri-list" : "application/json");
        // A null body means a request with no body, as used for GET.
        request.method(pMethod, pBody == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(pBody));
        // A new HttpClient is made per call; the body is returned whatever the response status is.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
