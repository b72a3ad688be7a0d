package com.drasatia.studio.core.editors;

import static com.drasatia.studio.core.RunningStudio.onEdt;
import static com.drasatia.studio.core.RunningStudio.waitFor;

import java.net.URI;


import com.drasatia.domain.ContentReference;
import com.drasatia.studio.core.RunningStudio;
import com.drasatia.studio.editors.ContentEditorContainer;
import com.drasatia.studio.core.search.ResultList;

/**
 * Steps the tests of the editor jobs share: the program logged in as jane, an item opened in an
 * editor and saved, a result found, a resource read as the stand-in has it.
 */
final class EditorJobSteps {

    private EditorJobSteps() {
    }

    /** Logs in and waits for the first search results. */
    static RunningStudio loggedIn() throws Exception {
        RunningStudio studio = RunningStudio.loggedIn("jane", "jane");
        // Any ResultList with at least one result will do.
        waitFor(() -> !RunningStudio.findAll(studio.studio().getMainFrame(), ResultList.class,
                                             r -> r.getModel().getSize() > 0).isEmpty());
        return studio;
    }

    /** Opens the item in an editor, as a double-click in the results does, and waits until it may be edited. */
    static AbstractContentEditor open(String pId) throws Exception {
        URI uri = RunningStudio.start().serviceURI().resolve("drasatia/content/" + pId);
        ContentEditorContainer editors = RunningStudio.start().studio().getContentEditorContainer();
        onEdt(() -> { editors.open(uri, pId); return null; });
        // Unlike Editing.editor, the lock manager must not be null here; the editor may be edited
        // only once the manager is initialized.
        waitFor(() -> editors.getContentEditorFor(uri) instanceof AbstractContentEditor
                      && ((AbstractContentEditor) editors.getContentEditorFor(uri)).getLockManager().isInitialized());
        return (AbstractContentEditor) editors.getContentEditorFor(uri);
    }

    static void save(AbstractContentEditor pEditor) throws Exception {
        // Save is enabled only once there is a change. The second wait holds until the save has
        // cleared the changed flag.
        waitFor(() -> pEditor.getSaveAction().isEnabled());
        onEdt(() -> { pEditor.getSaveAction().actionPerformed(null); return null; });
        waitFor(() -> !pEditor.isChanged());
    }

    static int indexOf(ResultList pResults, String pId) {
        for (int i = 0; i < pResults.getModel().getSize(); i++) {
            // Matching on "/" plus the id keeps "picture-1" from matching an item whose URI ends
            // in "picture-11".
            if (((ContentReference) pResults.getModel().getElementAt(i)).getURI().endsWith("/" + pId)) {
                return i;
            }
        }
        return -1;
    }

    /** The resource as the stand-in has it now. */
    static String atStandIn(String pPath) {
        try {
            // The path is resolved against the service URI. Any failure fails the test.
            return RunningStudio.read(RunningStudio.start().serviceURI().resolve(pPath));
        }
        catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
