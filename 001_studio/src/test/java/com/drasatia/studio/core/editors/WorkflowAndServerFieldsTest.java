/*
 * Two UI tests share one logged-in studio that is created once per class. The first changes an
 * item's state both from its editor's state field and from the change-state menu of the search
 * results, then checks the stored XML. The second shows fields reacting to the server: one field's
 * read-only flag following another, a field edited in an embedded JavaFX page, and an author added
 * from a search. Actions run on the event thread through onEdt, and outcomes are polled with
 * waitFor.
 */
package com.drasatia.studio.core.editors;

import static com.drasatia.studio.core.RunningStudio.find;
import static com.drasatia.studio.core.RunningStudio.findAll;
import static com.drasatia.studio.core.RunningStudio.onEdt;
import static com.drasatia.studio.core.RunningStudio.waitFor;
import static com.drasatia.studio.core.editors.EditorJobSteps.atStandIn;
import static com.drasatia.studio.core.editors.EditorJobSteps.indexOf;
import static com.drasatia.studio.core.editors.EditorJobSteps.open;
import static com.drasatia.studio.core.editors.EditorJobSteps.save;
import static org.junit.Assert.assertTrue;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.BeforeClass;
import org.junit.Test;

import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.RunningStudio;
import com.drasatia.studio.core.browser.javafx.JavaFXBrowserComponent;
import com.drasatia.studio.core.editors.state.StatePropertyEditorUI;
import com.drasatia.studio.core.search.ResultList;
import com.drasatia.studio.core.tagging.SearchPanel;

/**
 * The state field and the change-state menu of the results; the fields the server assists:
 * the update service, a web field editor and the authors.
 */
public class WorkflowAndServerFieldsTest {

    private static RunningStudio sStudio;

    @BeforeClass
    public static void logIn() throws Exception {
        sStudio = EditorJobSteps.loggedIn();
    }

    @Test
    public void theWorkflowOfTheStateFieldAndTheChangeStateMenuOfTheResultsSaveTheNewState() throws Exception {
        AbstractContentEditor editor = open("story-3");
        StatePropertyEditorUI state =
            (StatePropertyEditorUI) editor.getPropertyEditorSupport().getPropertyEditorUI("com.drasatia.state");
        // The state editor's default action button reads Publish once the workflow is loaded.
        // After the click, the label reads Published and the editor has no unsaved changes, so the
        // new state was saved.
        AbstractButton workflow = state.getDefaultActionButton();
        waitFor(() -> workflow.isEnabled() && "Publish".equals(workflow.getText()));
        onEdt(() -> { workflow.doClick(); return null; });
        waitFor(() -> "Published".equals(state.getValueLabel().getText()) && !editor.isChanged());
        assertTrue(atStandIn("drasatia/content/story-3").contains("drasatia/state/published\">published<"));

        ResultList results = find(sStudio.studio().getMainFrame(), ResultList.class, r -> indexOf(r, "story-4") >= 0);
        // Selecting story-4 and refreshing rebuilds the change-state menu for that selection; its
        // items may appear later, so they are polled.
        onEdt(() -> { results.setSelectedIndex(indexOf(results, "story-4")); results.getChangeStateUI().refresh(); return null; });
        JMenu menu = results.getChangeStateUI().getRootComponent();
        waitFor(() -> !findAll(menu.getPopupMenu(), JMenuItem.class, this::isSubmit).isEmpty());
        onEdt(() -> { find(menu.getPopupMenu(), JMenuItem.class, this::isSubmit).doClick(); return null; });
        waitFor(() -> atStandIn("drasatia/content/story-4").contains("drasatia/state/submitted\">submitted<"));
    }

    @Test
    public void theUpdateServiceTheWebEditorAndTheAuthorsSearchAssistTheFields() throws Exception {
        AbstractContentEditor editor = open("story-1");
        AbstractPropertyBinding priority = editor.getPropertyEditorSupport().getPropertyBinding("priority");
        // Priority starts read-only, and setting breaking to false must make it writable.
        waitFor(priority::isReadOnly);
        onEdt(() -> { editor.getPropertyEditorSupport().getPropertyBinding("breaking").setValue(Boolean.FALSE); return null; });
        waitFor(() -> !priority.isReadOnly());

        JavaFXBrowserComponent kicker = find(editor.getPropertyEditorSupport().getPropertyEditorUI("kicker")
                                             .getRootComponent(), JavaFXBrowserComponent.class, b -> true);
        // The kicker field is an input in a JavaFX page, so its value is read through JavaScript.
        // Setting the value and dispatching an input event is what the binding picks up as Vote.
        // The trailing 0 gives the script a plain result.
        waitFor(() -> "Election".equals(kicker.executeJavaScriptWithResult("document.getElementById('kicker').value")));
        kicker.executeJavaScriptWithResult("var input = document.getElementById('kicker'); input.value = 'Vote';"
                                           + " input.dispatchEvent(new Event('input')); 0");
        waitFor(() -> "Vote".equals(editor.getPropertyEditorSupport().getPropertyBinding("kicker").getValue()));

        // The authors button is found by the class name of its action. It opens a search panel
        // where the query John is run and the first enabled Add button is pressed.
        onEdt(() -> { find(editor.getRootComponent(), AbstractButton.class, b -> b.getAction() != null
                           && b.getAction().getClass().getName().contains("AuthorsMetadataUI")).doClick(); return null; });
        SearchPanel search = find(sStudio.studio().getMainFrame(), SearchPanel.class, Component::isShowing);
        onEdt(() -> { search.setQueryString("John"); search.getActionMap().get("searchAction").actionPerformed(null); return null; });
        waitFor(() -> !findAll(search.getParent(), AbstractButton.class, this::isAdd).isEmpty());
        onEdt(() -> { findAll(search.getParent(), AbstractButton.class, this::isAdd).get(0).doClick(); return null; });

        save(editor);
        String saved = atStandIn("drasatia/content/story-1");
        assertTrue(saved.contains("<vdf:field name=\"kicker\"><vdf:value>Vote</vdf:value>"));
        // The saved item must link to john with the author relation.
        assertTrue(saved.contains("drasatia/content/john\" rel=\"author\""));
    }

    /**
     * Instance methods so the tests can pass them as method references to find and findAll.
     */
    private boolean isSubmit(JMenuItem pItem) {
        return "Submit for review".equals(pItem.getText());
    }

    private boolean isAdd(AbstractButton pButton) {
        // Add buttons count only when enabled, so the wait above lasts until one can be pressed.
        return "Add".equals(pButton.getText()) && pButton.isEnabled();
    }
}
