/*
 * Logs in once for the class and drives the search panel's widgets as a user would. Each step
 * makes a change on the event thread, then waits until the current history entry has no search
 * task before it reads the hit label or the result model. The first test works through text, sort,
 * history, content type, state, date and section filters, then view selection and stopping. The
 * second opens the results in a separate window and checks that the window reappears after logging
 * out and back in. Widgets are found by client property, by label text or by the simple class name
 * of their action.
 */
package com.drasatia.studio.core.search;

import static com.drasatia.studio.core.RunningStudio.find;
import static com.drasatia.studio.core.RunningStudio.findAll;
import static com.drasatia.studio.core.RunningStudio.onEdt;
import static com.drasatia.studio.core.RunningStudio.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.drasatia.domain.Content;
import com.drasatia.domain.ContentReference;
import com.drasatia.studio.core.RunningStudio;
import com.drasatia.studio.search.State;

/**
 * Search and the separate search window, against the stand-in's content.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchJobsTest {

    /**
     * Both tests share these, and they run in name order, so the second test starts from the state
     * the first leaves and presses Reset first.
     */
    private static RunningStudio sStudio;

    private static SearchUI sSearch;

    /**
     * Waits for the root UI and then for the first history entry to finish its search task, so the
     * tests start from an idle panel.
     */
    @BeforeClass
    public static void logIn() throws Exception {
        sStudio = RunningStudio.loggedIn("jane", "jane");
        waitFor(() -> sStudio.studio().getContentStudioRootUI() != null);
        sSearch = sStudio.studio().getContentStudioRootUI().getLeftUI().getSearchUI();
        waitFor(() -> sSearch.getHistory().current() != null && sSearch.getHistory().current().getSearchTask() == null);
    }

    @Test
    public void searchesByTextTypeStateDateAndSectionInPagesSortedWithHistoryAndStop() throws Exception {
        // Saves 60 articles titled Batch 0 to Batch 59 through the content service before
        // searching for them.
        for (int i = 0; i < 60; i++) {
            Content story = new Content(sStudio.studio().getMetadata().getContentDescriptor("com.drasatia.article"));
            story.setProperty("title", "Batch " + i);
            sStudio.studio().getContentService().saveContent(story, null);
        }
        // The search field is the text field whose "JTextField.variant" client property is
        // "search".
        JTextField text = onEdt(() -> find(sSearch, JTextField.class,
                f -> "search".equals(f.getClientProperty("JTextField.variant"))));
        // 60 hits come in two pages of the stand-in's 50
        assertEquals("60 hits", search(() -> search(text, "Batch")));
        assertEquals(60, results().size());
        SortSelectionUI sort = sSearch.getSearchStatusBarUI().getSortSelectionUI();
        // Choosing sort option 0 runs the search again. Batch 9 coming first fits titles compared
        // as strings in descending order, since "9" follows "59" character by character.
        assertEquals("60 hits", search(() -> sort.setSelectedItemIndex(0)));
        assertEquals("Batch 9", results().get(0).getDisplayName());
        // The toggle reverses the order, which puts Batch 0 first.
        search(() -> sort.getToggleButton().doClick());
        assertEquals("Batch 0", results().get(0).getDisplayName());
        // A text that matches nothing leaves the result model empty.
        assertEquals("0 hits", search(() -> search(text, "Batchzzz")));
        assertTrue(results().isEmpty());

        // Back returns to the entry for "Batch" and its 60 hits, and Next moves forward again to
        // the empty search.
        assertEquals("60 hits", search(() -> button("BackAction").doClick()));
        assertEquals("0 hits", search(() -> button("NextAction").doClick()));

        // The radio button is matched by a child label whose text contains ">People<", that is,
        // HTML label text.
        search(() -> {
            text.setText("");
            find(sSearch, JRadioButton.class, r -> findAll(r, JLabel.class, l -> l.getText().contains(">People<")).size() > 0)
                    .doClick();
        });
        assertEquals("[com.drasatia.person]", distinct(r -> r.getContentType()));
        // Only an unselected All button is clicked, so the type filter is lifted before the state
        // filter is set.
        search(() -> find(sSearch, JRadioButton.class, r -> r.isSelected() == false
                && findAll(r, JLabel.class, l -> l.getText().contains(">All<")).size() > 0).doClick());
        JList<State> states = sSearch.getConfigurationUI().getStatesList();
        // Scans the list model for the state named submitted; the advanced summary then starts
        // with its capitalised name.
        search(() -> {
            for (int i = 0; i < states.getModel().getSize(); i++) {
                if (states.getModel().getElementAt(i).getName().equals("submitted")) {
                    states.setSelectedIndex(i);
                }
            }
        });
        assertEquals("[submitted]", distinct(r -> r.getState()));
        assertTrue(sSearch.getConfigurationUI().getAdvancedSummary().getText().startsWith("Submitted "));
        // The date field is the component that the "Date:" label points to through labelFor.
        JTextField date = onEdt(() -> (JTextField) find(sSearch, JLabel.class, l -> "Date:".equals(l.getText()))
                .getLabelFor());
        // Both changes run in one step, and the message of the search that follows must be 0 hits.
        assertEquals("0 hits", search(() -> {
            states.clearSelection();
            search(date, "2020-01-01");
        }));
        JTree sections = sSearch.getConfigurationUI().getSectionsTree().getRootComponent();
        // The row count is awaited because expanding row 0 does not add the section rows at once.
        onEdt(() -> {
            date.setText("-31");
            sections.expandRow(0);
            return null;
        });
        waitFor(() -> sections.getRowCount() > 1);
        // Selecting row 1, the first section under the root, narrows the results to the News home
        // section.
        search(() -> sections.setSelectionRow(1));
        assertEquals("[News]", distinct(r -> r.getHomeSectionName()));

        // Choosing view button 2 must replace the list's cell renderer, which is compared by
        // identity.
        ResultList list = find(sSearch, ResultList.class, r -> true);
        Object renderer = onEdt(() -> list.getCellRenderer());
        onEdt(() -> {
            list.getViewSelectorPanel().setSelectedButton(2);
            return null;
        });
        assertNotSame(renderer, onEdt(() -> list.getCellRenderer()));

        // These checks run in one event-thread task, so Stop is seen enabled right after Search
        // and disabled right after its own click.
        onEdt(() -> {
            AbstractButton stop = button("StopAction");
            button("SearchAction").doClick();
            assertTrue(stop.isEnabled());
            stop.doClick();
            assertFalse(stop.isEnabled());
            return null;
        });
    }

    @Test
    public void theResultsOpenInASeparateWindowThatComesBackAtTheNextLogin() throws Exception {
        // Reset clears the filters the first test left behind, and then the search for derby is
        // run and moved into a new window.
        onEdt(() -> {
            button("ResetAction").doClick();
            find(sSearch, JTextField.class, f -> "search".equals(f.getClientProperty("JTextField.variant")))
                    .setText("derby");
            sSearch.doSearch();
            sSearch.getResultUI().openInNewWindow();
            return null;
        });
        // Waits for exactly one visible SearchDialog and for both its search and the main panel's
        // search to finish.
        waitFor(() -> dialogs().size() == 1 && dialogs().get(0).getSearchUI().getHistory().current()
                .getSearchTask() == null && sSearch.getHistory().current().getSearchTask() == null);
        // The names are sorted so the check does not depend on the order of the results.
        assertEquals("[Front page, Home side wins the derby]", onEdt(() -> dialogs().get(0).getSearchUI()
                .getResultUI().getResultListModel().stream().map(r -> r.getDisplayName()).sorted().toList().toString()));

        // Logging out hides the dialog; after logging in again one dialog comes back, titled with
        // the search text.
        sStudio.logOut();
        assertTrue(dialogs().isEmpty());
        sStudio.logIn("jane", "jane");
        waitFor(() -> dialogs().size() == 1);
        assertEquals("derby", dialogs().get(0).getTitle());
    }

    /** Makes the change that starts a search, and returns the message of the search once done. */
    private static String search(Runnable pChange) throws Exception {
        onEdt(() -> {
            pChange.run();
            return null;
        });
        waitFor(() -> sSearch.getHistory().current().getSearchTask() == null);
        // The hit message is the label that matches digits followed by " hit" or " hits";
        // String.valueOf turns a null label text into "null", which does not match.
        return onEdt(() -> find(sSearch, JLabel.class, l -> String.valueOf(l.getText()).matches("\\d+ hits?")).getText());
    }

    /**
     * Runs on the calling thread, and every caller here invokes it from inside the event-thread
     * task of search(Runnable).
     */
    private static void search(JTextField pField, String pText) {
        pField.setText(pText);
        button("SearchAction").doClick();
    }

    /**
     * Buttons are told apart by the simple class name of their action, for example "StopAction".
     */
    private static AbstractButton button(String pAction) {
        return find(sSearch, AbstractButton.class,
                b -> b.getAction() != null && b.getAction().getClass().getSimpleName().equals(pAction));
    }

    /**
     * Copies the result model on the event thread, so the caller can read the copy from the test
     * thread.
     */
    private static List<ContentReference> results() throws Exception {
        return onEdt(() -> new ArrayList<ContentReference>(sSearch.getResultUI().getResultListModel()));
    }

    /**
     * Lists each value once, in first-seen order, as a string such as "[News]".
     */
    private static String distinct(Function<ContentReference, String> pValue) throws Exception {
        return results().stream().map(pValue).distinct().toList().toString();
    }

    /**
     * Window.getWindows also returns hidden windows, so only the visible SearchDialogs are kept.
     */
    private static List<SearchDialog> dialogs() {
        List<SearchDialog> dialogs = new ArrayList<SearchDialog>();
        for (Window window : Window.getWindows()) {
            if (window instanceof SearchDialog && window.isVisible()) {
                dialogs.add((SearchDialog) window);
            }
        }
        return dialogs;
    }
}
