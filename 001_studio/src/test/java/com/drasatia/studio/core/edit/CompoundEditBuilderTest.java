/*
 * Checks that CompoundEditBuilder groups the edits added inside one build into a single undo step.
 * Two list edits are recorded during the build, and a third is added while the undo manager
 * ignores edits. One undo then returns the model to ["a"] with nothing left to undo, and one redo
 * brings back ["c"], the last edit of the group.
 */
package com.drasatia.studio.core.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.drasatia.swing.ArrayListListModel;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.application.ListModificationEdit;

import java.util.Arrays;

import javax.swing.DefaultListSelectionModel;

import org.junit.Test;

public class CompoundEditBuilderTest {

    @Test
    public void theEditsOfABuildAreUndoneAsOne() {
        final ArrayListListModel<String> model = new ArrayListListModel<String>(Arrays.asList("a"));
        final DefaultUndoManager undoManager = new DefaultUndoManager();
        final DefaultListSelectionModel selection = new DefaultListSelectionModel();
        new CompoundEditBuilder(undoManager).build(new Runnable() {
            public void run() {
                undoManager.addEdit(new ListModificationEdit<String>(model, Arrays.asList("a", "b"), selection, null, null));
                undoManager.addEdit(new ListModificationEdit<String>(model, Arrays.asList("c"), selection, null, null));
            }
        });
        // With edits ignored, this edit must not enter the history; the assertions below rely on
        // the build being the only entry.
        undoManager.setIgnoreEdits(true);
        undoManager.addEdit(new ListModificationEdit<String>(model, Arrays.asList("d"), selection, null, null));
        undoManager.setIgnoreEdits(false);

        undoManager.undo();
        assertEquals(Arrays.asList("a"), model);
        assertFalse(undoManager.canUndo());
        undoManager.redo();
        assertEquals(Arrays.asList("c"), model);
    }
}
