/*
 * Refreshes the children of one tree node by loading the contents under a children URI and
 * publishing one ContentWithOperation per change, each tagged as insert, update, delete or no-op
 * and typed as branch or leaf. The constructor indexes the previously known child handles by URI.
 * doInBackground then takes one of three paths: with no loaded list it re-reads each old handle,
 * with no old children it publishes every loaded section as an insert, and otherwise it diffs the
 * old and new URI lists through URIListOperationHelper. Loaded sections are cached by URI so
 * inserts avoid a second fetch.
 */
package com.drasatia.studio.core.tasks;

import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.client.content.Option;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.Content;
import com.drasatia.studio.core.LoginUI;
import com.drasatia.studio.core.section.ContentWithOperation;
import com.drasatia.studio.core.section.NodeOperation;
import com.drasatia.studio.core.section.SectionNode;
import com.drasatia.studio.core.section.SectionUtils;
import com.drasatia.studio.core.section.URIWithNodeOperation;
import com.drasatia.studio.core.util.URIListOperationHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The expand task which does the heavy lifting of any model update based on operation (type of
 * change - CRUD) on the browser tree. After computing the changes, it publishes the result i.e.
 * operation and node.
 */
public class ExpandSectionNodeTask extends
    AbstractContentTask<Void, ContentWithOperation>
{
  private URI mChildrenURI;
  private List<ResourceHandle> mOldChildResourceHandles;
  private List<URI> mOldSubsectionURIs;
  private Map<URI, ResourceHandle> mOldURIToResourceHandleMap;
  /**
   * Passed to getContents as its second argument when loading the children list.
   */
  private boolean mForce;
  /**
   * Insertion-ordered cache of the sections loaded in doInBackground, keyed by their content URI
   * and read by getContent.
   */
  private final Map<URI, Content> mSections = new LinkedHashMap<URI, Content>();

  public ExpandSectionNodeTask(URI pChildrenURI,
      List<ResourceHandle> pOldResourceHandles, boolean pForce)
  {
    super("com.drasatia.studio.core.tasks.ExpandSectionNodeTask");
    mChildrenURI = pChildrenURI;
    mOldChildResourceHandles = pOldResourceHandles;
    mForce = pForce;
    initialize();
  }

  private void initialize()
  {
    // Requires a non-null handle list. The URI list keeps the handles' order for the later diff,
    // and the map lets a no-op URI be turned back into its handle.
    mOldURIToResourceHandleMap = new HashMap<URI, ResourceHandle>(
      mOldChildResourceHandles.size());
    mOldSubsectionURIs = new ArrayList<URI>(mOldChildResourceHandles.size());
    for (ResourceHandle resourceHandle : mOldChildResourceHandles)
    {
      URI uri = resourceHandle.getURI();
      mOldSubsectionURIs.add(uri);
      mOldURIToResourceHandleMap.put(uri, resourceHandle);
    }
  }

  /**
   * Load contents of the reference children URI, if any and diff the two to get the latest URI
   * list. Sorting is preserved.
   */
  @Override
  protected Void doInBackground() throws Exception
  {
    DrasatiaContentService contentService = getContentService();
    List<Content> sections = contentService.getContents(mChildrenURI, mForce);
    if (sections == null)
    {
      // old logic - if there is no update,
      // but the folder doesn't exist in cache,
      // it will get contents.
      checkForUpdate();
    } else
    {
      // sections is null if there is no update.
      // if no old child resource handle, then all should be insert operation
      if (mOldSubsectionURIs.isEmpty())
      {
        for (Content section : sections)
        {
          publish(createContentWithInsertOp(section));
        }
      } else
      {
        List<URI> contentURIs = new ArrayList<URI>(sections.size());
        for (Content section : sections)
        {
          URI contentURI = contentService.getContentURI(section);
          contentURIs.add(contentURI);
          mSections.put(contentURI, section);
        }
        publishNodesWithOperation(mOldSubsectionURIs, contentURIs);
      }
    }
    return null;
  }

  private void checkForUpdate()
  {
    // Nothing to re-read when no children were known.
    if (mOldChildResourceHandles == null || mOldChildResourceHandles.size() == 0)
    {
      return;
    }

    int counter = 0;
    final int numberOfContents = mOldChildResourceHandles.size();

    for (ResourceHandle resourceHandle : mOldChildResourceHandles)
    {
      counter++;
      setProgress(counter, 0, numberOfContents);
      Option<Content> option = getContentService()
        .getContent(resourceHandle);
      ContentWithOperation contentWithOperation;
      // An option that is not valid carries content via some(), which is published as an update; a
      // valid option publishes a no-op with null content.
      if (!option.isValid())
      {
        contentWithOperation = createContentWithUpdateOp(option
          .some());
      } else
      {
        // hum, getting no update, but the item is not in cache,
        // if it doesn't exist, out of sync..
        contentWithOperation = createContentWithNoOp(null);
      }
      publish(contentWithOperation);
    }
  }

  private void publishNodesWithOperation(List<URI> pOld, List<URI> pNew)
  {
    // figure out the changes between old and new items. Note that break points are what is important
    // here.
    if (pOld == null)
    {
      pOld = new ArrayList<URI>();
    }

    if (pNew == null)
    {
      pNew = new ArrayList<URI>();
    }
    URIListOperationHelper uriListOperationHelper = new URIListOperationHelper(
      pOld, pNew);

    List<URIWithNodeOperation> uriWithNodeOperations = uriListOperationHelper
      .getURIListWithOperation();
    int counter = 0;
    int numberOfItems = uriWithNodeOperations.size();
    int progress = 0;

    for (final URIWithNodeOperation uriWithNodeOperation : uriWithNodeOperations)
    {

      // The login progress bar is advanced at most ten times per call. The final line adds
      // progress minus ten, so with ten or more items the net change is ten.
      if ((progress < 10))
      {
        LoginUI.setProgress(LoginUI.getProgress() + 1);
        progress++;
      }

      counter++;
      setProgress(counter, 0, numberOfItems);

      NodeOperation operation = uriWithNodeOperation.getNodeOperation();
      // Operations other than these three publish nothing.
      if (NodeOperation.NO_OP.equals(operation))
      {
        handleNoOp(uriWithNodeOperation.getURI());

      } else if (NodeOperation.INSERT.equals(operation))
      {
        handleInsert(uriWithNodeOperation.getURI());

      } else if (NodeOperation.DELETE.equals(operation))
      {
        handleDelete(uriWithNodeOperation.getURI());
      }
    }
    LoginUI.setProgress((LoginUI.getProgress() + progress) - 10);
  }

  private void handleNoOp(URI pURI)
  {
    // A no-op URI came from the old list, so its handle is in the map. The content is re-read
    // through that handle and published as an update, or as a no-op when nothing is returned.
    ResourceHandle resourceHandle = mOldURIToResourceHandleMap.get(pURI);
    Content content = getUpdatedContent(resourceHandle);

    if (content == null)
    {
      publish(createContentWithNoOp(null));
    } else
    {
      publish(createContentWithUpdateOp(content));
    }
  }

  private void handleInsert(URI pURI)
  {
    Content content = getContent(pURI);
    publish(createContentWithInsertOp(content));
  }

  private void handleDelete(URI pURI)
  {
    // Only the operation is published, with null content; the URI being deleted is not passed on.
    ContentWithOperation contentWithOperation = createContentWithDeleteOp(null);
    publish(contentWithOperation);
  }

  /**
   * Follows the same rule as checkForUpdate: content from an invalid option is returned, otherwise
   * null.
   */
  private Content getUpdatedContent(ResourceHandle pResourceHandle)
  {
    Option<Content> content = getContentService().getContent(pResourceHandle);
    if (!content.isValid())
    {
      return content.some();
    } else
    {
      return null;
    }
  }

  private Content getContent(URI pURI)
  {
    if (pURI == null)
    {
      return null;
    } else
    {
      // Inserts from the diff normally hit the cache filled in doInBackground; a miss falls back
      // to a single fetch by URI.
      Content section = mSections.get(pURI);
      if (section != null)
      {
        return section;
      } else
      {
        return getContentService().getContent(pURI);
      }
    }
  }

  private ContentWithOperation createContentWithNoOp(Content pContent)
  {
    return new ContentWithOperation(pContent, findType(pContent), NodeOperation.NO_OP);
  }

  private ContentWithOperation createContentWithUpdateOp(Content pContent)
  {
    return new ContentWithOperation(pContent, findType(pContent), NodeOperation.UPDATE);
  }

  private ContentWithOperation createContentWithInsertOp(Content pContent)
  {
    return new ContentWithOperation(pContent, findType(pContent), NodeOperation.INSERT);
  }

  private ContentWithOperation createContentWithDeleteOp(Content pContent)
  {
    return new ContentWithOperation(pContent, findType(pContent), NodeOperation.DELETE);
  }

  /**
   * Branch when SectionUtils reports children for the content, leaf otherwise.
   */
  private SectionNode.Type findType(Content pContent)
  {
    return SectionUtils.hasChildren(pContent) ? SectionNode.Type.BRANCH
        : SectionNode.Type.LEAF;
  }
}
