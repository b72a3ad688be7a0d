/*
 * Resolves a list of imported items into content summaries in a background loop and swaps the
 * matching placeholder elements of an XHTML document for links or images. doInBackground loads
 * each item's content and summary, syncs summaries whose status is not Ok, reads the binary link
 * if the content type has one, and publishes a ValueWrapper. process takes those wrappers, adds a
 * relation binding for each, and replaces the placeholder found by the item's id. Every DOM change
 * is grouped and added to mPlaceholderEdit. mCount, advanced by the loop, tells cleanUp where
 * unfinished placeholders begin when the task is cancelled or fails.
 */
package com.drasatia.studio.core.editors.xhtml;

import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.module.Module;
import com.drasatia.module.ModuleUtil;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.binding.BindingFactory;
import com.drasatia.studio.core.binding.ContentSummaryBinding;
import com.drasatia.studio.core.binding.ListPropertyBinding;
import com.drasatia.studio.core.binding.XHTMLPropertyBinding;
import com.realobjects.xml.core.model.dom.PSVIDocumentImplExt;
import com.realobjects.xml.core.model.dom.undo.UndoableEditGroup;
import com.realobjects.xml.core.model.dom.undo.UndoableEditManager;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.swing.undo.UndoableEdit;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.Application;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Loads content and binary data from the server and replaces any placeholders in the XHTML DOM with the actual
 * content. There can be many IDs (placeholders); this task handles all of them by publishing each value and its
 * associated ID so that it gets replaced correctly.
 */
public abstract class AbstractInlineObjectsLoaderTask<T> extends StudioTask<Void, AbstractInlineObjectsLoaderTask.ValueWrapper<T>> {
  /**
   * Items to resolve, in order; doInBackground and cleanUp walk the same indices of this list.
   */
  protected final List<T> mImported;
  protected final XHTMLPropertyBinding mXHTMLPropertyBinding;
  protected final UndoableEdit mPlaceholderEdit;
  protected final DrasatiaContentService mContentService;
  protected final InlineOptions mInlineOptions;
  /**
   * Number of items the background loop has started; cleanUp uses it to find the first placeholder
   * that may still be in the document.
   */
  private int mCount;

  public AbstractInlineObjectsLoaderTask(Application pApplication, String pResourcePrefix, XHTMLPropertyBinding pRelationsBinding,
      List<T> pImported, UndoableEdit pPlaceholderEdit, InlineOptions pInlineOptions) {
    super(pApplication, pResourcePrefix, true);

    mXHTMLPropertyBinding = pRelationsBinding;
    mImported = pImported;
    // Null when the application is not a ContentStudio.
    mContentService = pApplication instanceof ContentStudio
        ? ((ContentStudio)pApplication).getContentService()
        : null;
    mPlaceholderEdit = pPlaceholderEdit;
    mInlineOptions = Objects.requireNonNull(pInlineOptions, "Inline options is nul");
  }

  @Override
  protected Void doInBackground() throws Exception {
    for (T imported : mImported) {
      if (isCancelled()) {
        break;
      }

      // Update the progress display
      setProgress(mCount++ / ((float) mImported.size()));
      setMessage(getString("importing", mCount, mImported.size()));

      Content content = getContent(imported);
      ContentSummary summary = getSummary(imported, content);

      // Summaries not in Ok status are refreshed from the loaded content and its URI before being
      // published.
      if (summary.getStatus() != ContentSummary.Status.Ok) {
        summary.sync(content, mContentService.getContentURI(content));
      }

      PropertyDescriptor binaryDescriptor = content.getDescriptor().getBinaryProperty();
      Link binary = null;
      // binary stays null when the content type declares no binary property, and process then
      // builds a link rather than an image.
      if (binaryDescriptor != null) {
        binary = (Link) content.getProperty(binaryDescriptor);
      }

      // Hands the item, its summary and its binary to process, which does all the DOM work.
      publish(new ValueWrapper<>(imported, summary, binary));
    }

    return null;
  }

  protected abstract String getId(T pImported);

  protected abstract ContentSummary getSummary(T pImported, Content pContent);

  protected abstract Content getContent(T pImported) throws IOException;

  @Override
  protected void process(List<ValueWrapper<T>> pValues) {
    // The binding's value is the live XHTML document whose placeholders are replaced.
    PSVIDocumentImplExt document = (PSVIDocumentImplExt) mXHTMLPropertyBinding.getValue();
    ListPropertyBinding relationsBinding = mXHTMLPropertyBinding.getRelationsBinding();

    for (ValueWrapper<T> value : pValues) {
      if (isCancelled()) {
        break;
      }
      ContentSummary summary = value.getContentSummary();
      Link imageContent = value.getBinary();
      // Add relation
      ContentSummaryBinding binding = (ContentSummaryBinding) BindingFactory.createBindingFor(
          relationsBinding.getContentDescriptor(),
          relationsBinding.getPropertyDescriptor().getElementDescriptor(),
          mXHTMLPropertyBinding.getContext());
      // The relation is added for every value, even when no placeholder is found below.
      binding.bind(summary);
      relationsBinding.getListModel().add(binding);

      // Replace content in document
      String id = getId(value.getImported());
      Element loadingPlaceholder = document.getElementById(id);

      // The element may carry the id without its leading underscore; for example, id "_42" falls
      // back to element id "42".
      if ((loadingPlaceholder == null) && id.startsWith("_")) {
        loadingPlaceholder = document.getElementById(id.substring(1));
      }

      if (loadingPlaceholder != null) {
        Node parent = loadingPlaceholder.getParentNode();
        boolean isLink;
        Element newElemet;
        // An image element is built only when a binary exists and its MIME type starts with image;
        // anything else becomes an anchor.
        if ((imageContent != null) && imageContent.getMimeType().startsWith("image")) {
          isLink = false;
          newElemet = document.createElement("img");
          addClassAttribute(summary, newElemet);
          // The new element's id is the synthetic ID prefixed with an underscore.
          newElemet.setAttribute("id", "_" + summary.getSyntheticID().toString());
          newElemet.setAttribute("src", summary.getThumbnail().getHref().toString());
          // Inline images get a fixed width of 200 and the default alignment from the inline
          // options, if one is set.
          newElemet.setAttribute("width", "200");
          newElemet.setAttribute("alt", imageContent.getTitle());
          InlineOptions.Alignment.Value defaultAlignment = mInlineOptions.getAlignment().getDefault();

          if (defaultAlignment != null) {
            newElemet.setAttribute("align", defaultAlignment.toString());
          }
        } else {
          isLink = true;
          newElemet = document.createElement("a");
          addClassAttribute(summary, newElemet);
          newElemet.setAttribute("id", "_" + summary.getSyntheticID().toString());
          newElemet.setAttribute("href", summary.getContentLink().getHref().toString());
          PropertyDescriptor titleProperty = summary.getDescriptor().getTitleProperty();
          // Link text is resolved in order: the title property, then the property named by the
          // title's ui inherits-from module, then the binary's title, then the resource text for a
          // missing title.
          Object text = null;

          if (summary.getDescriptor().hasProperty(titleProperty)) {
            // Check if there is a title
            text = summary.getProperty(titleProperty);

            // There's no title, so check if there is an @ui:inherits-from
            if (StringUtils.isBlank((String) text)) {
              Module inheritanceModule =
                titleProperty.getModule(ModuleUtil.UI_MODULE_NAMESPACE, "inherits-from");

              if ((inheritanceModule != null) && !StringUtils.isBlank(inheritanceModule.getContent())) {
                String parentFieldName = inheritanceModule.getContent();

                if (summary.getDescriptor().hasProperty(parentFieldName)) {
                  PropertyDescriptor parentDescriptor =
                    summary.getDescriptor().getPropertyDescriptor(parentFieldName);
                  text = summary.getProperty(parentDescriptor);
                }
              }
            }
          }

          if ((imageContent != null) && (text == null)) {
            // No title found, so use the title of the binary
            text = ((Link) imageContent).getTitle();
          }

          // isBlank also covers text that is still null at this point.
          if (StringUtils.isBlank((String) text)) {
            // Nothing set, so use the "no title" text
            text = ContentStudio.getInstance().getContext().getResourceMap()
                .getString("com.drasatia.studio.core.common.noSummaryTitle");
          }

          newElemet.appendChild(document.createTextNode(String.valueOf(text)));
        }

        UndoableEditManager undoManager = document.getUndoableEditManager();
        // Auto mode is turned off under mPlaceholderEdit so the replacement and spacing edits
        // collect in one group, which the finally block adds to mPlaceholderEdit even when a step
        // throws.
        undoManager.setAutoModeEnabled(false, mPlaceholderEdit);
        try {
          parent.replaceChild(newElemet, loadingPlaceholder);
          // Keeps spacing balanced around the new element: if only one neighbouring text node has
          // a space next to it, the other gets one too; for example, before "see " and after
          // "next" turns after into " next".
          if ((newElemet.getPreviousSibling() instanceof Text)) {
            Text before = (Text) newElemet.getPreviousSibling();
            if (newElemet.getNextSibling() instanceof Text) {
              Text after = (Text) newElemet.getNextSibling();

              boolean lastBeforeIsSpace = (before.getLength() > 0)
                  ? before.substringData(before.getLength()-1, 1).equals(" ") : false;
              boolean firstAfterIsSpace = (after.getLength() > 0)
                  ? after.substringData(0, 1).equals(" ") : false;

              if (lastBeforeIsSpace && !firstAfterIsSpace) {
                after.replaceData(0, 0, " ");
              }

              if (firstAfterIsSpace && !lastBeforeIsSpace) {
                before.replaceData(before.getLength(), 0, " ");
              }
            }
          }

          if (isLink) {
            // The link will be true if it's not an image, not that the mimetype is not an image
            // First insert a space between the links
            parent.insertBefore(document.createTextNode(" "), newElemet);
          }
        } finally {
          UndoableEditGroup group = undoManager.getCurrentGroup();
          undoManager.setAutoModeEnabled(true, mPlaceholderEdit);
          mPlaceholderEdit.addEdit(group);
        }
      }
    }

    // Passes the values on to the superclass once the DOM work is done.
    super.process(pValues);
  }

  /**
   * Adds a {@code class} attribute on the {@code pNewElemet} element based on the {@code pSummary}
   * object.
   *
   * @param pSummary Object containing the data to use for the {@code class} name.
   * @param pNewElemet The element to add the {@code class} attribute to.
   */
  private void addClassAttribute(ContentSummary pSummary, Element pNewElemet) {
    // For example, content type article gives class "drasatia-article".
    String className = "drasatia-" + pSummary.getDescriptor().getContentType();
    pNewElemet.setAttribute("class", className);
  }

  @Override
  protected void cancelled() {
    super.cancelled();

    // Placeholders for items not yet resolved are removed both when the task is cancelled and when
    // it fails.
    cleanUp();
  }

  @Override
  protected void failed(Throwable pCause) {
    super.failed(pCause);

    cleanUp();
  }

  private void cleanUp() {
    PSVIDocumentImplExt document = (PSVIDocumentImplExt) mXHTMLPropertyBinding.getValue();
    UndoableEditManager undoManager = document.getUndoableEditManager();
    // The previous auto-mode id is kept so finally can restore it; the removals run under a fixed
    // id and their group is then added to mPlaceholderEdit.
    Object oldId = undoManager.getAutoModeId();
    undoManager.setAutoModeEnabled(false, "com.drasatia.studio.core.editors.xhtml.contentSummaryImport");
    try {
      // Remove the placeholders from the item being imported onwards
      for (int i = Math.max(mCount-1, 0); i < mImported.size(); i++) {
        T imported = mImported.get(i);
        try {
          String id = getId(imported);
          Element element = document.getElementById(id);

          if ((element == null) && id.startsWith("_")) {
            element = document.getElementById(id.substring(1));
          }

          if (element != null) {
            element.getParentNode().removeChild(element);
          }
        } catch (Exception e) {
          setMessage(getString("cleanUpFailed", e.getMessage()));
        }
      }
    } finally {
      UndoableEditGroup group = undoManager.getCurrentGroup();
      undoManager.setAutoModeEnabled(true, oldId);
      mPlaceholderEdit.addEdit(group);
    }
  }

  /**
   * Carries one resolved item from the background loop to process; the binary is null when the
   * content has no binary property.
   */
  public static class ValueWrapper<T> {
    private T mImported;
    private ContentSummary mContentSummary;
    private Link mBinary;

    public ValueWrapper(T pImported, ContentSummary pContentSummary, Link pBinary) {
      super();
      mImported = pImported;
      mContentSummary = pContentSummary;
      mBinary = pBinary;
    }

    public T getImported() {
      return mImported;
    }

    public ContentSummary getContentSummary() {
      return mContentSummary;
    }

    public Link getBinary() {
      return mBinary;
    }
  }
}
