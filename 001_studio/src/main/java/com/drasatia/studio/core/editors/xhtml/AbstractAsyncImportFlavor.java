/*
 * Splits the caret's text node if needed and inserts one placeholder span per imported item at the
 * caret, all inside one undo group, then hands the items and that group to a background task built
 * by the subclass. createDocument is the entry point. It reads the items through getImportData and
 * turns off the undo manager's auto mode while the DOM changes. It then names the current group
 * after the item count, turns auto mode back on, and queues the task on the application's task
 * service. Subclasses supply the undo group id, each placeholder id and the task. determineRanges
 * marks the whole body of an import document as the single range.
 */
package com.drasatia.studio.core.editors.xhtml;

import com.drasatia.studio.core.binding.XHTMLPropertyBinding;
import com.realobjects.edf.JXMLComponent;
import com.realobjects.edf.caret.Caret;
import com.realobjects.edf.transfer.ImportFlavor;
import com.realobjects.edf.transfer.ImportParam;
import com.realobjects.edf.transfer.ImportResult;
import com.realobjects.util.dom.BoundaryContainer;
import com.realobjects.util.dom.BoundaryPoint;
import com.realobjects.xml.core.model.dom.PSVIDocumentImplExt;
import com.realobjects.xml.core.model.dom.undo.UndoableEditGroup;
import com.realobjects.xml.core.model.dom.undo.UndoableEditManager;
import com.realobjects.xml.sourceloader.XHTMLToolkit;

import java.awt.datatransfer.DataFlavor;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.undo.UndoableEdit;

import org.jdesktop.application.Application;
import org.jdesktop.application.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * This class inserts a placeholder element with a fixed id into the DOM for each imported item and then
 * loads the actual content asynchronously in a background task, which replaces the placeholder when done.
 *
 * @param <T> The imported element type
 */
public abstract class AbstractAsyncImportFlavor<T> extends ImportFlavor {

    protected final XHTMLPropertyBinding mXHTMLPropertyBinding;
    protected final Application mApplication;
    protected final InlineOptions mInlineOptions;

    /**
     * Convenience constructor for a single flavor; it wraps the flavor in a one-element list and
     * delegates.
     */
    protected AbstractAsyncImportFlavor(final String pId, final DataFlavor pDataFlavor,
                                        final Application pApplication,
                                        final XHTMLPropertyBinding pBinding, final InlineOptions pInlineOptions) {
        this(pId, Arrays.asList(pDataFlavor), pApplication, pBinding, pInlineOptions);
    }

    protected AbstractAsyncImportFlavor(final String pId, final List<DataFlavor> pDataFlavor,
                                        final Application pApplication,
                                        final XHTMLPropertyBinding pBinding, final InlineOptions pInlineOptions) {
        // The first flavor supplies the MIME type and display name, so the list must hold at least
        // one entry. The description is read from the resource key "<id>.description".
        super(pId,
                pDataFlavor.get(0).getMimeType(),
                pDataFlavor.get(0).getHumanPresentableName(),
                pApplication.getContext().getResourceMap().getString(pId + ".description"));
        // Every flavor, the first one included, is passed to addDataFlavor by its MIME type.
        for (final DataFlavor dataFlavor : pDataFlavor) {
            addDataFlavor(dataFlavor.getMimeType());
        }
        mApplication = pApplication;
        mXHTMLPropertyBinding = pBinding;
        // Fails at construction time instead of later, when the options are first used.
        mInlineOptions = Objects.requireNonNull(pInlineOptions, "Inline options is null");
    }

    /**
     * Returns true when nothing was inserted, either because there is no data or because an
     * exception occurred. Returns false once the placeholders are in the DOM and the task has been
     * queued.
     */
    protected boolean createDocument(final ImportParam pImportParam, final ImportResult pImportResult) {
        List<T> importedItems;

        try {
            importedItems = getImportData(pImportResult);
            // A null list means there is nothing to import, so the method returns early without
            // touching the document.
            if (importedItems == null) {
                return true;
            }

            final JXMLComponent component = pImportParam.getComponent();
            final PSVIDocumentImplExt document = component.getDocument();
            final Caret caret = component.getCaret();
            final BoundaryPoint dot = caret.getDot();
            final Node container = dot.getContainer();
            Node placeholderParent;
            Node before;
            final UndoableEditManager manager = document.getUndoableEditManager();

            // With auto mode off, the DOM changes below are collected into the manager's current
            // group. The finally block reads that group, names it and then switches auto mode back
            // on.
            manager.setAutoModeEnabled(false, getUndoGroupId());

            UndoableEditGroup group;
            try {
                // When the caret is inside text, the text node is split at the caret offset so the
                // placeholders land between the two halves. For example, "hello" at offset 2
                // becomes "he", then the placeholders, then "llo".
                if (container instanceof Text) {
                    final Text text = (Text) container;
                    placeholderParent = text.getParentNode();
                    final int offset = dot.getOffset();
                    final Text begining = document.createTextNode(text.substringData(0, offset));
                    // If text remains after the caret, the tail replaces the original node and the
                    // head is inserted before it. The tail becomes the anchor for the
                    // placeholders.
                    if (text.getLength() > offset) {
                        before = document.createTextNode(text.substringData(offset, text.getLength() - offset));
                        placeholderParent.replaceChild(before, text);
                        placeholderParent.insertBefore(begining, before);
                    } else {
                        // When the caret is at the end of the text, only the head is kept. The
                        // anchor is the original next sibling, which is null if the text was the
                        // last child; a null anchor leads to appending.
                        before = text.getNextSibling();
                        placeholderParent.replaceChild(begining, text);
                    }
                } else {
                    placeholderParent = container;
                    // getFirstNodeBefore is only consulted when the offset is not 0. If the node
                    // before the caret has no next sibling, the caret is after the last child and
                    // the placeholders are appended.
                    if (dot.getOffset() == 0 || dot.getFirstNodeBefore().getNextSibling() != null) {
                        before = dot.getFirstNodeAfter();
                    } else {
                        before = null;
                    }
                }

                // Each placeholder goes before the same fixed anchor, or is appended, so the
                // placeholders keep the order of the list.
                for (final T imported : importedItems) {
                    final Element loadingPlaceholder = createPlaceHolder(document, imported);
                    if (before != null) {
                        placeholderParent.insertBefore(loadingPlaceholder, before);
                    } else {
                        placeholderParent.appendChild(loadingPlaceholder);
                    }
                }
            } finally {
                // Runs even when the DOM changes throw, so auto mode is restored and the group is
                // still named before the exception reaches the outer catch.
                group = manager.getCurrentGroup();
                // Exactly one item uses "<id>.editTitleSingle". Any other count uses
                // "<id>.editTitleMultiple" with the count as the format argument; for example, 3
                // items pass 3.
                final String editTitle = importedItems.size() == 1 ?
                        mApplication.getContext().getResourceMap().getString(getId() + ".editTitleSingle") :
                        mApplication.getContext().getResourceMap()
                                .getString(getId() + ".editTitleMultiple", importedItems.size());
                group.setPresentationName(editTitle);
                manager.setAutoModeEnabled(true, getUndoGroupId());
            }

            // Reached only when insertion succeeded. The task receives the same item list and the
            // named undo group.
            mApplication.getContext().getTaskService().execute(createBackgroundTask(importedItems, group));

        } catch (final Exception e) {
            // Any failure, including one from the task service, is printed and reported as true.
            e.printStackTrace();
            return true;
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    protected List<T> getImportData(final ImportResult pImportResult) {
        // The cast only checks that the data is a List. Element types are not checked here, and
        // data that is not a List throws ClassCastException, which createDocument catches.
        return (List<T>) pImportResult.getTransferData();
    }

    private Element createPlaceHolder(final Document pDocument, final T pImportedItem) {
        // An empty span with class placeholder-loading and the subclass-chosen id. Two items that
        // yield the same id give the document duplicate ids.
        final Element loadingPlaceholder = pDocument.createElement("span");
        loadingPlaceholder.setAttribute("class", "placeholder-loading");
        loadingPlaceholder.setAttribute("id", createPlaceholderId(pImportedItem));
        return loadingPlaceholder;
    }

    /**
     * Uses the import document's whole body content as the only range and returns false. Returns
     * true without setting any ranges when no body is found.
     */
    protected boolean determineRanges(final ImportParam pImportParam, final ImportResult pImportResult) {
        final Document document = pImportResult.getDocument();
        final Node body = XHTMLToolkit.getBody(document);
        if (body != null) {
            final BoundaryContainer container = BoundaryContainer.fromNodeContents(body);
            pImportResult.setRanges(new BoundaryContainer[]{container});

            return false;
        }

        return true;
    }

    /**
     * This key is passed to setAutoModeEnabled both when auto mode is turned off and when it is
     * turned back on.
     */
    protected abstract Object getUndoGroupId();

    /**
     * Called once per successful createDocument. The returned task is run by the application's
     * task service.
     */
    protected abstract Task<?, ?> createBackgroundTask(final List<T> pImportedItems,
                                                       final UndoableEdit pUndoableEdit);

    protected abstract String createPlaceholderId(T pImportedItem);

}
