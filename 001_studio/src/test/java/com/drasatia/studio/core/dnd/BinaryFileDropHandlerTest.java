/*
 * Logs in, writes a 40 by 30 PNG and a text file into a temporary folder, and drops both at once
 * on the root UI through its transfer handler. The text file must produce an error dialog that
 * names it, which the test answers. The image must end up as one open editor whose content type is
 * the picture type. Its binary link must read back from the server as an image 40 pixels wide.
 */
package com.drasatia.studio.core.dnd;

import static com.drasatia.studio.core.RunningStudio.files;
import static com.drasatia.studio.core.RunningStudio.findAll;
import static com.drasatia.studio.core.RunningStudio.onEdt;
import static com.drasatia.studio.core.RunningStudio.waitFor;
import static org.junit.Assert.assertEquals;

import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.Content;
import com.drasatia.domain.Link;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.RunningStudio;

import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler.TransferSupport;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BinaryFileDropHandlerTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Files dropped on the main window: a type no collection accepts gives the program's error, an
     * image becomes a picture of the stand-in holding the file and opens in an editor.
     */
    @Test
    public void aDroppedImageBecomesAPictureAndOpens() throws Exception {
        final RunningStudio running = RunningStudio.loggedIn("jane", "jane");
        waitFor(() -> running.studio().getContentStudioRootUI() != null);
        final ContentStudio studio = running.studio();
        final File image = mFolder.newFile("dropped.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image);
        final File text = mFolder.newFile("dropped.txt");
        FileUtils.writeStringToFile(text, "no picture", StandardCharsets.UTF_8);
        final Transferable files = files(image, text);
        // importData runs on the event thread via invokeLater, so a modal dialog it opens does not
        // block the test thread.
        SwingUtilities.invokeLater(() -> {
            JComponent root = studio.getContentStudioRootUI();
            root.getTransferHandler().importData(new TransferSupport(root, files));
        });
        waitFor(() -> !error(studio).isEmpty());
        onEdt(() -> {
            // Setting the option pane's value answers the error dialog as pressing OK would.
            error(studio).get(0).setValue(JOptionPane.OK_OPTION);
            return null;
        });
        waitFor(() -> studio.getContentEditorContainer().getContentEditors().size() == 1);
        Content picture = onEdt(() -> studio.getContentEditorContainer().getContentEditors().get(0)).getContent();
        assertEquals("com.drasatia.picture", picture.getDescriptor().getContentType());
        // The picture's binary property holds a Link. Its href is read back through the client to
        // check that the stored bytes are the image written above.
        Link binary = (Link) picture.getProperty(picture.getDescriptor().getBinaryProperty());
        try (InputStream held = (InputStream) studio.getClient().read(new ResourceHandle(binary.getHref()), null).getData()) {
            assertEquals(40, ImageIO.read(held).getWidth());
        }
    }

    private static List<JOptionPane> error(ContentStudio pStudio) {
        // Finds showing option panes whose message mentions the text file's name.
        return findAll(pStudio.getMainFrame(), JOptionPane.class,
                p -> p.isShowing() && String.valueOf(p.getMessage()).contains("dropped.txt"));
    }
}
