/*
 * Tags a story through the editor's side bar and saves it. A tag is added from the search and its
 * relevance lowered, an existing tag is removed, and a new tag is created below "Culture" in a
 * dialog; the test then checks the saved tags and the new tag's parent link. It then edits a
 * picture's topics and checks that its place tag is kept. The side bar is found only by its
 * layout: tag rows are four-child panels with a label and a rating bar, and buttons are found by
 * the simple class name of their action.
 */
package com.drasatia.studio.core.editors.tag;

import static com.drasatia.studio.core.RunningStudio.dialog;
import static com.drasatia.studio.core.RunningStudio.find;
import static com.drasatia.studio.core.RunningStudio.findAll;
import static com.drasatia.studio.core.RunningStudio.onEdt;
import static com.drasatia.studio.core.RunningStudio.waitFor;
import static org.junit.Assert.assertEquals;

import java.awt.Container;
import java.awt.Window;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.abdera.model.Entry;
import org.junit.Test;

import com.drasatia.abdera.AbderaUtils;
import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.TagRelation;
import com.drasatia.studio.core.RunningStudio;
import com.drasatia.studio.core.editors.AbstractContentEditor;
import com.drasatia.swing.RatingBar;

/**
 * A story is tagged in its editor's side bar (a tag found by the search, its relevance
 * lowered, a tag removed, a new tag created below another) and saved; the stand-in holds the tags. A
 * picture's topics changed keep its tag of a scheme its type does not show.
 */
public class TaggingJobTest {

    @Test
    public void aStoryIsTaggedAndSaved() throws Exception {
        final RunningStudio studio = RunningStudio.loggedIn("jane", "jane");
        final DrasatiaContentService service = studio.studio().getContentService();
        final URI story = studio.serviceURI().resolve("drasatia/content/story-4");
        final Window frame = studio.studio().getMainFrame();
        final AbstractContentEditor editor = onEdt(() -> (AbstractContentEditor) studio.studio().getContentEditorContainer()
                .open(service.getContent(story)));
        // The story already carries "Oslo", so its row showing means the side bar has loaded.
        waitFor(() -> row(frame, "Oslo") != null);
        final JTextField search = onEdt(() -> tagSearch(frame));

        pick(frame, search, "Football", "Football");
        waitFor(() -> row(frame, "Football") != null);
        onEdt(() -> {
            // The lowest rating is stored as relevance 0.2, as the saved tags below expect for
            // "Football".
            find(row(frame, "Football"), RatingBar.class, r -> true).setRateLevel(0);
            find(row(frame, "Oslo"), AbstractButton.class, b -> action(b, "RemoveTagAction")).doClick();
            return null;
        });
        // Typing a name with no match offers "Create the tag Jazz", and picking it opens the
        // create dialog.
        pick(frame, search, "Jazz", "Create the tag Jazz");
        final JDialog create = dialog();
        // The dialog's second text field searches for the parent tag.
        pick(create, findAll(create, JTextField.class, f -> true).get(1), "Cult", "Culture");
        onEdt(() -> {
            find(create, AbstractButton.class, b -> action(b, "CreateAction")).doClick();
            return null;
        });
        waitFor(() -> row(frame, "Jazz") != null);
        onEdt(() -> {
            find(frame, AbstractButton.class, b -> b.getAction() == editor.getSaveAction()).doClick();
            return null;
        });
        // Save disabled alone is not enough: the wait also needs the service to return the
        // expected tags, in the order of this list.
        waitFor(() -> !editor.getSaveAction().isEnabled()
                && tags(service, story).equals("[Jazz 1, Culture 1, Football 0.2]"));
        final Entry jazz = (Entry) studio.studio().getClient().read(new ResourceHandle(
                studio.serviceURI().resolve("drasatia/tag/jazz")), Collections.singletonList("application/atom+xml"), true)
                .getData();
        assertEquals("the new tag lies below Culture", studio.serviceURI().resolve("drasatia/tag/culture").toString(),
                jazz.getLink("http://www.vizrt.com/types/relation/parent").getHref().toString());

        // a picture's topics (the only scheme of its type) changed: its place Bergen stays
        final URI picture = studio.serviceURI().resolve("drasatia/content/picture-1");
        final AbstractContentEditor pictureEditor = onEdt(() -> {
            studio.studio().getContentEditorContainer().close(editor);
            return (AbstractContentEditor) studio.studio().getContentEditorContainer().open(service.getContent(picture));
        });
        // The tag search can only be toggled once the picture editor has loaded.
        waitFor(() -> find(frame, AbstractButton.class, b -> action(b, "ToggleTagSearchAction")).isEnabled());
        final JTextField pictureSearch = onEdt(() -> tagSearch(frame));
        pick(frame, pictureSearch, "Football", "Football");
        waitFor(() -> row(frame, "Football") != null);
        pick(frame, pictureSearch, "Politics", "Politics");
        waitFor(() -> row(frame, "Politics") != null);
        onEdt(() -> {
            find(row(frame, "Politics"), AbstractButton.class, b -> action(b, "RemoveTagAction")).doClick();
            find(frame, AbstractButton.class, b -> b.getAction() == pictureEditor.getSaveAction()).doClick();
            return null;
        });
        waitFor(() -> !pictureEditor.getSaveAction().isEnabled() && tags(service, picture).contains("Football"));
        // "Bergen" is kept although the picture's type shows only topics, and "Politics", added
        // and removed before the save, is not stored.
        assertEquals("[Football 1, Bergen 1]", tags(service, picture));
    }

    /** Opens the side bar's tag search and gives its text field. */
    private static JTextField tagSearch(Window pFrame) {
        // The search field is the one whose parent holds three components, the third being a
        // rating bar.
        find(pFrame, AbstractButton.class, b -> action(b, "ToggleTagSearchAction")).doClick();
        return find(pFrame, JTextField.class, f -> f.getParent().getComponentCount() == 3
                && f.getParent().getComponent(2) instanceof RatingBar);
    }

    /** Types the text into the search field, waits for the suggestion of that name and picks it. */
    private static void pick(Window pRoot, final JTextField pField, String pText, final String pName)
            throws Exception {
        onEdt(() -> {
            pField.setText(pText);
            return null;
        });
        final List<JList<?>> list = new ArrayList<JList<?>>();
        // Collects each showing list that offers the name, because several lists may be on screen.
        waitFor(() -> {
            list.clear();
            for (JList<?> suggestions : findAll(pRoot, JList.class, l -> l.isShowing())) {
                if (index(suggestions, pName) >= 0) {
                    list.add(suggestions);
                }
            }
            return !list.isEmpty();
        });
        onEdt(() -> {
            list.get(0).setSelectedIndex(index(list.get(0), pName));
            return null;
        });
        // Picking the new tag opens a modal dialog.
        SwingUtilities.invokeLater(pField::postActionEvent);
    }

    /**
     * Entries are compared by their plain text title, and other elements by their string form; the
     * result is -1 when none matches.
     */
    private static int index(JList<?> pList, String pName) {
        for (int i = 0; i < pList.getModel().getSize(); i++) {
            Object element = pList.getModel().getElementAt(i);
            if (pName.equals(element instanceof Entry ? AbderaUtils.getPlainTextTitle((Entry) element)
                    : String.valueOf(element))) {
                return i;
            }
        }
        return -1;
    }

    /** The row of the tag of that label in the side bar's tag lists, or null. */
    private static JPanel row(Container pRoot, String pLabel) {
        // A tag row is a showing panel of four components, with the label second and a rating bar
        // third.
        List<JPanel> rows = findAll(pRoot, JPanel.class, p -> p.isShowing() && p.getComponentCount() == 4
                && p.getComponent(1) instanceof JLabel && pLabel.equals(((JLabel) p.getComponent(1)).getText())
                && p.getComponent(2) instanceof RatingBar);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static boolean action(AbstractButton pButton, String pAction) {
        // Compares only the simple class name, so any action class of that name matches.
        return pButton.getAction() != null && pButton.getAction().getClass().getSimpleName().equals(pAction);
    }

    /** The saved tags of the item: label and relevance. */
    private static String tags(DrasatiaContentService pService, URI pItem) {
        List<String> tags = new ArrayList<String>();
        for (Object tag : (List<?>) pService.getContent(pItem).getProperty("com.drasatia.tags")) {
            tags.add(((TagRelation) tag).getLabel() + " " + ((TagRelation) tag).getRelevance());
        }
        return tags.toString();
    }
}
