/*
 * Accepts drops of local files, RFC 2483 URI lists and Mozilla URLs and turns them into uploads.
 * Local files are grouped by endpoint via FileDnDUtil and uploaded with one
 * UploadBinariesAndOpenTask per endpoint. Other URIs are handed to a DownloadURITask; the file
 * entries it processes are grouped the same way and uploaded by a task that deletes those files
 * when done. doUpload is the overridable step that starts the per-endpoint tasks for local files.
 */
package com.drasatia.studio.core.dnd;

import com.drasatia.common.util.URIListUtil;
import com.drasatia.studio.core.tasks.DownloadURITask;
import com.drasatia.studio.core.tasks.UploadBinariesAndOpenTask;
import com.drasatia.studio.dnd.StudioDropHandler;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.TransferHandler;

import org.apache.commons.io.IOUtils;

public class BinaryFileDropHandler
    implements StudioDropHandler {

    /**
     * {@inheritDoc}
     * 
     * @see com.drasatia.studio.dnd.StudioDropHandler#getName()
     */
    @Override
    public String getName() {
        return "BinaryFileDropHandler";
    }

    @Override
    public boolean canImport(TransferHandler.TransferSupport pSupport) {
        // Reports support for any of the three flavors that importData can read; it does not
        // inspect the data itself.
        return pSupport.isDataFlavorSupported(DataFlavors.URI_LIST)
               || pSupport.isDataFlavorSupported(DataFlavors.MOZ_URL)
               || pSupport.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
    }

    @Override
    public boolean importData(TransferHandler.TransferSupport pSupport) {
        boolean succeded = false;
        List<File> files = null;
        List<URI> uris = null;

        try {
            // javaFileListFlavor is preferred if the data flavor is supported, then URI lists,
            // then Mozilla URLs
            if (pSupport.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                files = (List<File>) pSupport.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
            } else if (pSupport.isDataFlavorSupported(DataFlavors.URI_LIST)) {
                String uriList =
                        (String) pSupport.getTransferable().getTransferData(DataFlavors.URI_LIST);
                // A URI list is first reduced to file URIs. Only when that gives no files is it
                // parsed as general URIs for download, so a list mixing local and remote entries
                // is treated as files only.
                files = DataFlavors.toJavaFileList(uriList);
                if (files == null || files.isEmpty()) {
                    uris = URIListUtil.toURIList(uriList);
                }
            } else if (pSupport.isDataFlavorSupported(DataFlavors.MOZ_URL)) {
                // Mozilla URL data is read as Unicode plain text and accepted only when it starts
                // with http. A string that URI.create rejects leaves uris null, so the drop
                // reports false.
                Reader reader = DataFlavor.getTextPlainUnicodeFlavor().getReaderForText(pSupport.getTransferable());
                String out = IOUtils.toString(reader);

                if (out.startsWith("http")) { // basic protection

                    try {
                        uris = Arrays.asList(new URI[] { URI.create(out) });
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }

            // Files take precedence over URIs. When neither list has entries, succeded stays false
            // and the drop is declined.
            if (files != null && !files.isEmpty()) {
                uploadFilesAndOpenEditors(files);
                succeded = true;
            } else if (uris != null && !uris.isEmpty()) {
                DownloadURITask uriTask = new DownloadURITask(uris) {

                    @Override
                    protected void process(List<Map.Entry<String, File>> values) {
                        super.process(values);
                        Map<URI, List<File>> endpoints = FileDnDUtil.getEndpointsForFiles(values);

                        for (Map.Entry<URI, List<File>> entry : endpoints.entrySet()) {

                            UploadBinariesAndOpenTask uploadAndOpen =
                                    new UploadBinariesAndDeleteFilesWhenDoneTask(entry.getKey(),
                                                                                 entry.getValue());
                            uploadAndOpen.execute();
                        }
                    }

                };

                uriTask.execute();
                succeded = true;
            }

            return succeded;
        } catch (UnsupportedFlavorException e) {
            // Both failures are rethrown as RuntimeException; CompositeDropHandler.importData
            // catches such exceptions, logs them and tries its next handler.
            throw new RuntimeException("Attempting to import unsupported data flavor.", e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed when trying to import files.", e);
        }
    }

    private void uploadFilesAndOpenEditors(List<File> pFiles) {
        // The dropped list is first passed through UploadBinariesAndOpenTask.selectAllFiles, and
        // grouping works on that result rather than on the original list.
        pFiles = UploadBinariesAndOpenTask.selectAllFiles(pFiles);
        Map<URI, List<File>> filesGroupedByEndPoint =
                FileDnDUtil.getFilesGroupedByContentType(pFiles);
        doUpload(filesGroupedByEndPoint);
    }

    protected void doUpload(Map<URI, List<File>> pFilesGroupedByEndPoint) {
        for (Map.Entry<URI, List<File>> entry : pFilesGroupedByEndPoint.entrySet()) {
            new UploadBinariesAndOpenTask(entry.getKey(), entry.getValue()).execute();
        }
    }

    /**
     * Upload task for temporary binary files that deletes the temporary files after import.
     */
    private static class UploadBinariesAndDeleteFilesWhenDoneTask
        extends UploadBinariesAndOpenTask {

        /**
         * Create instance.
         * 
         * @param pURI where the binaries are to be uploaded to
         * @param pFiles temporary files to upload
         */
        public UploadBinariesAndDeleteFilesWhenDoneTask(URI pURI, List<File> pFiles) {
            super(pURI, pFiles);
        }

        /**
         * {@inheritDoc}
         * 
         * @see com.drasatia.studio.core.tasks.UploadBinariesAndOpenTask#finished()
         */
        @Override
        protected void finished() {
            super.finished();
            // Runs after the base task's own finish handling; each uploaded file is deleted, and a
            // failed delete is ignored.
            for (File file : this.mFiles) {
                file.delete();
            }
        }
    }

}
