/*
 * Runs the studio end to end to check spell checking in a plain text field and in an XHTML editor,
 * then the Tools menu's spelling settings. It logs in, opens a story, adds a misspelt word to the
 * title and pastes one into the body, and reads the first suggestion from each component's context
 * menu. It then picks Norwegian Bokmål and turns checking off, polling the roaming user preference
 * document after each click until the setting is stored.
 */
package com.drasatia.studio.core.editors.spellcheck;

import static com.drasatia.studio.core.RunningStudio.find;
import static com.drasatia.studio.core.RunningStudio.onEdt;
import static com.drasatia.studio.core.RunningStudio.waitFor;
import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

import org.junit.Test;

import com.drasatia.studio.core.RunningStudio;
import com.drasatia.studio.core.editors.EditorsAreaUI;
import com.drasatia.studio.core.editors.xhtml.XHTMLEditorUI;

/**
 * Misspelt words of a text field and of an XHTML field are marked and their context menus
 * offer suggestions; Tools › Check Spelling and the language menu (with the stand-in's downloaded
 * Norwegian dictionary) are kept in the user's roaming preferences.
 */
public class SpellCheckingTest {

    /**
     * Set before any wait calls preferences(), which reads through this studio's service URI.
     */
    private RunningStudio mStudio;

    @Test
    public void misspeltWordsOfferSuggestionsAndTheSpellingMenuIsKeptInTheRoamingPreferences() throws Exception {
        mStudio = RunningStudio.start();
        // Set before logging in, so that the dictionary list the language menu waits on below is
        // read from the running service's dictionaries path.
        System.setProperty("com.drasatia.xmlmind.dictionary.list.url", mStudio.serviceURI() + "studio/dictionaries");
        mStudio.logIn("jane", "jane");
        // A user and a content root both being present means the login has finished.
        waitFor(() -> mStudio.studio().getUser() != null && mStudio.studio().getContentStudioRootUI() != null);
        final JFrame frame = mStudio.studio().getMainFrame();
        // The Norwegian item appears in the menus only once the dictionary list has been read.
        waitFor(() -> menuItem(frame, "Norwegian Bokmål") != null);
        onEdt(() -> {
            ((EditorsAreaUI) mStudio.studio().getContentEditorContainer())
                    .open(mStudio.serviceURI().resolve("drasatia/content/story-4"), null);
            return null;
        });
        // An editable, showing XHTML editor means the story has loaded.
        waitFor(() -> !RunningStudio.findAll(frame, XHTMLEditorUI.class, e -> e.isShowing() && e.isEditable()).isEmpty());
        final JTextComponent title = onEdt(() -> find(frame, JTextComponent.class,
                t -> t.isShowing() && "New concert hall opens".equals(t.getText())));
        final XHTMLEditorUI body = onEdt(() -> find(frame, XHTMLEditorUI.class, e -> e.isShowing()));

        onEdt(() -> {
            // The caret must lie inside the misspelt word, because the suggestions are for the
            // word at the caret: "New concert hall opens tonihgt" is 30 characters long, so the
            // caret goes to 28, between "h" and "g".
            title.getDocument().insertString(title.getDocument().getLength(), " tonihgt", null);
            title.setCaretPosition(title.getDocument().getLength() - 2);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(" A mispelt word"), null);
            // The caret is put at the end of the body, so the clipboard text is appended there by
            // the plain paste action.
            body.getCaret().setDotIndex(body.getViewRoot().getViewCharSequence().length());
            body.getActionMap().get("paste").actionPerformed(new ActionEvent(body, 0, "paste"));
            return null;
        });
        // suggestions() polls, because a word is only marked once the checker has run over the
        // changed text.
        assertEquals("tonight", suggestions(title).get(0));
        onEdt(() -> {
            // Two characters into "mispelt", so the context menu offers suggestions for that word.
            body.getCaret().setDotIndex(body.getViewRoot().getViewCharSequence().toString().indexOf("mispelt") + 2);
            return null;
        });
        assertEquals("misspelt", suggestions(body).get(0));

        click(frame, "Norwegian Bokmål");
        // Picking the language is only confirmed once the roaming preferences hold the "nb" code.
        waitFor(() -> preferences().contains("\"spellCheckerLanguage\":\"nb\""));
        click(frame, "Check Spelling");
        waitFor(() -> preferences().contains("\"spellCheckerEnabled\":false"));
        // With checking off, the title has no marks and the body's context menu no longer starts
        // with a Spelling submenu.
        assertEquals(0, onEdt(() -> title.getHighlighter().getHighlights().length).intValue());
        assertEquals(new ArrayList<String>(), onEdt(() -> suggestionsNow(body)));
    }

    /** The suggestions of the Spelling menu the component's context menu shows at its caret. */
    private static List<String> suggestions(final JComponent pField) throws Exception {
        waitFor(() -> !suggestionsNow(pField).isEmpty());
        return onEdt(() -> suggestionsNow(pField));
    }

    /**
     * Shows the popup at the field's corner and reads its first entry, then hides the popup again;
     * it must run on the event dispatch thread. The result is empty when that entry is not a
     * submenu, for example while spelling is off.
     */
    private static List<String> suggestionsNow(JComponent pField) {
        JPopupMenu popup = pField.getComponentPopupMenu();
        popup.show(pField, 0, 0);
        List<String> suggestions = new ArrayList<String>();
        Component first = popup.getComponent(0);
        if (first instanceof JMenu) {
            for (Component item : ((JMenu) first).getMenuComponents()) {
                if (item instanceof JMenuItem) {
                    suggestions.add(((JMenuItem) item).getText());
                }
            }
        }
        popup.setVisible(false);
        return suggestions;
    }

    /**
     * Flattens every menu of the menu bar, submenus included, and returns the first item whose
     * text matches, or null while no item matches yet.
     */
    private static JMenuItem menuItem(JFrame pFrame, String pText) {
        List<JMenuItem> items = new ArrayList<JMenuItem>();
        for (Component menu : pFrame.getJMenuBar().getComponents()) {
            collect((JMenu) menu, items);
        }
        for (JMenuItem item : items) {
            if (pText.equals(item.getText())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Submenus are descended into and not added themselves, so only leaf items are collected;
     * separators are skipped.
     */
    private static void collect(JMenu pMenu, List<JMenuItem> pItems) {
        for (Component item : pMenu.getMenuComponents()) {
            if (item instanceof JMenu) {
                collect((JMenu) item, pItems);
            } else if (item instanceof JMenuItem) {
                pItems.add((JMenuItem) item);
            }
        }
    }

    private static void click(final JFrame pFrame, final String pText) throws Exception {
        onEdt(() -> {
            menuItem(pFrame, pText).doClick();
            return null;
        });
    }

    /**
     * A missing preference document gives an empty string, so the waits keep polling until it is
     * first written; any other read failure stops the test.
     */
    private String preferences() {
        try {
            return RunningStudio.read(URI.create(mStudio.serviceURI()
                    + "drasatia/roaming/user/com.drasatia.studio.userpreference"));
        } catch (FileNotFoundException e) {
            return "";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
