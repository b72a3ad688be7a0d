/*
 * Runs a standalone desktop application that shows an image property editor bound to a throwaway
 * content object with a single Link-typed "image" property. An optional first command-line
 * argument names an image file, which the overridden binding read loads on the event thread; the
 * File menu's open action loads further images in a background task that resets the binding's
 * image edit and then sets its value. The Edit menu is rebuilt whenever permanent focus moves, so
 * its undo and redo actions come from the focused component's undo manager. A status bar mirrors
 * the task monitor's message, foreground task and progress.
 */
package com.drasatia.studio.core.image;

import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorBuilder;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.PropertyGroup;
import com.drasatia.studio.core.binding.ImagePropertyBinding;
import com.drasatia.studio.core.editors.ImagePropertyEditorUI;
import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.LoginAwareApplication;
import com.drasatia.swing.SessionFileChooser;
import com.drasatia.swing.application.DefaultUndoManager;
import com.twelvemonkeys.image.ImageUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;

import org.jdesktop.application.FrameView;
import org.jdesktop.application.Task;
import org.jdesktop.application.TaskEvent;
import org.jdesktop.application.TaskListener;

/**
 * <p>Development harness for {@link ImagePropertyEditorUI}.</p>
 */
public class TestImageUI extends LoginAwareApplication {

  /**
   * Path from the first command-line argument; stays null when none is given, and then no image is
   * loaded at startup and the chooser starts in the user's home directory.
   */
  private String mFileName;

  @Override protected void initialize(String[] pArgs) {
    super.initialize(pArgs);

    // Guards against launching with no arguments, which leaves mFileName null.
    if (pArgs.length > 0) {
      mFileName = pArgs[0];
    }

  }

  protected void startup() {
    PropertyDescriptor imagePropertyDescriptor = new PropertyDescriptor("image", Link.class);
    // Two descriptors share the same image property descriptor: the one named "image" is handed to
    // the binding, while the content instance itself is built from a separate "dummy" descriptor.
    ContentDescriptor contentDescriptor = new ContentDescriptorBuilder("image").addPropertyGroup(
        new PropertyGroup("COM.DRASATIA.DEFAULT", Arrays.asList(imagePropertyDescriptor)))
        .toContentDescriptor();
    Content content = new Content(new ContentDescriptorBuilder("dummy").addPropertyGroup(
        new PropertyGroup("COM.DRASATIA.DEFAULT", Arrays.asList(imagePropertyDescriptor)))
        .toContentDescriptor());

    File input = null;
    if (mFileName != null) {
      input = new File(mFileName);
    }

    // input is assigned conditionally, so this final copy is what the anonymous binding captures
    // and what later picks the chooser's starting folder.
    final File finalInput = input;
    ImagePropertyBinding binding = new ImagePropertyBinding(contentDescriptor,
        imagePropertyDescriptor, content) {
      @Override public void readImpl(Object pContent) throws Exception {
        // we want to read the image
        if (mUnfilteredImage == null && finalInput != null) {
          // Decoding and setting the value are deferred to the event thread, so readImpl returns
          // before the image exists; an IOException is rethrown unchecked inside run, so a bad
          // file fails on the event thread rather than from readImpl.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              try {
                setValueNoBindingEvent(ImageUtil.accelerate(ImageIO.read(finalInput)));
              } catch (IOException e) {
                throw new RuntimeException(e);
              }
            }
          });

        }
      }
    };

    binding.bind(content);

    ImagePropertyEditorUI ui = new ImagePropertyEditorUI(binding);
    // Registers the root component's default undo manager for that component, giving edits in the
    // editor an undo history that the Edit menu listener below can find.
    DefaultUndoManager.registerUndoManagerForComponent(ui.getRootComponent(),
        DefaultUndoManager.getDefaultComponentUndoManager(ui.getRootComponent()));

    FrameView view = getMainView();
    JMenu fileMenu = new JMenu();
    fileMenu.setName("menu.file");

    // The chooser opens in the startup file's folder when one was given, otherwise in the user's
    // home directory.
    File defaultPath = finalInput != null ? finalInput.getParentFile() : new File(
        System.getProperty("user.home"));
    final JFileChooser chooser = new SessionFileChooser("file.open", defaultPath);
    chooser.setDialogTitle("Open image");
    chooser.setDialogType(JFileChooser.OPEN_DIALOG);
    fileMenu.add(new ConfiguredAction("open") {
      @Override public void actionPerformed(ActionEvent e) {
        // Only an approved selection loads an image; cancelling leaves the binding unchanged.
        if (chooser.showOpenDialog(getMainFrame()) == JFileChooser.APPROVE_OPTION) {
          openImage(chooser, binding);
        }
      }
    });

    final JMenu editMenu = new JMenu();
    editMenu.setName("menu.edit");
    // Each time permanent focus moves to a non-null component, the Edit menu is emptied and
    // refilled with that component's undo and redo actions; a null new value keeps the previous
    // entries.
    FocusManager.getCurrentManager().addPropertyChangeListener("permanentFocusOwner",
        new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent pEvent) {
            if (pEvent.getNewValue() != null) {
              editMenu.removeAll();
              DefaultUndoManager undoManager = DefaultUndoManager
                  .getDefaultComponentUndoManager((Component) pEvent.getNewValue());
              editMenu.add(undoManager.getUndoAction());
              editMenu.add(undoManager.getRedoAction());
            }
          }
        });

    JMenuBar menuBar = new JMenuBar();
    menuBar.add(fileMenu);
    menuBar.add(editMenu);
    view.setMenuBar(menuBar);
    view.setComponent(ui.getRootComponent());

    // Status bar stuff
    JPanel status = new JPanel();
    status.setBorder(new MatteBorder(1, 0, 0, 0, Color.GRAY));
    final JLabel statusLabel = new JLabel("Ready");
    status.add(statusLabel);
    status.add(new JSeparator(SwingConstants.VERTICAL));

    JLabel statusIcon = new JLabel();
    statusIcon.setEnabled(false);
    statusIcon.setName("com.drasatia.demo.Status");
    getContext().getResourceMap().injectComponent(statusIcon);
    status.add(statusIcon);

    status.add(new JSeparator(SwingConstants.VERTICAL));

    final JProgressBar progress = new JProgressBar();
    // The progress bar sits in a placeholder with a fixed 100x12 preferred size, so hiding the bar
    // does not change the placeholder's preferred size in the status bar.
    JComponent placeHolder = new JComponent() {
      {
        setLayout(new BorderLayout());
        setPreferredSize(new Dimension(100, 12));
      }
    };
    placeHolder.add(progress);
    status.add(placeHolder);
    status.add(new JSeparator(SwingConstants.VERTICAL));

    view.setStatusBar(status);

    // A new foreground task shows an indeterminate bar that is hidden when the task finishes; a
    // "message" change goes to the label, and a "progress" change switches the bar to determinate
    // with the given value.
    getContext().getTaskMonitor().addPropertyChangeListener(new PropertyChangeListener() {
      @Override public void propertyChange(PropertyChangeEvent evt) {
        String property = evt.getPropertyName();
        if ("foregroundTask".equals(property)) {
          Task task = (Task) evt.getNewValue();
          if (task != null) {
            progress.setVisible(true);
            progress.setIndeterminate(true);
            task.addTaskListener(new TaskListener.Adapter() {
              @Override public void finished(TaskEvent event) {
                progress.setVisible(false);
              }
            });
          }
        }
        else if ("message".equals(property)) {
          statusLabel.setText((String) evt.getNewValue());
        }
        else if ("progress".equals(property)) {
          progress.setIndeterminate(false);
          progress.setValue((Integer) evt.getNewValue());
        }
      }
    });

    show(view);
  }

  /**
   * Reads the chosen file on the application's task service; only on success is the binding's
   * image edit reset before the new image is set, and the file name becomes the task message that
   * the status listener shows. A failed read never reaches succeeded, so the binding keeps its
   * image.
   */
  private void openImage(final JFileChooser pChooser, final ImagePropertyBinding pBinding) {
    getContext().getTaskService().execute(new Task<BufferedImage, Void>(this) {
      @Override protected BufferedImage doInBackground() throws Exception {
        return ImageUtil.accelerate(ImageIO.read(pChooser.getSelectedFile()));
      }

      @Override protected void succeeded(BufferedImage pImage) {
        pBinding.getImageEdit().reset();
        pBinding.setValue(pImage);
        setMessage(pChooser.getSelectedFile().getName());
      }
    });
  }

  public static void main(String[] pArgs) {
    try {
      // The screen menu bar property is set only when absent, so a value given at launch wins; a
      // SecurityException is swallowed so the application still launches.
      if (System.getProperty("apple.laf.useScreenMenuBar") == null) {
        System.setProperty("apple.laf.useScreenMenuBar", "true");
      }
    } catch (SecurityException ignore) {
    }
    launch(TestImageUI.class, pArgs);
  }
}
