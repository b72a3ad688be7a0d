/*
 * Edits a story's XHTML body as a user does and checks what the service stores. It pastes HTML,
 * drops a related content item and a picture file at the caret, and replaces "concert" with
 * "music" through Edit › Replace…. After saving, it pulls the body field out of the stored
 * document and matches each expected fragment, including the inline relations to the item and the
 * picture. The mobile field inherits from the body and is not stored until a paste into it ends
 * the inheritance.
 */
package com.drasatia.studio.core.editors.xhtml;

import static com.drasatia.studio.core.RunningStudio.files;
import static com.drasatia.studio.core.RunningStudio.find;
import static com.drasatia.studio.core.RunningStudio.findAll;
import static com.drasatia.studio.core.RunningStudio.onEdt;
import static com.drasatia.studio.core.RunningStudio.read;
import static com.drasatia.studio.core.RunningStudio.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URI;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.TransferHandler;

import org.junit.Test;

import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.studio.binding.DelegatingBinding;
import com.drasatia.studio.core.RunningStudio;
import com.drasatia.studio.core.binding.XHTMLPropertyBinding;
import com.drasatia.studio.core.dnd.ContentSummaryTransferable;
import com.drasatia.studio.core.editors.EditorsAreaUI;

/**
 * A story's XHTML body edited as a user does (Paste HTML, a content item and a file dropped
 * inline, Edit › Replace…), saved to the stand-in; its inheriting field follows the body until it is edited.
 */
public class XHTMLEditingTest {

    private RunningStudio mStudio;
    private JFrame mFrame;

    @Test
    public void theStandInHoldsTheEditedXHTMLAndItsInlineRelations() throws Exception {
        mStudio = RunningStudio.loggedIn("jane", "jane");
        final URI story = mStudio.serviceURI().resolve("drasatia/content/story-4");
        onEdt(() -> {
            ((EditorsAreaUI) mStudio.studio().getContentEditorContainer()).open(story, null);
            return null;
        });
        mFrame = mStudio.studio().getMainFrame();
        // Two editable XHTML editors, the body and the mobile text, mean the story has loaded.
        waitFor(() -> findAll(mFrame, XHTMLEditorUI.class, e -> e.isShowing() && e.isEditable()).size() == 2);
        final XHTMLEditorUI body = editor("com.drasatia.text");
        final XHTMLEditorUI mobile = editor("mobile-text");
        final File picture = File.createTempFile("inline", ".png");
        // A 4 by 4 PNG written to a temporary file is the picture dropped inline; its file name is
        // later looked for in the stored binary link.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", picture);

        onEdt(() -> {
            // Put at the end of the body, so the pasted HTML is appended after the existing text.
            body.getCaret().setDotIndex(body.getViewRoot().getViewCharSequence().length());
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                    new StringSelection("<p>Tickets <b>sold</b><script>x()</script>"), null);
            body.getActionMap().get("pasteHtml").actionPerformed(new ActionEvent(body, 0, "pasteHtml"));
            return null;
        });
        waitFor(() -> body.getViewRoot().getViewCharSequence().toString().contains("sold"));
        onEdt(() -> {
            // Both drops land at view index 3.
            body.getCaret().setDotIndex(3);
            ContentSummary item = new ContentSummary(body.getBinding().getContentDescriptor().getSummaryDescriptor(),
                    new Link(mStudio.serviceURI().resolve("drasatia/content/story-3"), "related",
                            "application/atom+xml; type=entry", "Parties prepare their lists"));
            drop(body, new ContentSummaryTransferable(item));
            drop(body, files(picture));
            return null;
        });
        // Both drops are done once the relations list holds two entries, the item and the picture,
        // and the body has one image.
        waitFor(() -> ((XHTMLPropertyBinding) body.getBinding()).getRelationsBinding().getListModel().size() == 2
                && body.getDocument().getElementsByTagName("img").getLength() == 1);
        onEdt(() -> body.requestFocusInWindow());
        // Focus must be on the body before the menu is used, so that Replace acts on it.
        waitFor(body::isFocusOwner);
        onEdt(() -> {
            mFrame.getJMenuBar().getMenu(1).doClick();
            return null;
        });
        onEdt(() -> {
            // Edit › Replace… clicked: the menu closes (the focus goes back to the body's text pane), then its action
            MenuSelectionManager.defaultManager().clearSelectedPath();
            // The menu is closed before the delegating replace action runs, so the action reaches
            // the body's text pane.
            mStudio.studio().getDelegatingActions().get("replace").actionPerformed(null);
            return null;
        });
        onEdt(() -> {
            // The first field of the search bar takes the search text and the second the
            // replacement.
            java.util.List<JTextField> fields = findAll(mStudio.studio().getFieldSearchUI(), JTextField.class, f -> true);
            fields.get(0).setText("concert");
            fields.get(1).setText("music");
            find(mStudio.studio().getFieldSearchUI(), AbstractButton.class, b -> "Replace".equals(b.getText())).doClick();
            return null;
        });
        waitFor(() -> body.getViewRoot().getViewCharSequence().toString().contains("music hall"));
        // Editing the body keeps the mobile field inherited.
        assertTrue(((DelegatingBinding<?>) mobile.getBinding()).isInherited());
        save(body);

        String saved = read(story);
        // Pulls the body field's content out of the stored document; if the field is absent, the
        // whole document stays and the matches below run on it.
        String xhtml = saved.replaceAll("(?s).*<vdf:field name=\"com.drasatia.text\">(.*?)</vdf:field>.*", "$1");
        for (String part : new String[] { "<p>The ", "<a href=\"[^\"]*story-3\"[^>]*>Parties prepare their lists</a>",
                "<img [^>]*src=\"[^\"]*/binary/" + picture.getName() + "\"", "music hall", "<p>Tickets\\s+<b>sold</b>" }) {
            assertTrue(part + " in " + xhtml, xhtml.matches("(?s).*" + part + ".*"));
        }
        assertTrue(saved, saved.matches("(?s).*name=\"com.drasatia.inline-relations\">.*story-3.*binary/" + picture.getName()
                + ".*"));
        // An inherited field is not written to the stored document.
        assertFalse(saved, saved.contains("name=\"mobile-text\""));

        onEdt(() -> {
            // The clipboard still holds the HTML string set before.
            mobile.getActionMap().get("paste").actionPerformed(new ActionEvent(mobile, 0, "paste"));
            return null;
        });
        waitFor(() -> !((DelegatingBinding<?>) mobile.getBinding()).isInherited());
        save(mobile);
        assertTrue(read(story).contains("name=\"mobile-text\""));
    }

    private XHTMLEditorUI editor(String pField) {
        return find(mFrame, XHTMLEditorUI.class, e -> e.isShowing() && e.getPropertyDescriptor().getName().equals(pField));
    }

    private static void drop(XHTMLEditorUI pEditor, Transferable pData) {
        // The editor's first child is taken as the text pane that owns the transfer handler.
        JComponent pane = (JComponent) pEditor.getComponent(0);
        // A TransferSupport made from a component and a Transferable is the clipboard kind, so the
        // data is imported as a paste at the caret.
        pane.getTransferHandler().importData(new TransferHandler.TransferSupport(pane, pData));
    }

    private void save(final XHTMLEditorUI pEdited) throws Exception {
        final AbstractButton save = onEdt(() -> find(mFrame, AbstractButton.class,
                b -> b.isShowing() && "Save".equals(b.getText())));
        waitFor(save::isEnabled);
        onEdt(() -> {
            save.doClick();
            return null;
        });
        // The save is done when the button is disabled and the edited field's binding no longer
        // reports a modification.
        waitFor(() -> !save.isEnabled() && !pEdited.getBinding().getState().isModification());
    }
}
