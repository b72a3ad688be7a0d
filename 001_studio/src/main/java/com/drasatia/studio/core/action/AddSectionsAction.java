/*
 * Adds the sections selected in a tree to the sections property of the content open in the active
 * editor. The base action asks this class whether the tree has a selection and which bindings
 * qualify, and each tree selection change re-evaluates the enabled state. Binding lookup yields at
 * most one candidate, so the base class never shows its choice dialog here.
 */
package com.drasatia.studio.core.action;

import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.binding.SpecializedMapPropertyBinding;
import com.drasatia.studio.core.editors.DefaultContentEditor;
import com.drasatia.studio.core.editors.section.SectionUI;
import com.drasatia.studio.core.section.SectionNode;
import com.drasatia.swing.binding.Binding;
import com.drasatia.swing.binding.CompositeBinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.apache.commons.lang.Validate;

/**
 * This is the action that allows users to add sections to a content. It can
 * only be invoked on content that has a
 * {@link SpecializedMapPropertyBinding} for the Sections property.
 */
public class AddSectionsAction extends
		AbstractAddContentAction<SpecializedMapPropertyBinding, Content> {

	private final JTree mSectionTree;

	private final ContentStudio mContentStudio = ContentStudio.getInstance();

	public AddSectionsAction(JTree pSectionTree) {
		super("com.drasatia.studio.core.action.AddSectionsAction");
		Validate.notNull(pSectionTree, "SectionTree may not be null");
		mSectionTree = pSectionTree;
		// Enablement needs a non-empty selection, so every selection change recomputes it.
		mSectionTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent pEvent) {
				updateEnabledState();
			}
		});
	}

	@Override
	protected JTree getComponent() {
		return mSectionTree;
	}

	@Override
	protected boolean isSelectionEmpty() {
		return mSectionTree.isSelectionEmpty();
	}

	/**
	 * Maps each selected path's last node to its section, in the order the tree reports the paths;
	 * every selected node must be a SectionNode or the cast fails.
	 */
	@Override
	protected List<Content> getSelectedItems() {
		List<Content> sections = new ArrayList<Content>();
		TreePath[] selectionPaths = mSectionTree.getSelectionPaths();
		SectionNode parentSectionNode;
		Content section;
		for (TreePath treePath : selectionPaths) {
			parentSectionNode = (SectionNode) treePath.getLastPathComponent();
			section = parentSectionNode.getSection();
			sections.add(section);
		}
		return sections;
	}

	/**
	 * Scans the root binding's children and returns a one-element list holding the first map
	 * binding whose property name matches the sections archetype. It returns null when none match,
	 * which the base class treats as no target, so the action stays disabled.
	 */
	@Override
	protected List<SpecializedMapPropertyBinding> getBindings(
			final CompositeBinding<Object> pRootBinding) {
		Binding<Object> binding;
		PropertyDescriptor propertyDescriptor;
		for (Iterator iterator = pRootBinding.iterator(); iterator.hasNext();) {
			binding = (Binding<Object>) iterator.next();
			if (binding instanceof SpecializedMapPropertyBinding) {
				SpecializedMapPropertyBinding propertyBinding = (SpecializedMapPropertyBinding) binding;
				propertyDescriptor = propertyBinding.getPropertyDescriptor();
				if (ContentDescriptorArchetypes.SECTIONS.getName().equals(
						propertyDescriptor.getName())) {
					// Only the first section property binding is used
					return Collections.singletonList(propertyBinding);
				}
			}
		}
		return null;
	}

	/**
	 * This should only be invoked with one section property binding.
	 */
	@Override
	protected void addItemsToBinding(final List<Content> pSelectedItems,
			final SpecializedMapPropertyBinding pBinding) {
		// Insertion goes through the editor's section UI, and nothing happens unless the active
		// editor is a DefaultContentEditor that has one.
		if (getActiveEditor() instanceof DefaultContentEditor) {
			DefaultContentEditor editor = (DefaultContentEditor) getActiveEditor();
			SectionUI sectionUI = editor.getSectionUI();
			if (sectionUI != null) {
				sectionUI.addSectionToBinding(pSelectedItems, true);
			}
		}
	}

}
