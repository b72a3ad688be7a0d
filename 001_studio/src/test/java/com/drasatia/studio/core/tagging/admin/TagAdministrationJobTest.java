/*
 * Finds the Administer Tags menu item by its action's class name, opens the dialog, and works
 * through add, edit, move, move to a recent destination, merge and delete. Each step selects tags
 * with select and then presses a tool bar button with press or pops up the Move menu. It answers
 * any dialog that opens. Then it waits until the tag feed, read directly from the service, lists
 * the expected titles in order. Clicks that may open modal dialogs are queued with invokeLater, so
 * the test thread stays free to find and answer them.
 */
package com.drasatia.studio.core.tagging.admin;

import static com.drasatia.studio.core.RunningStudio.find;
import static com.drasatia.studio.core.RunningStudio.findAll;
import static com.drasatia.studio.core.RunningStudio.onEdt;
import static com.drasatia.studio.core.RunningStudio.request;
import static com.drasatia.studio.core.RunningStudio.waitFor;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.junit.Test;

import com.drasatia.abdera.AbderaUtils;
import com.drasatia.studio.core.RunningStudio;

/**
 * Tools › Administer Tags browses the tag structures and adds, edits, moves (also to a recent
 * destination), merges and deletes tags on the stand-in.
 */
public class TagAdministrationJobTest {

    /**
     * Static so that the static titles helper can reach the service URI.
     */
    private static RunningStudio sStudio;

    @Test
    public void tagsAreAddedEditedMovedMergedAndDeleted() throws Exception {
        sStudio = RunningStudio.loggedIn("jane", "jane");
        // Walks every menu on the main frame's bar; JMenu.getItem returns null for separators,
        // hence the null check.
        final JMenuItem administer = onEdt(() -> {
            for (int i = 0; i < sStudio.studio().getMainFrame().getJMenuBar().getMenuCount(); i++) {
                JMenu menu = sStudio.studio().getMainFrame().getJMenuBar().getMenu(i);
                for (int j = 0; j < menu.getItemCount(); j++) {
                    if (menu.getItem(j) != null && action(menu.getItem(j), "TagManagementAction")) {
                        return menu.getItem(j);
                    }
                }
            }
            return null;
        });
        // Waits until the item is enabled, then queues the click because it opens a modal dialog.
        waitFor(administer::isEnabled);
        SwingUtilities.invokeLater(administer::doClick);
        // Passing null lets any showing dialog match.
        final JDialog admin = dialog(null);

        // The list focused first selects Topics without showing its tags.
        select(admin, "Places");
        select(admin, "Topics");
        // Selecting Culture makes it the parent of the new tag, which is checked through Culture's
        // children feed.
        select(admin, "Culture");
        press(admin, "AddTagAction");
        // Skips the admin dialog itself, so the dialog found is the newly opened name dialog.
        final JDialog name = dialog(admin);
        onEdt(() -> {
            find(name, JTextField.class, f -> true).setText("Theatre");
            find(name, AbstractButton.class, b -> "Add".equals(b.getText())).doClick();
            return null;
        });
        // Titles come back as a list string, for example "[Theatre]".
        waitFor(() -> titles("drasatia/tag/culture/children").equals("[Theatre]"));

        select(admin, "Football");
        // The tag's information shows it a moment after the selection.
        waitFor(() -> !findAll(admin, JTextArea.class, t -> "Football".equals(t.getText())).isEmpty());
        // Edit makes a title area editable; the action bound to Enter then commits the new title.
        press(admin, "EditTagAction");
        onEdt(() -> {
            JTextArea title = find(admin, JTextArea.class, JTextArea::isEditable);
            title.setText("Soccer");
            title.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)).actionPerformed(null);
            return null;
        });
        // The order shows that Football was renamed to Soccer where it stood among the Topics
        // tags.
        waitFor(() -> titles("drasatia/classification/topics").equals("[Politics, Soccer, Culture]"));

        // Theatre is reached through Culture's children. Initiate Move from the popped-up menu and
        // the showing Topics button then pick the destination.
        select(admin, "Culture");
        select(admin, "Theatre");
        popUpMoveMenu(admin);
        onEdt(() -> {
            find(admin, JMenuItem.class, m -> m.isShowing() && action(m, "InitiateMoveTagAction")).doClick();
            find(admin, AbstractButton.class, b -> b.isShowing() && "Topics".equals(b.getText())).doClick();
            return null;
        });
        select(admin, "Topics");
        // Complete Move puts Theatre under Topics, and it appears last in the feed.
        press(admin, "CompleteMoveTagAction");
        waitFor(() -> titles("drasatia/classification/topics").equals("[Politics, Soccer, Culture, Theatre]"));

        // Elections, a child of Politics, is moved with the first entry of the Move To menu; the
        // feed then lists it in Topics right after Politics.
        select(admin, "Politics");
        select(admin, "Elections");
        popUpMoveMenu(admin);
        onEdt(() -> {
            find(admin, JMenu.class, m -> m.isShowing() && "Move To".equals(m.getText())).getItem(0).doClick();
            return null;
        });
        waitFor(() -> titles("drasatia/classification/topics").equals("[Politics, Elections, Soccer, Culture, Theatre]"));

        // Both titles now sit in the same list and are selected together; after the merge
        // Elections remains and Theatre is gone.
        select(admin, "Elections", "Theatre");
        press(admin, "MergeTagAction");
        final JDialog merge = dialog(admin);
        onEdt(() -> {
            find(merge, AbstractButton.class, b -> "Merge".equals(b.getText())).doClick();
            return null;
        });
        waitFor(() -> titles("drasatia/classification/topics").equals("[Politics, Elections, Soccer, Culture]"));

        // Culture is deleted after the Delete button of the confirmation dialog is clicked.
        select(admin, "Culture");
        press(admin, "ConfirmAndDeleteAction");
        final JDialog confirm = dialog(admin);
        onEdt(() -> {
            find(confirm, AbstractButton.class, b -> "Delete".equals(b.getText())).doClick();
            return null;
        });
        waitFor(() -> titles("drasatia/classification/topics").equals("[Politics, Elections, Soccer]"));
    }

    /**
     * Selects the tags of those titles in the first list showing them, again while a list refreshing
     * puts back its former selection, until the dialog takes them.
     */
    private static void select(final JDialog pAdmin, final String... pTitles) throws Exception {
        // The selection is read before it is set, so a pass returns true only when the dialog
        // already reported exactly these titles, in this order, before that pass.
        waitFor(() -> {
            List<String> selected = new ArrayList<String>();
            for (TagEntry tag : ((TagAdminDialog) pAdmin).getSelectedTags()) {
                selected.add(tag.getTitle());
            }
            for (JList<?> tags : findAll(pAdmin, JList.class, l -> l.isShowing())) {
                int[] indices = indices(tags, pTitles);
                // Only a list that holds every title counts, and the first such showing list gets
                // the indices. setSelectedIndices is skipped when the selection already matches,
                // so no selection change is made for nothing.
                if (indices.length == pTitles.length) {
                    if (!Arrays.equals(indices, tags.getSelectedIndices())) {
                        tags.setSelectedIndices(indices);
                    }
                    break;
                }
            }
            return selected.equals(Arrays.asList(pTitles));
        });
    }

    /**
     * Indices follow the order of pTitles, one per matching TagEntity; a title found twice adds
     * two, and select's length check then rejects that list.
     */
    private static int[] indices(JList<?> pList, String... pTitles) {
        List<Integer> indices = new ArrayList<Integer>();
        for (String title : pTitles) {
            for (int i = 0; i < pList.getModel().getSize(); i++) {
                if (pList.getModel().getElementAt(i) instanceof TagEntity
                        && title.equals(((TagEntity) pList.getModel().getElementAt(i)).getTitle())) {
                    indices.add(i);
                }
            }
        }
        return indices.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Presses the tool bar button of the action (later: the action may open a modal dialog). */
    private static void press(final JDialog pAdmin, final String pAction) throws Exception {
        final AbstractButton button = onEdt(() -> find(pAdmin, AbstractButton.class, b -> action(b, pAction)));
        waitFor(button::isEnabled);
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Releases the mouse on the Move button, which pops up its menu: move, and move to a recent destination. */
    private static void popUpMoveMenu(final JDialog pAdmin) throws Exception {
        // Waits for Move to be enabled before sending a button-1 release at (2, 2) to it.
        final AbstractButton move = onEdt(() -> find(pAdmin, AbstractButton.class, b -> action(b, "MoveTagAction")));
        waitFor(move::isEnabled);
        onEdt(() -> {
            move.dispatchEvent(new MouseEvent(move, MouseEvent.MOUSE_RELEASED, 0, MouseEvent.BUTTON1_DOWN_MASK,
                    2, 2, 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    /** Waits for a showing dialog other than the one given. */
    private static JDialog dialog(final JDialog pNot) throws Exception {
        // When several dialogs match, the last one in getWindows is kept; the AtomicReference
        // carries it out of the lambda.
        final AtomicReference<JDialog> dialog = new AtomicReference<JDialog>();
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && window != pNot) {
                    dialog.set((JDialog) window);
                }
            }
            return dialog.get() != null;
        });
        return dialog.get();
    }

    /**
     * Compares only the simple class name, so an action class of that name in any package matches.
     */
    private static boolean action(AbstractButton pButton, String pAction) {
        return pButton.getAction() != null && pButton.getAction().getClass().getSimpleName().equals(pAction);
    }

    /**
     * The titles of the tags of a structure or children feed as the stand-in holds them (read apart from
     * the program's HTTP cache, which its own reads rewrite meanwhile).
     */
    private static String titles(String pFeed) {
        List<String> titles = new ArrayList<String>();
        try {
            // Requests the feed with GET under the login user's name and parses it as an Atom
            // feed; titles are taken in the feed's entry order.
            try (InputStream in = request(sStudio.serviceURI().resolve(pFeed), "GET", "jane", null, null).getInputStream()) {
                for (Entry entry : ((Feed) Abdera.getInstance().getParser().parse(in).getRoot()).getEntries()) {
                    titles.add(AbderaUtils.getPlainTextTitle(entry));
                }
            }
        } catch (IOException e) {
            // Wrapped unchecked so that titles can be called inside waitFor lambdas.
            throw new IllegalStateException(e);
        }
        return titles.toString();
    }
}
