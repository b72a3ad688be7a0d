/*
 * Drives the logged-in program through opening, editing and saving content and through the
 * per-field locks. Results are checked both in the Swing UI and in the server's Atom XML read with
 * Editing.get. Locks for the second account are posted to and deleted from the story's locks
 * collection directly with request(), so the editor meets them only through what it reads from the
 * server. Within a test, the expected texts of story-4 and story-2 follow from the test's own
 * earlier steps.
 */
package com.drasatia.studio.core.editors;

import static com.drasatia.studio.core.RunningStudio.dialog;
import static com.drasatia.studio.core.RunningStudio.find;
import static com.drasatia.studio.core.RunningStudio.findAll;
import static com.drasatia.studio.core.RunningStudio.onEdt;
import static com.drasatia.studio.core.RunningStudio.request;
import static com.drasatia.studio.core.RunningStudio.waitFor;
import static com.drasatia.studio.core.editors.Editing.changeAsJohn;
import static com.drasatia.studio.core.editors.Editing.dialogText;
import static com.drasatia.studio.core.editors.Editing.editor;
import static com.drasatia.studio.core.editors.Editing.get;
import static com.drasatia.studio.core.editors.Editing.openFromResults;
import static com.drasatia.studio.core.editors.Editing.perform;
import static com.drasatia.studio.core.editors.Editing.press;
import static com.drasatia.studio.core.editors.Editing.sectionTree;
import static com.drasatia.studio.core.editors.Editing.selectSection;
import static com.drasatia.studio.core.editors.Editing.text;
import static com.drasatia.studio.core.editors.Editing.type;
import static com.drasatia.studio.core.editors.Editing.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.ApplicationAction;
import org.junit.Test;

import com.drasatia.domain.Link;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.swing.ComponentList;

/** Open content, edit and save it, field locks. */
public class EditContentTest {

    @Test
    public void contentOpensFromTheResultsARelationAndTheSectionTreeWithAnEditorForEachFieldKind() throws Exception {
        AbstractContentEditor story = openFromResults("Election date set");
        // Only simple class names are compared. A TreeSet keeps them sorted, so a failure message
        // lists them in order.
        Set<String> editors = onEdt(() -> {
            Set<String> kinds = new TreeSet<String>();
            for (PropertyEditorUI editor : story.getPropertyEditorSupport().getPropertyEditorUIs().keySet()) {
                kinds.add(editor.getClass().getSimpleName());
            }
            return kinds;
        });
        assertTrue(editors.toString(), editors.containsAll(Arrays.asList("TextPropertyEditorUI", "XHTMLPropertyEditorUI",
                "NumberPropertyEditorUI", "BooleanPropertyEditorUI", "SingleSelectionPropertyEditorUI",
                "RadioButtonPropertyEditorUI", "MultiSelectionPropertyEditorUI", "URIPropertyEditorUI",
                "LinkPropertyEditorUI", "CollectionPropertyEditorUI", "ListPropertyEditorUI", "VerticalMapPropertyEditorUI",
                "FlowingMapPropertyEditorUI", "MaxNumberMapPropertyEditorUI", "SchedulePropertyEditorUI",
                "DefaultContentSummaryPropertyEditorUI", "GalleryContentSummaryPropertyEditorUI",
                "SimpleContentSummaryPropertyEditorUI", "ContentSummaryListPropertyEditorUI", "StatePropertyEditorUI",
                "DateTimePropertyEditorUI")));

        // Selecting the first entry of the related list and opening it must open the related
        // story's editor.
        onEdt(() -> {
            ComponentList related = find((java.awt.Container) story.getPropertyEditorSupport().getPropertyEditorUI("related")
                    .getRootComponent(), ComponentList.class, l -> true);
            related.setSelectedIndex(0);
            related.getActionMap().get("openSelected").actionPerformed(null);
            return null;
        });
        editor("Parties prepare their lists");

        JTree sections = sectionTree();
        selectSection(sections, "frontpage");
        onEdt(() -> {
            sections.getActionMap().get("openSelected").actionPerformed(null);
            return null;
        });
        // The front page section opens in the index-page editor.
        assertTrue(editor("Front page") instanceof IndexPageContentEditor);
    }

    @Test
    public void editsAreUndoneRedoneAndSavedAroundNewerVersionsButNotOverTheirConstraint() throws Exception {
        AbstractContentEditor story = openFromResults("New concert hall opens");
        // Typing appends to the title. Undo must restore the stored title, and redo must bring the
        // addition back before saving.
        type(story, "title", " today");
        perform(story, "undo");
        assertEquals("New concert hall opens", onEdt(() -> text(story, "title").getText()));
        perform(story, "redo");
        perform(story, "save");
        waitFor(() -> get("story-4", "").contains("<title type=\"text\">New concert hall opens today<"));

        // With another editor active the story's content is read again only when its edits ask for it.
        openFromResults("Parties prepare their lists");
        // While another editor is active, the lead is changed on the server. Typing into the
        // story's lead must then raise the conflict dialog, and OK loads the newer lead.
        changeAsJohn("story-4", "The city gets a new concert hall in the spring.", "Opening in May.");
        type(story, "lead", "!");
        assertTrue(dialogText().contains("Someone else has changed"));
        press("OK");
        waitFor(() -> "Opening in May.".equals(text(story, "lead").getText()));

        type(story, "title", "!");
        waitFor(() -> story.getLockManager().hasLock("title"));
        // While the test holds the title lock the lead is changed again, and the save must keep
        // both the test's title and the newer lead. The (?s) flag lets the pattern span lines.
        changeAsJohn("story-4", "Opening in May.", "Opening in June.");
        perform(story, "save");
        waitFor(() -> get("story-4", "").matches("(?s).*opens today!<.*Opening in June\\..*"));

        // Once the story is saved and editable again, a 121-character title goes over the 120
        // limit: save is disabled and a label shows 121/120.
        waitFor(() -> !story.getRootBinding().getState().isModification() && text(story, "title").isEditable());
        onEdt(() -> {
            text(story, "title").setText(StringUtils.repeat("x", 121));
            return null;
        });
        waitFor(() -> !story.getActionMap().get("save").isEnabled()
                && !findAll(story, JLabel.class, l -> StringUtils.contains(l.getText(), "121/120")).isEmpty());
    }

    @Test
    public void editingTakesTheFieldLockWhichTheBadgeReleasesAcquiresTakesOverFromAnotherAndDiscardsAnEditAgainstIt() throws Exception {
        AbstractContentEditor story = openFromResults("Home side wins the derby");
        // Typing takes the lead's lock for the test account. Releasing it drops the lock and
        // restores the stored lead.
        type(story, "lead", " Again.");
        waitFor(() -> "Jane Doe".equals(lockHolder("lead")));
        lockAction(story, "lead", "release");
        waitFor(() -> lockHolder("lead") == null && "A late goal settled the local derby.".equals(text(story, "lead").getText()));
        lockAction(story, "lead", "acquire");
        waitFor(() -> "Jane Doe".equals(lockHolder("lead")));

        // A lock posted for the other account shows in the title label's tooltip and makes the
        // field read-only, until the steal action takes the lock.
        lockAsJohn("title");
        JLabel title = onEdt(() -> story.getPropertyEditorSupport().getPropertyLabel(
                story.getPropertyEditorSupport().getPropertyEditorUI("title")));
        waitFor(() -> "Locked by John Smith".equals(title.getToolTipText()));
        assertFalse(onEdt(() -> text(story, "title").isEditable()));
        lockAction(story, "title", "steal");
        waitFor(() -> "Jane Doe".equals(lockHolder("title")));

        // john takes the lock over from jane's unsaved edit: her edit is lost and his lock shown, also when
        // the next look at the locks comes while the dialog is open
        type(story, "title", "!");
        // The lock's id URL is taken from the Atom entry titled for the title fragment. It is
        // deleted and posted again as the other account, which the editor must report as a
        // takeover.
        Matcher lock = Pattern.compile("(http[^<]*/locks/\\d+)</id><title>Lock of the fragment title<")
                .matcher(get("story-2", "/locks"));
        assertTrue(lock.find());
        request(URI.create(lock.group(1)), "DELETE", "john", null, null).getResponseCode();
        lockAsJohn("title");
        assertTrue(dialogText().contains("taken over your lock"));
        // The three-second pause keeps the dialog open while the locks are looked at again, the
        // case described in the comment above.
        Thread.sleep(3000);
        press("OK");
        waitFor(() -> "Locked by John Smith".equals(title.getToolTipText())
                && "Home side wins the derby".equals(text(story, "title").getText()));

        // an edit of the field john holds is discarded: the stored text again, his lock left
        type(story, "title", "!");
        // Discard drops the unsaved edit: the field returns to the stored title and its binding is
        // unmodified, while the other account keeps its lock.
        lockAction(story, "title", "discard");
        waitFor(() -> "Home side wins the derby".equals(text(story, "title").getText())
                && !story.getPropertyEditorSupport().getPropertyBinding("title").isModified());
        assertEquals("Locked by John Smith", onEdt(() -> title.getToolTipText()));
        assertEquals("John Smith", lockHolder("title"));
    }

    @Test
    public void anEmptyLinkFieldTakesTheFileChosenWithItsBrowseButton() throws Exception {
        AbstractContentEditor story = openFromResults("Election date set");
        File file = File.createTempFile("agenda", ".pdf");
        file.deleteOnExit();
        PropertyEditorUI attachment = onEdt(() -> story.getPropertyEditorSupport().getPropertyEditorUI("attachment"));
        // The link field must start empty.
        assertNull(onEdt(() -> attachment.getBinding().getValue()));
        // The browse button is clicked via invokeLater so that the file chooser dialog it opens
        // does not block the test thread.
        SwingUtilities.invokeLater(() -> find((java.awt.Container) attachment.getRootComponent(), AbstractButton.class, b ->
                b.getAction() != null && b.getAction().getClass().getSimpleName().equals("BrowseAction")).doClick());
        JDialog chooser = dialog();
        onEdt(() -> {
            JFileChooser files = find(chooser, JFileChooser.class, c -> true);
            files.setSelectedFile(file);
            files.approveSelection();
            return null;
        });
        waitFor(() -> attachment.getBinding().getValue() != null);
        Link link = (Link) onEdt(() -> attachment.getBinding().getValue());
        // The chosen file becomes a Link with the file's URI as its href and its name as its
        // title.
        assertEquals(file.toURI(), link.getHref());
        assertEquals(file.getName(), link.getTitle());
    }

    private static void lockAsJohn(String pField) throws Exception {
        // Posts an Atom entry naming the field as its fragment to story-2's locks collection as
        // the other account. Only the response code is read, and it is not checked.
        request(URI.create(uri("story-2") + "/locks"), "POST", "john", Editing.ATOM_ENTRY,
                "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:m='http://xmlns.drasatia.com/2010/atom-metadata'>"
                        + "<m:fragment>" + pField + "</m:fragment></entry>").getResponseCode();
    }

    /** Performs the action of the field's lock badge (its popup menu holds the possible ones). */
    private static void lockAction(AbstractContentEditor pEditor, String pField, String pName) throws Exception {
        waitFor(() -> action(pEditor, pField, pName) != null);
        onEdt(() -> {
            action(pEditor, pField, pName).actionPerformed(null);
            return null;
        });
    }

    private static Action action(AbstractContentEditor pEditor, String pField, String pName) {
        // Matches the badge's action by the suffix of its ApplicationAction name, such as
        // ".steal". Returns null while the controller lacks that action, which lockAction waits
        // out.
        for (Action action : pEditor.getPropertyLockController(pField).getActions()) {
            if (((ApplicationAction) action).getName().endsWith("." + pName)) {
                return action;
            }
        }
        return null;
    }

    /** Who holds the lock of the field of the story the test locks, or null. */
    private static String lockHolder(String pField) {
        // The tempered part (?:(?!</entry>).)*? keeps the name and the fragment within one entry,
        // so a name from a neighbouring lock is never paired with this field. The name of the
        // first match is returned.
        Matcher lock = Pattern.compile("<entry>(?:(?!</entry>).)*?<name>([^<]*)</name>(?:(?!</entry>).)*?"
                + "<metadata:fragment>" + pField + "</metadata:fragment>").matcher(get("story-2", "/locks"));
        return lock.find() ? lock.group(1) : null;
    }
}
