package com.drasatia.studio.core.search;

import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.client.search.SectionTerm;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.Link;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.section.SectionNode;
import com.drasatia.studio.core.section.SectionTreeUI;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/**
 * Fetches any potential ancestor sections of the section of a given 
 * section term. This task is asynchronous and will trigger an update of 
 * the section tree.
 */
public class SectionSelectionTask extends StudioTask<List<Content>, Void> {

	/** Holds the search user interface. */ 
	private SearchUI mSearchUI;
	
	/** Holds the relative URI of the section to fetch. */
	private URI mRelativeURI;
	
	/** Our logger. */
	protected final Logger mLogger 
		= Logger.getLogger(getClass().getName());
	
	/** 
	 * Constructor.
	 * @param pSearchUI search component including the section tree.
	 * @param pTerm term holding the section we want to set as  
	 * a selected section.
	 */ 
	public SectionSelectionTask(SearchUI pSearchUI, SectionTerm pTerm) {
		super("com.drasatia.studio.core.tasks.SectionSelectionTask", true);
		
		mSearchUI = pSearchUI;
		mRelativeURI = pTerm.getRelativeSectionURI();
	}

	
	/**
	 * @see SwingWorker#doInBackground().
	 */
	protected List<Content> doInBackground() throws Exception {
		// Reports the "intial" message key before the fetches start.
		message("intial");
		
		// Find section by URI:
		Content content = ContentStudio.getInstance().getContentService()
				.getContent(mRelativeURI);
		// All content-service fetches, including one per ancestor level, run on the background
		// thread.
		return getSectionWithParents(content);
	}

	
	/**
	 * @see SwingWorker#succeeded(Object)
	 * @param pAncestors list with the section itself followed by its 
	 * ancestors, ending with the top level section. 
	 */
	protected void succeeded(List<Content> pAncestors) {
		DrasatiaContentService service = 
			ContentStudio.getInstance().getContentService();
		SectionTreeUI sectionTreeUI = mSearchUI.getConfigurationUI()
				.getSectionsTree();

		// The last element is the top-level section. The list is never empty, because it always
		// holds the section itself first.
		Content ancestor = pAncestors.get(pAncestors.size()-1);
		JTree sectionTree = sectionTreeUI.getRootComponent();

		DefaultMutableTreeNode treeRoot =
			(DefaultMutableTreeNode) sectionTree.getModel().getRoot();
		DefaultMutableTreeNode visibleRoot = null;

		// Looks for the top-level tree node whose section URI equals that of the top ancestor. If
		// several match, the last one wins; if none does, visibleRoot stays null.
		for (int i=0; i < treeRoot.getChildCount(); i++) {
			SectionNode childNode = (SectionNode) treeRoot.getChildAt(i);
			URI childSectionId = service.getContentURI(childNode.getSection());
			if (childSectionId.equals(service.getContentURI(ancestor))) {
				visibleRoot = (DefaultMutableTreeNode) treeRoot
						.getChildAt(i);
			}
		}

		DefaultMutableTreeNode selectableTreeNode = sectionTreeUI
				.getSelectedSectionNode(visibleRoot, pAncestors);

		// Nothing is selected when no top-level node matched or getSelectedSectionNode returned
		// null.
		if (selectableTreeNode != null && visibleRoot != null) {
			visibleRoot.add(selectableTreeNode);
			DefaultMutableTreeNode selectedNode = mSearchUI
					.getConfigurationUI().find(sectionTree.getModel(),
							visibleRoot, mRelativeURI);
			if (selectedNode != null) {
				TreePath path = new TreePath(selectedNode.getPath());
				sectionTree.setSelectionPath(path);
			}
		}
	}

	
	/**
	 * @see SwingWorker#failed(Throwable)
	 */
	protected void failed(Throwable pCause) {
		mLogger.warn("Selecting section failed", pCause);
		String message = pCause.getLocalizedMessage();
		// Falls back to the exception's class name so the "failed" message always carries text.
		if (message == null) {
			message = pCause.getClass().getName();
		}
		message("failed", message);
	}
	
	
	/**
	 * Returns a list with the section followed by its ancestors, up to and 
	 * including the top level section. 
	 */
	private List<Content> getSectionWithParents(Content pSection) {
		List<Content> result = new ArrayList<Content>();
		// A section without a PARENT property is top-level, and the result is then just that
		// section.
		Link parentLink = (Link) pSection.getProperty(
				ContentDescriptorArchetypes.PARENT);

		result.add(pSection);

		// Walks up one fetch per level until a section has no parent. For example, C with parent
		// B, whose parent is A, gives [C, B, A].
		while (parentLink != null) {
			URI rootSectionRelativeURI = parentLink.getHref();
			Content rootSection = ContentStudio.getInstance()
					.getContentService().getContent(rootSectionRelativeURI);

			parentLink = (Link) rootSection.getProperty(
					ContentDescriptorArchetypes.PARENT);
			result.add(rootSection);
		}
		
		return result;
	}
}
