/*
 * Looks up a section's untitled inbox off the event thread and, once found, appends its URI to the
 * list held by a content-usage property binding. doInBackground loads the section through the
 * studio's content service and picks the inbox. succeeded then copies the binding's current URI
 * list, adds the inbox href and writes the copy back, so the old list object stays intact for an
 * optional undo edit registered with the binding context's undo manager. If the section or a
 * matching inbox is missing, the result is null and the binding is left unchanged.
 */
package com.drasatia.studio.core.tasks;

import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.Link;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.binding.PropertyBindingValueEdit;
import com.drasatia.swing.application.DefaultUndoManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.UndoableEdit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Background task which adds the default inbox for a section.
 */
public class AddToDefaultInboxTask extends StudioTask<Link, Void> {

	private Link mSection;
	private AbstractPropertyBinding mContentUsageBinding;
	/**
	 * When true, succeeded registers a PropertyBindingValueEdit holding the old and new lists, so
	 * the append can be undone.
	 */
	private boolean mAddUndoableEdit;

	public AddToDefaultInboxTask(Link pSection,
			AbstractPropertyBinding pContentUsageBinding, boolean pAddUndoableEdit) {
		super("com.drasatia.studio.core.tasks.AddToDefaultInboxTask", false);

		this.mAddUndoableEdit = pAddUndoableEdit;
		Validate.notNull(pSection, "section is null");
		Validate.notNull(pContentUsageBinding, "binding is null");
		this.mContentUsageBinding = pContentUsageBinding;
		this.mSection = pSection;
	}

	@Override
	protected Link doInBackground() throws Exception {
		Content sectionContent = ContentStudio.getInstance().getContentService()
				.getContent(mSection.getHref());
		return sectionContent == null ? null : getDefaultInbox(sectionContent);
	}

	@Override
	protected void succeeded(Link pInbox) {
		super.succeeded(pInbox);
		if (pInbox != null) {
			@SuppressWarnings("unchecked")
			List<URI> oldValue = (List<URI>) mContentUsageBinding.getDomainValue();
			List<URI> newValue = new ArrayList<URI>(oldValue);
			newValue.add(pInbox.getHref());
			mContentUsageBinding.setDomainValue(newValue);
			if (mAddUndoableEdit) {
				UndoableEdit edit = new PropertyBindingValueEdit(mContentUsageBinding, oldValue,
						newValue);
				DefaultUndoManager.getDefaultUndoManager(mContentUsageBinding.getContext()).addEdit(
						edit);
			}
		}
	}

	/**
	 * Returns the first inbox in list order whose title is null or empty, and null when every
	 * inbox has a title.
	 */
	private static Link getDefaultInbox(Content pSection) {
		@SuppressWarnings("unchecked")
		List<Link> inboxes = (List<Link>) pSection
				.getProperty(ContentDescriptorArchetypes.INBOXES);
		for (Link inbox : inboxes) {
			// Default inbox means a inbox without a title.
			if (StringUtils.isEmpty(inbox.getTitle())) {
				return inbox;
			}
		}

		return null;
	}
}
