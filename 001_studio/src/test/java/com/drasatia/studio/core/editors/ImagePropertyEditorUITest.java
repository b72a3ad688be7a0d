/*
 * Logs in and opens the picture-1 content in its editor, then rotates the image a quarter turn,
 * crops it square and saves it. It then checks the size of the binary that the service holds. A
 * second round rotates the saved image again, crops it with an explicit mask, saves it and checks
 * the new size. The size on screen is taken from the preferred size of the ZoomComponent at the
 * zoom the editor opens with. Buttons are found by the simple class name of their action, and the
 * aspect choice is found by an item's text, ignoring case.
 */
package com.drasatia.studio.core.editors;

import static com.drasatia.studio.core.RunningStudio.find;
import static com.drasatia.studio.core.RunningStudio.onEdt;
import static com.drasatia.studio.core.RunningStudio.request;
import static com.drasatia.studio.core.RunningStudio.waitFor;
import static org.junit.Assert.assertEquals;

import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.Content;
import com.drasatia.studio.core.RunningStudio;
import com.drasatia.studio.core.binding.ImagePropertyBinding;
import com.drasatia.studio.core.image.CropComponent;
import com.drasatia.studio.core.image.ImageEdit;
import com.drasatia.studio.editors.ContentEditor;
import com.drasatia.swing.ZoomComponent;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import org.junit.Test;

public class ImagePropertyEditorUITest {

    /**
     * The picture's 160 x 100 image turned a quarter to the right and then cropped square is, once
     * saved, the 100 x 100 image the stand-in holds.
     */
    @Test
    public void theRotatedAndCroppedImageIsUploadedWithTheSave() throws Exception {
        final RunningStudio studio = RunningStudio.loggedIn("jane", "jane");
        waitFor(() -> studio.studio().getContentStudioRootUI() != null);
        // This is the URI of the image binary; after each save it is read back to check the stored
        // size.
        final URI binary = studio.serviceURI().resolve("drasatia/content/picture-1/binary/harbour.png");
        final Content picture = studio.studio().getContentService().getContent(
                studio.serviceURI().resolve("drasatia/content/picture-1"));
        final JComponent editor = onEdt(() -> studio.studio().getContentEditorContainer().open(picture))
                .getEditorComponent();
        final AbstractButton rotate = onEdt(() -> button(editor, "Rotate90Action"));
        // The click waits until the image shows at 160 x 100 and rotate is enabled, so it reaches
        // an editor whose image has loaded.
        waitFor(() -> rotate.isEnabled() && size(editor).equals(new Dimension(160, 100)));
        onEdt(() -> {
            rotate.doClick();
            return null;
        });
        // A quarter turn swaps width and height, so 160 x 100 becomes 100 x 160.
        waitFor(() -> size(editor).equals(new Dimension(100, 160)));
        onEdt(() -> {
            // The square aspect applied to the 100 x 160 image crops it to the shorter side, which
            // gives the 100 x 100 awaited below.
            JComboBox<?> aspects = find(editor, JComboBox.class, c -> item(c, "square") != null);
            aspects.setSelectedItem(item(aspects, "square"));
            button(editor, "CropAction").doClick();
            return null;
        });
        waitFor(() -> size(editor).equals(new Dimension(100, 100)));
        onEdt(() -> {
            find(editor, AbstractButton.class, b -> b.getAction() == editor.getActionMap().get("save")).doClick();
            return null;
        });
        BufferedImage held = null;
        // This polls every 200 ms for up to 30 seconds, reading through the program's own client.
        // Any width other than the original 160 means the saved image has replaced the old one. If
        // time runs out, held keeps the last read, and the assertion reports its size.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            try (InputStream input = (InputStream) studio.studio().getClient()
                    .read(new ResourceHandle(binary), null, true).getData()) {
                held = ImageIO.read(input);
            }
            if (held.getWidth() != 160) {
                break;
            }
        }
        assertEquals(new Dimension(100, 100), new Dimension(held.getWidth(), held.getHeight()));

        // The saved image turned again and a strip along the foot of the turned image cropped: once saved, the
        // stand-in holds the 100 x 10 strip.
        final ImagePropertyBinding binding = (ImagePropertyBinding) onEdt(() -> ((AbstractContentEditor) studio.studio()
                .getContentEditorContainer().getActiveEditor()).getPropertyEditorSupport().getPropertyBinding("binary"));
        // The second round starts only once the binding's unfiltered image is the saved one, 100
        // wide. The binding must also no longer be busy, and rotate must be enabled again.
        waitFor(() -> binding.getUnfilteredImage().getWidth() == 100 && !binding.isBusy() && rotate.isEnabled());
        onEdt(() -> {
            rotate.doClick();
            return null;
        });
        // Turning the 100 x 100 square leaves its shown size unchanged, so the wait is on
        // isModified rather than on the size.
        waitFor(() -> binding.getImageEdit().isModified() && !binding.isBusy());
        onEdt(() -> {
            JComboBox<?> aspects = find(editor, JComboBox.class, c -> item(c, "square") != null);
            aspects.setSelectedItem(item(aspects, "square"));
            // This mask covers the full width and the lowest tenth of the height. That matches the
            // awaited 100 x 10 result: the 100 x 100 image is cut down to a strip 10 high.
            find(editor, CropComponent.class, c -> true).setCropMask(new ImageEdit.CropMask(0, 0.9, 1, 0.1));
            button(editor, "CropAction").doClick();
            return null;
        });
        waitFor(() -> size(editor).equals(new Dimension(100, 10)));
        onEdt(() -> {
            find(editor, AbstractButton.class, b -> b.getAction() == editor.getActionMap().get("save")).doClick();
            return null;
        });
        // The final check reads the binary with a direct GET request rather than through the
        // program's client.
        waitFor(() -> held(binary).equals(new Dimension(100, 10)));
    }

    /** The size of the image the stand-in holds at the URI. */
    private static Dimension held(URI pBinary) {
        // A failed read is rethrown unchecked, as an IllegalStateException.
        try (InputStream input = request(pBinary, "GET", "jane", null, null).getInputStream()) {
            BufferedImage image = ImageIO.read(input);
            return new Dimension(image.getWidth(), image.getHeight());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static AbstractButton button(JComponent pEditor, String pAction) {
        // The match uses the simple class name of the button's action, for example
        // "Rotate90Action", and buttons with no action are skipped.
        return find(pEditor, AbstractButton.class,
                b -> b.getAction() != null && b.getAction().getClass().getSimpleName().equals(pAction));
    }

    private static Object item(JComboBox<?> pComboBox, String pName) {
        for (int i = 0; i < pComboBox.getItemCount(); i++) {
            // Items are compared through String.valueOf, ignoring case, so "square" matches
            // "Square". The method returns null when no item matches, which is how the finders
            // above pick the combo box that offers the square aspect.
            if (pName.equalsIgnoreCase(String.valueOf(pComboBox.getItemAt(i)))) {
                return pComboBox.getItemAt(i);
            }
        }
        return null;
    }

    /** The size of the image shown at the zoom the editor opens with (100%). */
    private static Dimension size(JComponent pEditor) {
        return find(pEditor, ZoomComponent.class, z -> true).getPreferredSize();
    }
}
