/*
 * Three UI tests share one logged-in studio that is created once per class. Each test opens a
 * content item by id and finds Swing components by their text, class or action class name. It
 * changes fields through those components on the event thread, saves with save, and checks the
 * stored XML that atStandIn returns. Results that can arrive after a call returns are polled with
 * waitFor instead of asserted at once. Each test works on a different item: story-4, story-2 or
 * story-3.
 */
package com.drasatia.studio.core.editors;

import static com.drasatia.studio.core.RunningStudio.files;
import static com.drasatia.studio.core.RunningStudio.find;
import static com.drasatia.studio.core.RunningStudio.findAll;
import static com.drasatia.studio.core.RunningStudio.onEdt;
import static com.drasatia.studio.core.RunningStudio.waitFor;
import static com.drasatia.studio.core.editors.EditorJobSteps.atStandIn;
import static com.drasatia.studio.core.editors.EditorJobSteps.indexOf;
import static com.drasatia.studio.core.editors.EditorJobSteps.open;
import static com.drasatia.studio.core.editors.EditorJobSteps.save;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.TransferHandler;

import org.apache.abdera.model.Entry;
import org.apache.commons.io.FileUtils;
import org.joda.time.LocalDate;
import org.junit.BeforeClass;
import org.junit.Test;

import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.domain.schedule.RecurrenceType;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.RunningStudio;
import com.drasatia.studio.core.binding.ContentSummaryBinding;
import com.drasatia.studio.core.binding.ListPropertyBinding;
import com.drasatia.studio.core.search.ResultList;
import com.drasatia.swing.ComponentList;

/**
 * A content item's sections, home section, inbox and list, its relations and a
 * schedule field, each saved to the stand-in.
 */
public class SectionsRelationsSchedulesTest {

    /**
     * Set by logIn before any test runs and read by every test to reach the main frame.
     */
    private static RunningStudio sStudio;

    @BeforeClass
    public static void logIn() throws Exception {
        sStudio = EditorJobSteps.loggedIn();
    }

    @Test
    public void aSectionFoundBySearchBecomesHomeSectionWithInboxAndListAndAnotherIsRemoved() throws Exception {
        AbstractContentEditor editor = open("story-4");
        JComponent root = editor.getRootComponent();
        JLabel addSection = find(root, JLabel.class, l -> "Add section".equals(l.getText()));
        Container searchPanel = addSection.getParent();
        // The "Add section" label is a JLabel, not a button, so a synthetic click event is
        // dispatched to it. The search field is then looked up in the label's parent.
        onEdt(() -> { click(addSection); return null; });
        JTextField search = find(searchPanel, JTextField.class, f -> true);
        onEdt(() -> { search.setText("Spo"); return null; });
        // Waits for any showing list whose first element is an Atom Entry, i.e. that search
        // matches have arrived, before postActionEvent submits the field.
        waitFor(() -> !findAll(sStudio.studio().getMainFrame(), JList.class, l -> l.isShowing() && l.getModel().getSize() > 0
                                                           && l.getModel().getElementAt(0) instanceof Entry).isEmpty());
        onEdt(() -> { search.postActionEvent(); return null; });

        // The sections list is told apart from other ComponentLists in the editor by the class
        // name of its remove action.
        ComponentList sections = find(root, ComponentList.class, l -> l.getActionMap().get("remove") != null
            && l.getActionMap().get("remove").getClass().getName().contains("SectionListPropertyEditorUI"));
        // The sport row must exist and show exactly one Inbox label before its buttons are used.
        waitFor(() -> sectionIndex(sections, "sport") >= 0 && findAll((Container) sections.getComponentByIndex(
            sectionIndex(sections, "sport")), JLabel.class, l -> "Inbox".equals(l.getText())).size() == 1);
        onEdt(() -> {
            int sport = sectionIndex(sections, "sport");
            // Presses the second button of the sport row, then the button labelled Sport picks.
            // The final check expects story-4 in both the sport inbox pool and the sport list
            // pool.
            click(findAll((Container) sections.getComponentByIndex(sport), JButton.class, b -> true).get(1));
            find(sStudio.studio().getMainFrame(), AbstractButton.class, b -> "Sport picks".equals(b.getText())).doClick();
            Rectangle row = sections.getCellBounds(sport, sport);
            // A right-button press flagged as a popup trigger, at the sport row's bounds, opens
            // the menu that holds the home-section item.
            sections.dispatchEvent(new MouseEvent(sections, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK,
                                                  row.x + 5, row.y + 5, 1, true, MouseEvent.BUTTON3));
            find(sStudio.studio().getMainFrame(), JMenuItem.class, i -> "Make sport the Home Section".equals(i.getText())).doClick();
            // The local row is looked up again because the home-section change came first; the
            // saved XML must then hold no section link to local.
            sections.setSelectedIndex(sectionIndex(sections, "local"));
            sections.getActionMap().get("remove").actionPerformed(null);
            return null;
        });
        save(editor);

        String saved = atStandIn("drasatia/content/story-4");
        // The home-section field must hold a link built from the service URI to sport.
        assertTrue(saved.contains("<vdf:field name=\"com.drasatia.home-section\"><vdf:value><link href=\""
                                  + sStudio.serviceURI() + "drasatia/content/sport\""));
        assertFalse(saved.contains("drasatia/content/local\" rel=\"section\""));
        // The pools are polled, not asserted, because they may change after save returns.
        waitFor(() -> atStandIn("drasatia/content/inbox-sport/pool").contains("drasatia/content/story-4\"")
                      && atStandIn("drasatia/content/list-sport/pool").contains("drasatia/content/story-4\""));
    }

    @Test
    public void relationsAddedFromTheResultsAndFromFilesAreReorderedRemovedAndTheirSummariesEdited() throws Exception {
        AbstractContentEditor editor = open("story-2");
        ListPropertyBinding related = (ListPropertyBinding) editor.getPropertyEditorSupport().getPropertyBinding("related");
        ResultList results = find(sStudio.studio().getMainFrame(), ResultList.class, r -> indexOf(r, "story-3") >= 0);
        onEdt(() -> {
            // Both rows are selected, so one add-relations action adds both items, and the wait
            // expects exactly two relations.
            results.setSelectedIndices(new int[] { indexOf(results, "story-3"), indexOf(results, "story-4") });
            results.getAddRelationsAction().actionPerformed(null);
            return null;
        });
        waitFor(() -> related.getListModel().size() == 2);

        ComponentList list = (ComponentList) editor.getPropertyEditorSupport().getPropertyEditorUI("related").getRootComponent();
        // A bundled picture is copied under a new name so its relation can be found as
        // harbour-at-night in the saved XML.
        File picture = new File(FileUtils.getTempDirectory(), "harbour-at-night.png");
        FileUtils.copyFile(new File("stubs/server/data/binaries/harbour.png"), picture);
        onEdt(() -> {
            list.setSelectedIndex(0);
            return list.getTransferHandler().importData(new TransferHandler.TransferSupport(list, files(picture)));
        });
        // Every relation's link must have the http scheme, so the imported file's relation points
        // at the server and not at a local file URI.
        waitFor(() -> related.getListModel().size() == 3 && related.getListModel().stream()
            .allMatch(b -> ((ContentSummary) b.getValue()).getContentLink().getHref().getScheme().equals("http")));

        onEdt(() -> {
            // A private clipboard with MOVE lets a relation be exported and imported into the same
            // list without touching the system clipboard. Importing with row 0 selected moves
            // story-4 to the head.
            Clipboard clipboard = new Clipboard("reorder");
            list.setSelectedIndex(relationIndex(related, "story-4"));
            list.getTransferHandler().exportToClipboard(list, clipboard, TransferHandler.MOVE);
            list.setSelectedIndex(0);
            list.getTransferHandler().importData(new TransferHandler.TransferSupport(list, clipboard.getContents(null)));
            list.setSelectedIndex(relationIndex(related, "story-3"));
            list.getActionMap().get("remove").actionPerformed(null);
            // Sets the lead of the relation at row 0 after the move and the removal, through that
            // summary's child binding named lead.
            for (AbstractPropertyBinding field : ((ContentSummaryBinding) related.getListModel().get(0)).getChildBindings()) {
                if (field.getPropertyDescriptor().getName().equals("lead")) {
                    field.setValue("All about the new hall.");
                }
            }
            return null;
        });
        save(editor);

        String saved = atStandIn("drasatia/content/story-2");
        // Keeps only the text from the related field up to the first list end, so the checks below
        // cannot match other fields. The order check requires the first relation's title to come
        // before the picture's name.
        saved = saved.substring(saved.indexOf("<vdf:field name=\"related\">"), saved.indexOf("</vdf:list>"));
        assertTrue(saved, saved.indexOf("New concert hall opens") < saved.indexOf("harbour-at-night"));
        assertTrue(saved, saved.contains("<vdf:field name=\"lead\"><vdf:value>All about the new hall.</vdf:value>"));
        assertFalse(saved, saved.contains("Parties prepare their lists"));
    }

    @Test
    public void aMonthlyScheduleWithAnExceptionIsSavedAndAnInvertedDateRangeIsInvalid() throws Exception {
        AbstractContentEditor editor = open("story-3");
        AbstractPropertyBinding hours = editor.getPropertyEditorSupport().getPropertyBinding("opening-hours");
        JComponent schedule = editor.getPropertyEditorSupport().getPropertyEditorUI("opening-hours").getRootComponent();
        // The two date fields that exist before an exception is added are the start and end dates.
        // They are captured now, so the exception's fields can be found later by leaving these two
        // out.
        List<JFormattedTextField> dates = findAll(schedule, JFormattedTextField.class, f -> true);
        onEdt(() -> {
            // The Until button enables the end date, and an end date one day before the start date
            // makes the range inverted.
            dates.get(0).setValue(new LocalDate(2026, 12, 1));
            find(schedule, AbstractButton.class, b -> "Until:".equals(b.getText())).doClick();
            dates.get(1).setValue(new LocalDate(2026, 11, 30));
            return null;
        });
        // The inverted range must both mark the binding invalid and disable saving.
        waitFor(() -> !hours.getState().isValid() && !editor.getSaveAction().isEnabled());

        onEdt(() -> {
            dates.get(1).setValue(new LocalDate(2027, 5, 31));
            // The recurrence type box is the only combo box in the schedule with three items.
            find(schedule, JComboBox.class, c -> c.getItemCount() == 3).setSelectedItem(RecurrenceType.MONTHLY_DATE);
            find(schedule, AbstractButton.class, b -> "Add Exception".equals(b.getText())).doClick();
            List<JFormattedTextField> exception = findAll(schedule, JFormattedTextField.class, f -> !dates.contains(f));
            exception.get(0).setValue(new LocalDate(2027, 1, 1));
            return null;
        });
        waitFor(() -> hours.getState().isValid());
        save(editor);

        String saved = atStandIn("drasatia/content/story-3");
        assertTrue(saved, saved.contains("<vdf:recurrence type=\"MONTHLY_DATE\""));
        assertTrue(saved.contains("start-date=\"2026-12-01\" end-date=\"2027-05-31\""));
        // The added exception is stored with type NONE and closed set to true.
        assertTrue(saved.contains("<vdf:exception type=\"NONE\" date=\"2027-01-01\" closed=\"true\"/>"));
    }

    private static void click(JComponent pComponent) {
        // A synthetic left click at (1,1) inside the component, not flagged as a popup trigger; it
        // reaches the component's own mouse listeners without moving the real pointer.
        pComponent.dispatchEvent(new MouseEvent(pComponent, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_DOWN_MASK, 1, 1,
                                                1, false, MouseEvent.BUTTON1));
    }

    /**
     * Each model element is a binding holding a Link. The index of the first one whose href ends
     * with "/" plus the id is returned, or -1 if none does.
     */
    private static int sectionIndex(ComponentList pSections, String pId) {
        for (int i = 0; i < pSections.getModel().getSize(); i++) {
            Link section = (Link) ((AbstractPropertyBinding) pSections.getModel().getElementAt(i)).getValue();
            if (section.getHref().toString().endsWith("/" + pId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same search over the relations, matching on each summary's content link, returning -1 if
     * none matches.
     */
    private static int relationIndex(ListPropertyBinding pRelations, String pId) {
        for (int i = 0; i < pRelations.getListModel().size(); i++) {
            ContentSummary relation = (ContentSummary) pRelations.getListModel().get(i).getValue();
            if (relation.getContentLink().getHref().toString().endsWith("/" + pId)) {
                return i;
            }
        }
        return -1;
    }
}
