/*
 * Lets the user pick local files and uploads them through UploadBinariesAndOpenTask. When a
 * content descriptor is given, the chooser is filtered by the allowed content types on its binary
 * property, and all files go to that descriptor's service URI. Without one, files are grouped by
 * content type and one task starts per group. Subclasses can override getModifiedContent to change
 * each uploaded content, since every task delegates to it.
 */
package com.drasatia.studio.core.action;

import com.drasatia.domain.Constraint;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.constraint.LinkContentTypeConstraint;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.dnd.FileDnDUtil;
import com.drasatia.studio.core.filter.MimeTypeFileFilter;
import com.drasatia.studio.core.tasks.UploadBinariesAndOpenTask;
import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.Platform;
import com.drasatia.swing.SessionFileChooser;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jdesktop.application.ResourceMap;

public class OpenFileAction extends ConfiguredAction {

  private final ContentStudio mApplication = ContentStudio.getInstance();
  private final ResourceMap mResourceMap = mApplication.getContext().getResourceMap();

  private final Component mParentComponent;
  private final ContentDescriptor mContentDescriptor;

  public OpenFileAction(Component pParentComponent, ContentDescriptor pContentDescriptor,
                        String pResourceKey) {
    super(pResourceKey);

    // Falls back to the descriptor's label when the resource key gave no name.
    if (!(getValue(NAME) != null) && pContentDescriptor != null) {
      putValue(NAME, pContentDescriptor.getLabel());
    }
    mParentComponent = pParentComponent;
    mContentDescriptor = pContentDescriptor;
  }

  private List<File> getFileList() {
    // The parent component must sit inside a JFrame, or this cast fails; that frame is maximized
    // before the chooser opens.
    JFrame rootFrame = (JFrame) SwingUtilities.getRoot(mParentComponent);
    rootFrame.setState(Frame.MAXIMIZED_BOTH);

    final List<File> filesSelectedForUploadList = new ArrayList<>();
    String dialogTitle = mResourceMap.getString("com.drasatia.studio.core.action.OpenFileAction.fileChooser.title");

    JFileChooser chooser = new SessionFileChooser("ContentStudio.OpenFiles");
    // Only the first link content-type constraint on the binary property sets the filter; without
    // one, the chooser keeps its default filter.
    if (mContentDescriptor != null && mContentDescriptor.getBinaryProperty() != null) {
      final PropertyDescriptor binary = mContentDescriptor.getBinaryProperty();
      for (Constraint constraint : binary.getConstraints()) {
        if (constraint instanceof LinkContentTypeConstraint) {
          LinkContentTypeConstraint linkContentTypeConstraint = (LinkContentTypeConstraint) constraint;

          chooser.setFileFilter(new MimeTypeFileFilter(linkContentTypeConstraint.getAllowedContentTypes()));
          break;
        }
      }
    }

    // Multiple selection is switched on everywhere except Mac, where the chooser picks a single
    // file.
    if (Platform.get() != Platform.Mac) {
      chooser.setMultiSelectionEnabled(true);
    }
    chooser.setDialogTitle(dialogTitle);

    final int result = chooser.showOpenDialog(rootFrame);
    if (result == JFileChooser.APPROVE_OPTION) {
      File[] files = chooser.getSelectedFiles();
      // With multiple selection off, the selected-files array can be empty, so the single selected
      // file is used instead.
      if (files.length == 0 && chooser.getSelectedFile() != null) {
        files = new File[] { chooser.getSelectedFile() };
      }

      filesSelectedForUploadList.addAll(Arrays.asList(files));
    }
    // Empty when the dialog is cancelled or closed.
    return filesSelectedForUploadList;
  }

  /**
   * Hook for subclasses; the default returns the uploaded content unchanged.
   */
  @SuppressWarnings({"UnusedDeclaration"})
  protected Content getModifiedContent(Content pOriginalContent) throws IOException {
    return pOriginalContent;
  }

  public void actionPerformed(ActionEvent pEvent) {
    final List<File> files = UploadBinariesAndOpenTask.selectAllFiles(getFileList());
    // Nothing is uploaded when the filtered list is empty.
    if (!files.isEmpty()) {
      if (mContentDescriptor != null) {
        URI serviceUri = mApplication.getClient().getServiceURI(mContentDescriptor);
        new UploadBinariesAndOpenTask(serviceUri, files) {
          protected Content modifyBinaryContent(Content pBinaryContent) throws IOException {
            return OpenFileAction.this.getModifiedContent(pBinaryContent);
          }
        }.execute();
      }
      else {
        // Each content-type URI gets its own task with just its files.
        final Map<URI, List<File>> groupedFiles = FileDnDUtil.getFilesGroupedByContentType(files);
        for (Map.Entry<URI, List<File>> entry : groupedFiles.entrySet()) {
          new UploadBinariesAndOpenTask(entry.getKey(), entry.getValue()) {
            protected Content modifyBinaryContent(Content pBinaryContent) throws IOException {
              return OpenFileAction.this.getModifiedContent(pBinaryContent);
            }
          }.execute();
        }
      }
    }
  }
}
