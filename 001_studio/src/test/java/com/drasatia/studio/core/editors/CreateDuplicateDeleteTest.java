/*
 * Drives the logged-in program through creating, duplicating and deleting content, then checks the
 * outcome on the server with HTTP requests made under the test account. The shared Editing helpers
 * open menus, type into fields, perform editor actions and press dialog buttons. The waits poll
 * both the UI and the server until the expected state appears.
 */
package com.drasatia.studio.core.editors;

import static com.drasatia.studio.core.RunningStudio.find;
import static com.drasatia.studio.core.RunningStudio.findAll;
import static com.drasatia.studio.core.RunningStudio.onEdt;
import static com.drasatia.studio.core.RunningStudio.request;
import static com.drasatia.studio.core.RunningStudio.waitFor;
import static com.drasatia.studio.core.editors.Editing.area;
import static com.drasatia.studio.core.editors.Editing.click;
import static com.drasatia.studio.core.editors.Editing.dialogText;
import static com.drasatia.studio.core.editors.Editing.frame;
import static com.drasatia.studio.core.editors.Editing.get;
import static com.drasatia.studio.core.editors.Editing.menuItem;
import static com.drasatia.studio.core.editors.Editing.openFromResults;
import static com.drasatia.studio.core.editors.Editing.opened;
import static com.drasatia.studio.core.editors.Editing.perform;
import static com.drasatia.studio.core.editors.Editing.press;
import static com.drasatia.studio.core.editors.Editing.results;
import static com.drasatia.studio.core.editors.Editing.sectionTree;
import static com.drasatia.studio.core.editors.Editing.selectResult;
import static com.drasatia.studio.core.editors.Editing.selectSection;
import static com.drasatia.studio.core.editors.Editing.studio;
import static com.drasatia.studio.core.editors.Editing.text;
import static com.drasatia.studio.core.editors.Editing.type;
import static com.drasatia.studio.core.editors.Editing.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.studio.core.inbox.InboxPanelUI;
import com.drasatia.studio.core.itemlist.ItemList;

/** New content, duplicates, deletion. */
public class CreateDuplicateDeleteTest {

    @Test
    public void newContentOfATypeOrTheDefaultTypeOrFromTheSectionTreeIsSavedIntoItsSection() throws Exception {
        studio();
        // File > New > Event gives an editor of type event, while File > New Story uses the
        // default article type.
        assertEquals("event", typeOf(opened(() -> choose(menuItem("File", "New", "Event")))));
        assertEquals("com.drasatia.article", typeOf(opened(() -> choose(menuItem("File", "New Story")))));

        JTree sections = sectionTree();
        selectSection(sections, "news");
        // A right click (button 3) inside the selected row's bounds opens the section's context
        // menu.
        click(sections, onEdt(() -> sections.getRowBounds(sections.getSelectionRows()[0])), InputEvent.BUTTON3_DOWN_MASK);
        // the menu shows once the section's operations are loaded
        waitFor(() -> newMenu() != null);
        // Clicks the Story item of the New submenu, then hides the popup so it does not stay open
        // over later steps.
        AbstractContentEditor story = opened(() -> {
            JMenu menu = newMenu();
            for (Component item : menu.getMenuComponents()) {
                if (item instanceof JMenuItem && "Story".equals(((JMenuItem) item).getText())) {
                    choose((JMenuItem) item);
                }
            }
            ((JPopupMenu) menu.getParent()).setVisible(false);
            return null;
        });
        type(story, "title", "Placed in the news");
        perform(story, "save");
        waitFor(() -> story.getResourceHandle() != null);
        // The created item's id is the last path segment of its URI. Its entry must link to the
        // news section as its home section, and the news inbox pool must list it.
        String created = onEdt(() -> story.getResourceHandle().getURI().toString());
        waitFor(() -> get(created.substring(created.lastIndexOf('/') + 1), "")
                .contains("home-section\" href=\"" + uri("news") + "\"")
                && get("inbox-news", "/pool").contains("href=\"" + created + "\""));
    }

    @Test
    public void contentIsDuplicatedAsItsOwnTypeAndAsAnother() throws Exception {
        // the stand-in's story type has a built-in type's name (com.drasatia.*), which is not duplicated: an event is
        studio();
        AbstractContentEditor event = opened(() -> choose(menuItem("File", "New", "Event")));
        type(event, "title", "Harbour festival");
        perform(event, "save");
        waitFor(() -> event.getResourceHandle() != null);
        // The duplicate menu items are used while the saved editor's title field holds the focus.
        focus(event);
        AbstractContentEditor copy = opened(() -> choose(menuItem("File", "Duplicate As...")));
        assertEquals("event", typeOf(copy));
        // The copy is unsaved, so it has no resource handle yet, but it keeps the title.
        assertNull(copy.getResourceHandle());
        assertEquals("Harbour festival", onEdt(() -> text(copy, "title").getText()));

        focus(copy);
        // Waits until the Duplicate As submenu offers Story for the focused copy.
        waitFor(() -> menuItem("File", "Duplicate As", "Story") != null);
        AbstractContentEditor story = opened(() -> choose(menuItem("File", "Duplicate As", "Story")));
        assertEquals("com.drasatia.article", typeOf(story));
        perform(story, "save");
        waitFor(() -> story.getResourceHandle() != null);
        String saved = get(onEdt(() -> story.getResourceHandle().getURI().toString()).replaceAll(".*/", ""), "");
        assertTrue(saved, saved.contains("<metadata:content-type>com.drasatia.article<") && saved.contains(">Harbour festival<"));
    }

    @Test
    public void contentIsDeletedFromTheEditorTheResultsTheSectionTreeAndTheInboxPanelAsTheServerAllows() throws Exception {
        // Deleting from the editor first warns that the item is used in one place. Confirming must
        // remove it on the server and close its editor.
        AbstractContentEditor story = openFromResults("Parties prepare their lists");
        perform(story, "deleteContent");
        assertTrue(dialogText().contains("This item is used in 1 places"));
        press("Yes");
        waitFor(() -> gone("story-3") && area().getContentEditorFor(uri("story-3")) == null);

        selectResult("Home side wins the derby");
        // The fixed pause lets the selection settle before the delete action is looked up.
        Thread.sleep(1000);
        onEdt(() -> {
            // Walks up from the results list to the first ancestor whose action map has
            // deleteContent.
            Component panel = results();
            while (((JComponent) panel).getActionMap().get("deleteContent") == null) {
                panel = panel.getParent();
            }
            ((JComponent) panel).getActionMap().get("deleteContent").actionPerformed(null);
            return null;
        });
        // The usage warning may or may not appear for this item, so Yes is pressed only when it
        // does. The next dialogs ask to take the item off the site and to delete it.
        if (dialogText().contains("used in")) {
            press("Yes");
        }
        press("Take it off the site");
        press("Delete");
        waitFor(() -> gone("story-2"));

        JTree sections = sectionTree();
        selectSection(sections, "sport");
        // The section's delete action is fired only once it is enabled for the selected section.
        waitFor(() -> sections.getActionMap().get("deleteContent").isEnabled());
        onEdt(() -> {
            sections.getActionMap().get("deleteContent").actionPerformed(null);
            return null;
        });
        waitFor(() -> gone("sport"));

        selectSection(sections, "news");
        InboxPanelUI inboxes = onEdt(() -> find(frame(), InboxPanelUI.class, p -> true));
        // Inside the wait, the inbox combo is searched for the item list named Desk. Selecting it
        // returns true and ends the wait; otherwise the list is searched again on the next poll.
        waitFor(() -> {
            JComboBox<?> combo = find(inboxes, JComboBox.class, c -> true);
            for (int i = 0; i < combo.getItemCount(); i++) {
                Object inbox = combo.getItemAt(i);
                if (inbox instanceof ItemList
                        && "Desk".equals(((ItemList) inbox).getContent().getProperty(ContentDescriptorArchetypes.NAME))) {
                    combo.setSelectedIndex(i);
                    return true;
                }
            }
            return false;
        });
        // the panel asks in a modal dialog
        SwingUtilities.invokeLater(() -> inboxes.getActionMap().get("deleteContent").actionPerformed(null));
        assertTrue(dialogText().contains("Delete this inbox?"));
        press("Delete");
        waitFor(() -> gone("inbox-news-desk"));
    }

    private static JMenu newMenu() {
        // Scans every window, because the context menu's popup can sit in its own window. Returns
        // null until a showing New menu exists.
        for (Window window : Window.getWindows()) {
            List<JMenu> menus = findAll(window, JMenu.class, m -> m.isShowing() && "New".equals(m.getText()));
            if (!menus.isEmpty()) {
                return menus.get(0);
            }
        }
        return null;
    }

    /**
     * Returns null so it can serve as the value of lambdas that need one.
     */
    private static Object choose(JMenuItem pItem) {
        pItem.doClick();
        return null;
    }

    private static String typeOf(AbstractContentEditor pEditor) {
        return pEditor.getContentDescriptor().getContentType();
    }

    /** Gives the title field of the editor the focus, as a user's click does. */
    private static void focus(AbstractContentEditor pEditor) throws Exception {
        waitFor(() -> text(pEditor, "title").isShowing());
        click(text(pEditor, "title"), null, InputEvent.BUTTON1_DOWN_MASK);
        waitFor(() -> text(pEditor, "title").isFocusOwner());
    }

    private static boolean gone(String pId) {
        // An item is gone when a GET as the test account answers 404. An I/O failure counts as not
        // gone, so waitFor keeps polling.
        try {
            return request(uri(pId), "GET", "jane", null, null).getResponseCode() == 404;
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
