/*
 * Drives a running studio through an edit of the front page, start to finish. It opens the page in
 * its index-page editor, waits for the tree and the search results, then makes each change with
 * real Swing actions: a robot drag, popup menus and modal dialogs. Each step is checked by polling
 * either the tree (shown) or the saved page (layout). Both render through the recursive name
 * helper into strings such as "two-columns(main(story-1 list-top) side(story-2))". The steps must
 * run in this order, because each expected layout includes teasers that earlier steps added.
 */
package com.drasatia.studio.core.editors;

import static com.drasatia.studio.core.RunningStudio.dialog;
import static com.drasatia.studio.core.RunningStudio.find;
import static com.drasatia.studio.core.RunningStudio.onEdt;
import static com.drasatia.studio.core.RunningStudio.waitFor;
import static org.junit.Assert.assertEquals;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentReference;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.Property;
import com.drasatia.domain.index.Area;
import com.drasatia.domain.index.Element;
import com.drasatia.domain.index.Group;
import com.drasatia.domain.index.ListTeaser;
import com.drasatia.domain.index.Teaser;
import com.drasatia.studio.core.RunningStudio;
import com.drasatia.studio.core.index.AbstractIndexPageNode;
import com.drasatia.studio.core.search.ResultList;

/**
 * The front page is edited in its tree (a list and a story from the search, a group, a removal,
 * another layout), saved, and published; the stand-in holds each state.
 */
public class IndexPageJobTest {

    @Test
    public void anIndexPageIsEditedInItsTreeSavedAndPublished() throws Exception {
        // The cast assumes the container opens this content in an IndexPageContentEditor; opening
        // happens on the event thread through onEdt.
        final RunningStudio studio = RunningStudio.loggedIn("jane", "jane");
        final DrasatiaContentService service = studio.studio().getContentService();
        final URI page = studio.serviceURI().resolve("drasatia/content/page-frontpage");
        final Content content = service.getContent(page);
        final IndexPageContentEditor editor = onEdt(
                () -> (IndexPageContentEditor) studio.studio().getContentEditorContainer().open(content));
        final JTree tree = editor.getTreeUI().getTree();
        // Only the list whose component name ends in ResultUI.ResultList matches, so the search
        // results are picked and not some other ResultList.
        final ResultList search = find(studio.studio().getMainFrame(), ResultList.class,
                r -> StringUtils.endsWith(r.getName(), "ResultUI.ResultList"));
        // Until the tree and the search have loaded, path returns null and row returns -1. The
        // wait also covers both search items pasted later and the tree becoming editable.
        waitFor(() -> path(tree, "side") != null && row(search, "/story-4") >= 0 && row(search, "/list-top") >= 0
                && tree.isEditable());

        // A teaser dragged from one area onto the other (once the list teaser has grown to show its item), and the
        // move undone: both areas as they were.
        waitFor(() -> ((ListTeaser) ((Property<?>) ((AbstractIndexPageNode<?>) path(tree, "/list-top").getLastPathComponent())
                .getNodeValue()).getValue()).getTeaser() != null);
        // The wait above first lets the list teaser load its own teaser. The drop then puts
        // story-1 at the head of the side area, ahead of story-2.
        drag(tree, path(tree, "/story-1"), path(tree, "side"));
        waitFor(() -> shown(tree).equals("two-columns(main(list-top) side(story-1 story-2))"));
        onEdt(() -> {
            // onEdt returns only after the undo has run on the event thread, so the assertion
            // below can read the tree without a wait.
            editor.getActionMap().get("undo").actionPerformed(null);
            return null;
        });
        assertEquals("two-columns(main(story-1 list-top) side(story-2))", onEdt(() -> shown(tree)));

        // A list of the search pasted on the side area, one item to show: its list teaser shows the list's second
        // item (the page's list teaser before it shows the first).
        SwingUtilities.invokeLater(() -> {
            // This block is queued with invokeLater, not run through onEdt, because paste opens a
            // modal dialog; the test thread stays free to fetch that dialog with dialog().
            search.setSelectedIndex(row(search, "/list-top"));
            search.getTransferHandler().exportToClipboard(search, Toolkit.getDefaultToolkit().getSystemClipboard(),
                    TransferHandler.COPY);
            tree.setSelectionPath(path(tree, "side"));
            tree.getActionMap().get("paste").actionPerformed(null);
        });
        final JDialog countDialog = dialog();
        onEdt(() -> {
            // The dialog's only text field takes how many items the new list teaser shows; here it
            // is 1.
            find(countDialog, JTextField.class, f -> true).setText("1");
            find(countDialog, JButton.class, b -> "OK".equals(b.getText())).doClick();
            return null;
        });
        waitFor(() -> {
            // The pasted list teaser is element 0 of the side area. It shows story-2, the list's
            // second item, because the list teaser ahead of it on the page already shows story-1.
            ListTeaser listTeaser = (ListTeaser) ((Area) ((AbstractIndexPageNode<?>) path(tree, "side").getLastPathComponent())
                    .getNodeValue()).get(0).getValue();
            return listTeaser.getTeaser() != null && name(listTeaser.getTeaser()).equals("story-2");
        });

        // A story of the search pasted on the side area; the first teaser grouped in one column.
        onEdt(() -> {
            // Pasting onto the area row puts the teaser at the head of that area, which is why the
            // saved side area reads story-4 list-top story-2.
            search.setSelectedIndex(row(search, "/story-4"));
            search.getTransferHandler().exportToClipboard(search, Toolkit.getDefaultToolkit().getSystemClipboard(),
                    TransferHandler.COPY);
            tree.setSelectionPath(path(tree, "side"));
            tree.getActionMap().get("paste").actionPerformed(null);
            tree.setSelectionPath(path(tree, "/story-1"));
            Rectangle bounds = tree.getPathBounds(tree.getSelectionPath());
            // A right-button press flagged as a popup trigger opens the tree's context menu over
            // story-1. The first item of its Group In submenu wraps story-1 in a group, saved as
            // one-column(main(story-1)).
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, bounds.x + 5, bounds.y + 5, 1, true, MouseEvent.BUTTON3));
            JMenu groupIn = find(studio.studio().getMainFrame(), JMenu.class,
                    m -> m.isShowing() && "Group In".equals(m.getText()));
            ((JMenuItem) groupIn.getMenuComponent(0)).doClick();
            // Clears the menu selection the popup left behind before the save runs.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            editor.getSaveAction().actionPerformed(new ActionEvent(editor, 0, null));
            return null;
        });
        // Saved and its answer taken in: until then the editor's fields are blocked for a user.
        waitFor(() -> editor.getSaveAction().getValue("executing") == null && !editor.getSaveAction().isEnabled()
                && layout(service, page).equals("two-columns(main(one-column(main(story-1)) list-top) side(story-4 list-top story-2))"));
        // Saving also points the frontpage content's active-index-page property at this page's
        // URI.
        assertEquals("the active page saved", page,
                service.getContent(studio.serviceURI().resolve("drasatia/content/frontpage"))
                        .getProperty(ContentDescriptorArchetypes.ACTIVE_INDEX_PAGE));

        // A teaser removed (its area locked), then the layout changed (the whole page locked too).
        onEdt(() -> {
            tree.setSelectionPath(path(tree, "/story-2"));
            // The removal locks the side area, and the wait below reads that lock from the lock
            // manager's fragment names.
            tree.getActionMap().get("remove").actionPerformed(null);
            return null;
        });
        waitFor(() -> editor.getLockManager().getKnownLockFragments().contains("com.drasatia.index-page.area.side"));
        // invokeLater again, because the change-layout action opens a modal dialog.
        SwingUtilities.invokeLater(() -> editor.getActionMap().get("changeLayout").actionPerformed(null));
        final JDialog layoutDialog = dialog();
        onEdt(() -> {
            // Entry 1 of the layout combo box is the choice that the expected saved layout below
            // checks: a single main area holding the teasers that remain.
            find(layoutDialog, JComboBox.class, c -> true).setSelectedIndex(1);
            find(layoutDialog, JButton.class, b -> "OK".equals(b.getText())).doClick();
            return null;
        });
        // A layout change locks the whole page, which the lock manager records as the FULL
        // fragment.
        waitFor(() -> editor.getLockManager().getKnownLockFragments().contains("FULL"));
        onEdt(() -> {
            editor.getSaveAction().actionPerformed(new ActionEvent(editor, 0, null));
            return null;
        });
        waitFor(() -> editor.getSaveAction().getValue("executing") == null && !editor.getSaveAction().isEnabled()
                && layout(service, page).equals("one-column(main(story-1 list-top story-4 list-top))"));

        onEdt(() -> {
            editor.publish(new ActionEvent(editor, 0, null));
            return null;
        });
        // Publishing counts as done once the page's type property reads frontpage; each poll
        // fetches the content from the service again.
        waitFor(() -> "frontpage".equals(service.getContent(page).getProperty(ContentDescriptorArchetypes.TYPE)));
    }

    /**
     * Returns the first result row whose reference URI ends with the suffix, or -1. With
     * "/story-4" as the suffix, only an id exactly story-4 matches.
     */
    private static int row(ResultList pList, String pURIEnd) {
        for (int i = 0; i < pList.getModel().getSize(); i++) {
            if (((ContentReference) pList.getModel().getElementAt(i)).getURI().endsWith(pURIEnd)) {
                return i;
            }
        }
        return -1;
    }

    /** The row of the area of that name, or of the teaser of the item whose URI ends so. */
    private static TreePath path(JTree pTree, String pNameOrURIEnd) {
        for (int i = 0; i < pTree.getRowCount(); i++) {
            Object value = ((AbstractIndexPageNode<?>) pTree.getPathForRow(i).getLastPathComponent()).getNodeValue();
            // Areas match by their descriptor name and elements by the id that name gives. The
            // argument matches as given or by its part after the last slash, so "/story-1" finds
            // story-1 and "side" finds the side area. Only rows the tree currently shows are
            // searched; null means none matched.
            String text = value instanceof Area ? ((Area) value).getDescriptor().getName() : name(value);
            if (text.equals(pNameOrURIEnd) || text.equals(StringUtils.substringAfterLast(pNameOrURIEnd, "/"))) {
                return pTree.getPathForRow(i);
            }
        }
        return null;
    }

    /** The page as the tree shows it, as {@link #layout} gives it. */
    private static String shown(JTree pTree) {
        // The root node's value is the page's top group, so the result has the same form as layout
        // gives for the saved page.
        return name(((AbstractIndexPageNode<?>) pTree.getModel().getRoot()).getNodeValue());
    }

    /** Drags the row onto the other row with the mouse, both held in their middle. */
    private static void drag(final JTree pTree, final TreePath pFrom, final TreePath pTo) throws Exception {
        // Screen points are computed on the event thread, while the robot runs on the test thread
        // so the event thread is free to handle its input.
        Point from = onEdt(() -> point(pTree, pFrom));
        Point to = onEdt(() -> point(pTree, pTo));
        Robot robot = new Robot();
        robot.setAutoDelay(40);
        robot.mouseMove(from.x, from.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // Ten steps each cover a tenth of the distance: from y 100 to y 200, the pointer passes
        // 110, 120 and so on up to 200 before the release. With 40 ms between robot events, the
        // tree sees a gradual drag.
        for (int step = 1; step <= 10; step++) {
            robot.mouseMove(from.x + (to.x - from.x) * step / 10, from.y + (to.y - from.y) * step / 10);
        }
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }

    private static Point point(JTree pTree, TreePath pPath) {
        Rectangle bounds = pTree.getPathBounds(pPath);
        // The centre is truncated to whole pixels and converted to screen coordinates, because
        // Robot moves the pointer on the screen.
        Point point = new Point((int) bounds.getCenterX(), (int) bounds.getCenterY());
        SwingUtilities.convertPointToScreen(point, pTree);
        return point;
    }

    /** The saved page: each group as layout(area(elements) ...), teasers and list teasers by item id. */
    private static String layout(DrasatiaContentService pService, URI pPage) {
        return name(pService.getContent(pPage).getProperty(ContentDescriptorArchetypes.INDEX_PAGE));
    }

    /**
     * Unwraps a Property first. A Teaser gives the last path segment of its summary's content
     * link, and a ListTeaser the last segment of its list URI. Any other value that is not a Group
     * gives String.valueOf, so null gives "null". A Group recurses into its areas and their
     * elements.
     */
    private static String name(Object pElement) {
        Object element = pElement instanceof Property ? ((Property<?>) pElement).getValue() : pElement;
        if (element instanceof Teaser) {
            return StringUtils.substringAfterLast(((Teaser) element).getSummary().getContentLink().getHref().toString(), "/");
        }
        if (element instanceof ListTeaser) {
            return StringUtils.substringAfterLast(((ListTeaser) element).getListURI().toString(), "/");
        }
        if (!(element instanceof Group)) {
            return String.valueOf(element);
        }
        List<String> areas = new ArrayList<String>();
        for (Area area : ((Group) element).getAreas()) {
            List<String> elements = new ArrayList<String>();
            for (Property<Element> child : area.getElements()) {
                elements.add(name(child));
            }
            areas.add(area.getDescriptor().getName() + "(" + StringUtils.join(elements, " ") + ")");
        }
        // For example, a two-columns group whose main area holds story-1 and whose side area is
        // empty gives two-columns(main(story-1) side()).
        return ((Group) element).getDescriptor().getName() + "(" + StringUtils.join(areas, " ") + ")";
    }
}
