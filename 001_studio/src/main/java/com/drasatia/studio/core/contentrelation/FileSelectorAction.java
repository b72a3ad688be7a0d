/*
 * Swing action that lets the user pick files in a dialog and imports them into the list property
 * edited by the given editor UI. prepare shows the chooser and returns the chosen files.
 * actionPerformed groups those files by content type through FileDnDUtil and starts one
 * ImportFilesTask for the whole map.
 */
package com.drasatia.studio.core.contentrelation;

import com.drasatia.studio.core.binding.ListPropertyBinding;
import com.drasatia.studio.core.dnd.FileDnDUtil;
import com.drasatia.studio.core.tasks.ImportFilesTask;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.Platform;
import com.drasatia.swing.SessionFileChooser;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

public class FileSelectorAction
    extends ConfiguredAction {

    private PropertyEditorUI mContentSummaryListEditorUI;

    public FileSelectorAction(PropertyEditorUI pPropertyEditorUI) {
        super("com.drasatia.studio.core.contentrelation.FileSelectorAction");
        mContentSummaryListEditorUI = pPropertyEditorUI;
    }

    public List<File> prepare() {
        // determine containing frame
        Container rootFrame = (Container) SwingUtilities.getRoot(this.mContentSummaryListEditorUI.getRootComponent());
        List<File> filesSelectedForUploadList = new ArrayList<File>();
        // open file selection dialog
        JFileChooser chooser = new SessionFileChooser("ContentStudio.OpenFiles");
        // Multi-selection is enabled on every platform except Mac; there the chooser yields a
        // single file, which is handled below.
        if (Platform.get() != Platform.Mac) {
            chooser.setMultiSelectionEnabled(true);
        }
        int returnVal = chooser.showOpenDialog(rootFrame);
        // Any result other than cancel reads the selection; a cancelled dialog yields an empty
        // list.
        if (returnVal != JFileChooser.CANCEL_OPTION) {
            File[] files = chooser.getSelectedFiles();
            // In single-selection mode getSelectedFiles can be empty while getSelectedFile holds
            // the choice, so that one file is wrapped into an array.
            if (files.length == 0 && chooser.getSelectedFile() != null) {
                files = new File[] { chooser.getSelectedFile() };
            }
            filesSelectedForUploadList.addAll(Arrays.asList(files));
        }
        return filesSelectedForUploadList;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent pEvent) {
        List<File> fileList = prepare();
        Map<URI, List<File>> groupedFiles = FileDnDUtil.getFilesGroupedByContentType(fileList);
        // Nothing is imported for an empty selection. The editor's binding must be a
        // ListPropertyBinding, or the cast throws ClassCastException.
        if (!fileList.isEmpty()) {
            ImportFilesTask task = new ImportFilesTask(groupedFiles, this.mContentSummaryListEditorUI,
                                                       (ListPropertyBinding) this.mContentSummaryListEditorUI.getBinding(),
                                                       -1);
            task.execute();
        }
    }

}
