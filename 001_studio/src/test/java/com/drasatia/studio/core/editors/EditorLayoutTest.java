/*
 * Drives a running studio through its View menu, an editor's side bar button and the popup menus
 * of editor tabs, then checks what is shown and which editors stay open. All Swing access goes
 * through onEdt, and waitFor polls for changes that do not happen at once. The single test builds
 * state step by step, so later steps depend on the editors opened, edited and closed before them.
 */
package com.drasatia.studio.core.editors;

import static com.drasatia.studio.core.RunningStudio.find;
import static com.drasatia.studio.core.RunningStudio.findAll;
import static com.drasatia.studio.core.RunningStudio.onEdt;
import static com.drasatia.studio.core.RunningStudio.waitFor;
import static com.drasatia.studio.core.editors.Editing.area;
import static com.drasatia.studio.core.editors.Editing.frame;
import static com.drasatia.studio.core.editors.Editing.menuItem;
import static com.drasatia.studio.core.editors.Editing.openFromResults;
import static com.drasatia.studio.core.editors.Editing.perform;
import static com.drasatia.studio.core.editors.Editing.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;

import org.junit.Test;

import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.search.ResultList;

/** Expert fields, the side bar, hiding and restoring panels, the tab menu. */
public class EditorLayoutTest {

    @Test
    public void viewOptionsShowExpertFieldsAndSideBarAndPanelsAndTheTabMenuClosesEditors() throws Exception {
        AbstractContentEditor hall = openFromResults("New concert hall opens");
        // The opening-hours editor starts hidden as an expert field, and the View > Show Fields
        // item makes it visible.
        Component hours = onEdt(() -> hall.getPropertyEditorSupport().getPropertyEditorUI("opening-hours").getRootComponent());
        assertFalse(onEdt(hours::isVisible));
        onEdt(() -> click(menuItem("View", "Show Fields", "Opening hours")));
        assertTrue(onEdt(hours::isVisible));

        // Counts the visible side bars first, so the checks stay relative: one click lowers the
        // count and the second restores it.
        int sideBars = onEdt(() -> visibleSideBars(hall));
        onEdt(() -> click(find(hall, AbstractButton.class, b -> "Side Bar".equals(b.getText()))));
        waitFor(() -> visibleSideBars(hall) < sideBars);
        onEdt(() -> click(find(hall, AbstractButton.class, b -> "Side Bar".equals(b.getText()))));
        waitFor(() -> visibleSideBars(hall) == sideBars);

        // Hide Panels, Restore Panels and View > Search each toggle the search panel, which is
        // detected by whether a ResultList is showing.
        onEdt(() -> click(menuItem("View", "Hide Panels")));
        waitFor(() -> !searchShowing());
        onEdt(() -> click(menuItem("View", "Restore Panels")));
        waitFor(() -> searchShowing());
        onEdt(() -> click(menuItem("View", "Search")));
        waitFor(() -> !searchShowing());
        onEdt(() -> click(menuItem("View", "Search")));
        waitFor(() -> searchShowing());

        // Opens two more editors, giving three tabs for the close items below.
        AbstractContentEditor parties = openFromResults("Parties prepare their lists");
        AbstractContentEditor derby = openFromResults("Home side wins the derby");
        // the expert menu, rebuilt for each editor made active, leaves one listener on the hall's hours
        AbstractPropertyBinding hoursBinding = hall.getPropertyEditorSupport().getPropertyBinding("opening-hours");
        // Selects the hall before taking the count, so it is read in the same state the loop ends
        // in.
        JTabbedPane tabs = onEdt(() -> find(frame(), JTabbedPane.class, t -> t.indexOfComponent(hall) >= 0));
        onEdt(() -> {
            tabs.setSelectedComponent(hall);
            return null;
        });
        int listeners = onEdt(() -> hoursBinding.getBindingListeners().length);
        // Three round trips to the derby editor and back; an unchanged count means that activating
        // an editor again adds no listeners to the binding.
        for (int i = 0; i < 3; i++) {
            onEdt(() -> {
                tabs.setSelectedComponent(derby);
                tabs.setSelectedComponent(hall);
                return null;
            });
        }
        assertEquals(listeners, (int) onEdt(() -> hoursBinding.getBindingListeners().length));
        // After the title of the parties editor is changed, Close Unmodified closes the derby
        // editor but keeps the changed one, which leaves one editor.
        tabMenu(hall, "Close");
        type(parties, "title", "!");
        tabMenu(derby, "Close Unmodified");
        assertEquals(1, (int) onEdt(() -> area().getContentEditors().size()));
        // Once saved, the parties editor is unmodified; after the hall is reopened, Close Others
        // leaves only the parties editor and Close All leaves none.
        perform(parties, "save");
        waitFor(() -> !parties.isChanged());
        openFromResults("New concert hall opens");
        tabMenu(parties, "Close Others");
        assertEquals(Collections.singletonList(parties), onEdt(() -> new ArrayList<Object>(area().getContentEditors())));
        tabMenu(parties, "Close All");
        assertTrue(onEdt(() -> area().getContentEditors().isEmpty()));
    }

    /** Chooses the item of the popup menu of the editor's tab. */
    private static void tabMenu(AbstractContentEditor pEditor, String pItem) throws Exception {
        onEdt(() -> {
            // Finds the tab by its "contentEditor" client property, which points at the editor.
            JComponent tab = find(frame(), JComponent.class, c -> c.getClientProperty("contentEditor") == pEditor);
            JPopupMenu menu = tab.getComponentPopupMenu();
            // Shows the popup so its items can be found by text, hides it again, then clicks the
            // item, all in one task on the event thread.
            menu.show(tab, 2, 2);
            JMenuItem item = find(menu, JMenuItem.class, i -> pItem.equals(i.getText()));
            menu.setVisible(false);
            return click(item);
        });
        // Only plain "Close" waits until the editor is gone; the other items return at once, and
        // the callers check their outcome themselves.
        waitFor(() -> !"Close".equals(pItem) || !area().getContentEditors().contains(pEditor));
    }

    private static boolean searchShowing() {
        return !findAll(frame(), ResultList.class, ResultList::isShowing).isEmpty();
    }

    private static int visibleSideBars(AbstractContentEditor pEditor) {
        return findAll(pEditor, SideBarSplitPane.class, p -> p.getSideBar().isVisible()).size();
    }

    private static Object click(AbstractButton pButton) {
        // Fails with the button's text as the message if it is disabled, and returns null so the
        // click can serve as the result of an onEdt call.
        assertTrue(pButton.getText(), pButton.isEnabled());
        pButton.doClick();
        return null;
    }
}
