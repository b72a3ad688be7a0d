package com.drasatia.studio.core.editors.list;

import static com.drasatia.studio.core.RunningStudio.find;
import static com.drasatia.studio.core.RunningStudio.onEdt;
import static com.drasatia.studio.core.RunningStudio.request;
import static com.drasatia.studio.core.RunningStudio.waitFor;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Test;

import com.drasatia.domain.Content;
import com.drasatia.domain.ContentReference;
import com.drasatia.studio.core.RunningStudio;
import com.drasatia.studio.core.action.ActionEventWithParameter;
import com.drasatia.studio.core.itemlist.ItemListHelper;
import com.drasatia.studio.core.itemlist.SyncItemsOfItemListTask;
import com.drasatia.studio.core.search.DetailsCellRenderer;
import com.drasatia.studio.core.search.ResultList;

/**
 * An item list gets an item from the search, is reordered by drag, loses an item and pins one;
 * the stand-in holds each change, and the list follows a change another user makes. A pinned item
 * is dragged down, and an item cut from the list leaves it.
 */
public class ItemListJobTest {

    private RunningStudio mStudio;

    private URI mList;

    /**
     * Counts finished syncs of the list.
     */
    private final AtomicInteger mSyncs = new AtomicInteger();

    @Test
    public void anItemListTakesAddsMovesRemovalsAndPinsAndFollowsTheChangeLog() throws Exception {
        mStudio = RunningStudio.loggedIn("jane", "jane");
        mList = mStudio.serviceURI().resolve("drasatia/content/list-top");
        final Content content = mStudio.studio().getContentService().getContent(mList);
        final ListContentEditor editor = onEdt(
                () -> (ListContentEditor) mStudio.studio().getContentEditorContainer().open(content));
        final ResultList list = find(editor.getRootComponent(), ListResultList.class, l -> true);
        final ResultList search = find(mStudio.studio().getMainFrame(), ResultList.class,
                r -> StringUtils.endsWith(r.getName(), "ResultUI.ResultList"));
        // The list starts as story-1 story-2.
        waitFor(() -> items(list).equals("story-1 story-2") && items(search).contains("story-4"));
        // Added after the first load, so only syncs from here are counted.
        list.addPropertyChangeListener(SyncItemsOfItemListTask.CONTENT_FETCHING_END, e -> mSyncs.incrementAndGet());

        onEdt(() -> {
            search.setSelectedIndex(Arrays.asList(items(search).split(" ")).indexOf("story-4"));
            search.getTransferHandler().exportToClipboard(search, Toolkit.getDefaultToolkit().getSystemClipboard(),
                    TransferHandler.COPY);
            // With nothing selected, the paste goes to the head.
            list.clearSelection();
            list.getActionMap().get("paste").actionPerformed(new ActionEvent(list, 0, "paste"));
            return null;
        });
        synced(list, "story-4 story-1 story-2");

        // Row 2 onto the top of row 0: story-2 moves to the head.
        drag(list, 2, 0);
        synced(list, "story-2 story-4 story-1");

        onEdt(() -> {
            list.setSelectedIndex(1);
            list.getActionMap().get("remove").actionPerformed(new ActionEvent(list, 0, "remove"));
            return null;
        });
        waitFor(() -> pool().equals("story-2 story-1") && items(list).equals("story-2 story-1"));
        onEdt(() -> {
            // Pins row 1 (story-1). Places count from 1, hence story-1@2.
            list.getActionMap().get(DetailsCellRenderer.PIN_ACTION).actionPerformed(
                    new ActionEventWithParameter<Object>(new ActionEvent(list, 0, null), list.getModel().getElementAt(1)));
            return null;
        });
        waitFor(() -> pool().equals("story-2 story-1@2"));

        // Another user puts an item at the head; the pinned item keeps its place.
        request(URI.create(mList + "/pool"), "POST", "john", "text/uri-list",
                mStudio.serviceURI().resolve("drasatia/content/story-3").toString()).getResponseCode();
        // story-3 goes to the head while the pinned story-1 keeps place 2, so story-2 drops behind
        // it.
        waitFor(() -> items(list).equals("story-3 story-1 story-2"));

        // A pinned item dragged down before an item a pinned item follows: the list shows the drop at once (what it
        // shows noted as each change's event is done), before the stand-in's answer.
        request(URI.create(mList + "/pool"), "POST", "john", "text/uri-list",
                mStudio.serviceURI().resolve("drasatia/content/story-4") + "\r\n"
                        + mStudio.serviceURI().resolve("drasatia/content/picture-1")).getResponseCode();
        // Both are posted to the head in order; picture-1 lands after the pinned story-1.
        waitFor(() -> items(list).equals("story-4 story-1 picture-1 story-3 story-2"));
        onEdt(() -> {
            // Pins row 4 (story-2) at place 5.
            list.getActionMap().get(DetailsCellRenderer.PIN_ACTION).actionPerformed(
                    new ActionEventWithParameter<Object>(new ActionEvent(list, 0, null), list.getModel().getElementAt(4)));
            return null;
        });
        waitFor(() -> pool().equals("story-4 story-1@2 picture-1 story-3 story-2@5")
                && ItemListHelper.isPinned((ContentReference) list.getModel().getElementAt(4)));
        final List<String> shown = new ArrayList<String>();
        // Records what the list shows after each model event, once that event is handled.
        list.getListTableModel().addTableModelListener(e -> SwingUtilities.invokeLater(() -> shown.add(items(list))));
        // The pinned story-1 onto the top of story-3. The first state shown puts it after story-3.
        // The server's answer puts it before story-3 and drops its pin.
        drag(list, 1, 3);
        waitFor(() -> shown.contains("story-4 picture-1 story-3 story-1 story-2"));
        waitFor(() -> pool().equals("story-4 picture-1 story-1 story-3 story-2@5")
                && items(list).equals("story-4 picture-1 story-1 story-3 story-2"));

        // An item cut from the list leaves it.
        onEdt(() -> {
            list.setSelectedIndex(1);
            // Cuts row 1 (picture-1).
            list.getActionMap().get("cut").actionPerformed(new ActionEvent(list, 0, "cut"));
            return null;
        });
        waitFor(() -> pool().equals("story-4 story-1 story-3 story-2@5")
                && items(list).equals("story-4 story-1 story-3 story-2"));
    }

    /** Waits for the stand-in to hold the items and a sync of the list begun after that to show them. */
    private void synced(ResultList pList, String pItems) throws Exception {
        // The server first, then a sync counted from then on. A sync begun before the server
        // changed cannot meet the wait.
        waitFor(() -> pool().equals(pItems));
        int syncs = mSyncs.get();
        waitFor(() -> mSyncs.get() > syncs && items(pList).equals(pItems));
    }

    /** The ids of the items the list shows, in order. */
    private static String items(ResultList pList) {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < pList.getModel().getSize(); i++) {
            ids.add(StringUtils.substringAfterLast(((ContentReference) pList.getModel().getElementAt(i)).getURI(), "/"));
        }
        return StringUtils.join(ids, " ");
    }

    /** The ids of the items of the list on the stand-in, in order; a pinned one with @ its place. */
    private String pool() {
        try (InputStream in = request(URI.create(mList + "/pool"), "GET", "john", null, null).getInputStream()) {
            // Group 1 is the pinned place if any, group 2 the href's last segment: <li
            // value="2"><a rel="edit" href=".../story-1" gives story-1@2.
            Matcher item = Pattern.compile("<li(?: value=\"(\\d+)\")?><a rel=\"edit\" href=\"[^\"]*/([^\"/]+)\"")
                    .matcher(IOUtils.toString(in, StandardCharsets.UTF_8));
            List<String> ids = new ArrayList<String>();
            while (item.find()) {
                ids.add(item.group(2) + (item.group(1) == null ? "" : "@" + item.group(1)));
            }
            return StringUtils.join(ids, " ");
        } catch (IOException e) {
            // Unchecked, so pool() can be called in waitFor lambdas.
            throw new IllegalStateException(e);
        }
    }

    /** Drags the row onto the top of the other row with the mouse. */
    private static void drag(final ResultList pList, final int pFrom, final int pTo) throws Exception {
        // Taken at half the row's height and dropped at a quarter, so the drop falls on the target
        // row's top. A row at y 40, 20 high, gives 50 and 45.
        Point from = onEdt(() -> point(pList, pFrom, 2));
        Point to = onEdt(() -> point(pList, pTo, 4));
        Robot robot = new Robot();
        robot.setAutoDelay(40);
        robot.mouseMove(from.x, from.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        for (int step = 1; step <= 10; step++) {
            // Only vertical moves, in ten steps so the drag gesture is seen.
            robot.mouseMove(from.x, from.y + (to.y - from.y) * step / 10);
        }
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }

    private static Point point(ResultList pList, int pRow, int pPart) {
        Rectangle row = pList.getCellBounds(pRow, pRow);
        Point point = new Point(row.x + row.width / 2, row.y + row.height / pPart);
        SwingUtilities.convertPointToScreen(point, pList);
        return point;
    }
}
