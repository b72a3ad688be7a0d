package com.drasatia.studio.core.editors;

import static com.drasatia.studio.core.RunningStudio.dialog;
import static com.drasatia.studio.core.RunningStudio.find;
import static com.drasatia.studio.core.RunningStudio.findAll;
import static com.drasatia.studio.core.RunningStudio.onEdt;
import static com.drasatia.studio.core.RunningStudio.request;
import static com.drasatia.studio.core.RunningStudio.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;

import org.apache.commons.io.IOUtils;

import com.drasatia.domain.ContentReference;
import com.drasatia.studio.core.RunningStudio;
import com.drasatia.studio.core.search.ResultList;
import com.drasatia.studio.core.section.SectionNode;

/**
 * What the editing job tests share: the program logged in as jane, opening from the search
 * results, the field editors of an editor, the program's option dialogs, and the stand-in's
 * content read and written over HTTP as another user would.
 */
final class Editing {

    /**
     * Content type of the PUT in changeAsJohn. The body is the entry that the GET returned, with
     * one text replaced, so it is still an Atom entry.
     */
    static final String ATOM_ENTRY = "application/atom+xml; type=entry";

    /**
     * One program serves every test in the JVM. It is made by the first call to studio() and never
     * reset, so area(), frame() and uri() need studio() to have run first.
     */
    private static RunningStudio sStudio;

    private Editing() {
    }

    /** The program, logged in and showing the results of its first search. */
    static synchronized RunningStudio studio() throws Exception {
        if (sStudio == null) {
            sStudio = RunningStudio.loggedIn("jane", "jane");
            // selectResult and indexOf read the results list, so the root UI must exist and the
            // first search must have returned something.
            waitFor(() -> sStudio.studio().getContentStudioRootUI() != null && results().getModel().getSize() > 0);
            // all of the window on the screen, for the clicks of the tests
            onEdt(() -> {
                frame().setLocation(0, 0);
                return null;
            });
        }
        return sStudio;
    }

    static EditorsAreaUI area() {
        return (EditorsAreaUI) sStudio.studio().getContentEditorContainer();
    }

    static Container frame() {
        return sStudio.studio().getMainFrame();
    }

    static ResultList results() {
        // Takes the first ResultList in the frame, so there is assumed to be only one.
        return find(frame(), ResultList.class, l -> true);
    }

    static URI uri(String pId) {
        return sStudio.serviceURI().resolve("drasatia/content/" + pId);
    }

    /** Selects the result with the title and opens it as the results do; waits for its editor. */
    static AbstractContentEditor openFromResults(String pTitle) throws Exception {
        selectResult(pTitle);
        onEdt(() -> {
            results().openSelectedResults();
            return null;
        });
        return editor(pTitle);
    }

    static void selectResult(String pTitle) throws Exception {
        // studio() runs here, so openFromResults may be the first call of a test.
        studio();
        onEdt(() -> {
            if (indexOf(pTitle) < 0) {
                // a section chosen in the tree narrowed the search
                find(frame(), AbstractButton.class, b -> "Reset".equals(b.getText())).doClick();
            }
            return null;
        });
        // Reset starts a new search that fills the list later, so the title has to be waited for.
        waitFor(() -> indexOf(pTitle) >= 0);
        onEdt(() -> {
            // The index is looked up again on the EDT because the list may have changed since the
            // wait.
            results().setSelectedIndex(indexOf(pTitle));
            return null;
        });
    }

    private static int indexOf(String pTitle) {
        ResultList list = results();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            // Every element must be a ContentReference. Titles are compared exactly, and with
            // duplicate titles the first one wins.
            if (pTitle.equals(((ContentReference) list.getModel().getElementAt(i)).getDisplayName())) {
                return i;
            }
        }
        return -1;
    }

    /** The editor with the title, once it is loaded and its fields take edits. */
    static AbstractContentEditor editor(String pTitle) throws Exception {
        // The editor is listed before it has loaded. An editor without a lock manager counts as
        // ready at once; one with a lock manager is ready once the manager is initialized.
        waitFor(() -> editorNow(pTitle) != null && (editorNow(pTitle).getLockManager() == null
                || editorNow(pTitle).getLockManager().isInitialized()));
        return onEdt(() -> editorNow(pTitle));
    }

    private static AbstractContentEditor editorNow(String pTitle) {
        for (Object editor : area().getContentEditors()) {
            if (editor instanceof AbstractContentEditor && pTitle.equals(((AbstractContentEditor) editor).getTitle())) {
                return (AbstractContentEditor) editor;
            }
        }
        return null;
    }

    static JTextComponent text(AbstractContentEditor pEditor, String pField) {
        // A field with several text components yields the first one found under its root.
        return find((Container) pEditor.getPropertyEditorSupport().getPropertyEditorUI(pField).getRootComponent(),
                JTextComponent.class, t -> true);
    }

    /** Types at the end of the field, as a user does. */
    static void type(AbstractContentEditor pEditor, String pField, String pText) throws Exception {
        onEdt(() -> {
            JTextComponent text = text(pEditor, pField);
            // Inserting at getLength() appends the text. The insert goes through the document, so
            // document listeners see it as they see typing.
            text.getDocument().insertString(text.getDocument().getLength(), pText, null);
            return null;
        });
    }

    static void perform(AbstractContentEditor pEditor, String pAction) throws Exception {
        onEdt(() -> {
            // The action gets a null event. An unknown action name gets null from the map and
            // throws here.
            pEditor.getActionMap().get(pAction).actionPerformed(null);
            return null;
        });
    }

    /** The item of the menu bar's menus with the texts. */
    static JMenuItem menuItem(String... pPath) {
        // The bar's components are its menus. Each text is looked up among the items at the
        // current level, and a later duplicate overrides an earlier one. A missing text or a plain
        // item before the last text leaves nothing to search, so the result is null. For ("View",
        // "Search"), View is found on the bar and Search among View's items.
        Component[] items = ((JFrame) frame()).getJMenuBar().getComponents();
        JMenuItem item = null;
        for (String text : pPath) {
            item = null;
            for (Component component : items) {
                if (component instanceof JMenuItem && text.equals(((JMenuItem) component).getText())) {
                    item = (JMenuItem) component;
                }
            }
            items = item instanceof JMenu ? ((JMenu) item).getMenuComponents() : new Component[0];
        }
        return item;
    }

    /** Runs the call on the event dispatch thread and returns the editor it opens. */
    static AbstractContentEditor opened(Callable<?> pCall) throws Exception {
        // The count is taken first because only a rise in the count shows a new editor. A call
        // that only activates an editor already open never satisfies the wait.
        int editors = onEdt(() -> area().getContentEditors().size());
        onEdt(pCall);
        waitFor(() -> area().getContentEditors().size() > editors && area().getActiveEditor() instanceof AbstractContentEditor);
        return onEdt(() -> (AbstractContentEditor) area().getActiveEditor());
    }

    static JTree sectionTree() throws Exception {
        // The section tree is the showing tree that has an "openSelected" action.
        JTree tree = onEdt(() -> find(frame(), JTree.class, t -> t.isShowing() && t.getActionMap().get("openSelected") != null));
        waitFor(() -> tree.getRowCount() > 0);
        return tree;
    }

    /** Selects the section in the tree (a root section or a child of one). */
    static void selectSection(JTree pTree, String pName) throws Exception {
        // The wait repeats the whole scan. Rows expanded on one pass add their children, which
        // this pass or a later one reaches, because getRowCount() is read again on each turn.
        // Nodes without a section are never selected.
        waitFor(() -> {
            for (int row = 0; row < pTree.getRowCount(); row++) {
                Object node = pTree.getPathForRow(row).getLastPathComponent();
                if (node instanceof SectionNode && ((SectionNode) node).getSection() != null && pName.equals(node.toString())) {
                    pTree.setSelectionRow(row);
                    return true;
                }
                pTree.expandRow(row);
            }
            return false;
        });
    }

    /** Clicks with the mouse buttons into the middle of the area of the component (all of it if null). */
    static void click(Component pComponent, Rectangle pArea, int pButtons) throws Exception {
        Point point = onEdt(() -> {
            // The centre is relative to the component. For a 200 x 50 component at screen (10, 20)
            // with a null area, the click lands at (110, 45). Robot works in screen coordinates,
            // which is why studio() moves the frame to (0, 0).
            Rectangle area = pArea == null ? new Rectangle(pComponent.getSize()) : pArea;
            Point origin = pComponent.getLocationOnScreen();
            return new Point(origin.x + (int) area.getCenterX(), origin.y + (int) area.getCenterY());
        });
        // The Robot runs off the EDT because waitForIdle throws when called on the event dispatch
        // thread.
        Robot robot = new Robot();
        robot.mouseMove(point.x, point.y);
        robot.mousePress(pButtons);
        robot.mouseRelease(pButtons);
        robot.waitForIdle();
    }

    /** The texts of the dialog the program shows, once it shows. */
    static String dialogText() throws Exception {
        final JDialog dialog = dialog();
        return onEdt(() -> {
            StringBuilder text = new StringBuilder();
            for (JOptionPane pane : findAll(dialog, JOptionPane.class, p -> true)) {
                Object message = pane.getMessage();
                // Only the first element of an array message is taken. Label texts follow, each
                // after a space.
                text.append(message instanceof Object[] ? ((Object[]) message)[0] : message);
            }
            for (JLabel label : findAll(dialog, JLabel.class, l -> l.getText() != null)) {
                text.append(' ').append(label.getText());
            }
            return text.toString();
        });
    }

    /** Presses the button of the dialog (once it shows) that has the text. */
    static void press(String pButton) throws Exception {
        final JDialog dialog = dialog();
        onEdt(() -> {
            find(dialog, AbstractButton.class, b -> pButton.equals(b.getText())).doClick();
            return null;
        });
    }

    /** What the stand-in gives jane at the item's URI plus the path ("" for its entry). */
    static String get(String pId, String pPath) {
        try {
            // The path is appended to the item's URI as text. A failed request returns the
            // exception's text, so the test fails at its comparison and does not throw here.
            return IOUtils.toString(request(URI.create(uri(pId) + pPath), "GET", "jane", null, null).getInputStream(),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            return e.toString();
        }
    }

    /** Another user saves the item with a text of it replaced. */
    static void changeAsJohn(String pId, String pOld, String pNew) throws IOException {
        // The read and the PUT both go as john. replace changes every occurrence of the old text,
        // and an entry without it is put back unchanged.
        String entry = IOUtils.toString(request(uri(pId), "GET", "john", null, null).getInputStream(), StandardCharsets.UTF_8);
        HttpURLConnection put = request(uri(pId), "PUT", "john", ATOM_ENTRY, entry.replace(pOld, pNew));
        // Any status other than 200 counts as a failure.
        if (put.getResponseCode() != 200) {
            throw new IOException("PUT " + put.getResponseCode());
        }
    }
}
