package com.drasatia.studio.core.index;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorBuilder;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.Property;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.PropertyGroup;
import com.drasatia.domain.index.Area;
import com.drasatia.domain.index.AreaDescriptor;
import com.drasatia.domain.index.Element;
import com.drasatia.domain.index.Group;
import com.drasatia.studio.core.binding.MapPropertyBinding;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.SwingHelper;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.undo.UndoManager;

/**
 * <p>
 * Area editor.
 * </p>
 * 
 * 
 */
public final class AreaEditor extends AbstractNodeEditor<Area> {
	/**
	 * <p>
	 * Default constructor.
	 * </p>
	 * 
	 * @param pModel
	 *            the model that this editor is bound to
	 * @param pOriginalProperty
	 *            the original property
	 * @param pUndoManager
	 *            Main undo manager
	 * @param pResourceRecorder
	 *            Recorder for internal property editors
	 * @param pPropertyEditorFactory
	 *            property editor factory
	 */
	public AreaEditor(final IndexPageTreeModel pModel,
			final Area pOriginalProperty, final UndoManager pUndoManager,
			final ResourceRecorder pResourceRecorder,
			final PropertyEditorFactory pPropertyEditorFactory) {
		super(pModel, pOriginalProperty, pUndoManager,
				pPropertyEditorFactory, pResourceRecorder);
		// Runs after the base constructor has set the value, the content summary and the editor
		// support.
		SwingHelper.initialize(this);
	}

	/**
	 * <p>
	 * Bind properties both to options and root binding.
	 * </p>
	 * 
	 * @see com.drasatia.studio.core.index.AbstractNodeEditor#initState()
	 */
	@Override
	public void initState() {
		// Relies on initModels having created mOptionsBinding.
		super.initState();

		// area descriptor
		getRootBinding().bind(mOriginalValue.getDescriptor());
		// area options
		mOptionsBinding.bind(mOriginalValue.getOptions());
	}

	/**
	 * 
	 * {@inheritDoc AbstractNodeEditor#createContent()}
	 * 
	 */
	@Override
	protected ContentSummary createContent() {
		// Called from the base constructor; it uses only mOriginalValue, which is set before this
		// call.
		final AreaDescriptor areaDescriptor = mOriginalValue.getDescriptor();
		final MapPropertyDescriptor optionsDescriptor = areaDescriptor
				.getOptionPropertyDescriptor("current");
		final ContentDescriptor cd = new ContentDescriptorBuilder("dummay")
				.setLabel("dummy")
				.addPropertyGroup(
						new PropertyGroup("COM.DRASATIA.DEFAULT", Arrays
								.<PropertyDescriptor> asList(optionsDescriptor)))
				.setTitleDescriptor(optionsDescriptor.getName())
				.toContentDescriptor();
		return new ContentSummary(cd, new Link(URI.create("foo"),
				"relation", "text/html", areaDescriptor.getLabel()));
	}

	/**
	 * 
	 * {@inheritDoc AbstractNodeEditor#createPropertyDescriptors()}
	 * 
	 * @return empty list
	 */
	@Override
	protected List<PropertyDescriptor> createPropertyDescriptors() {
		// Empty, so initLayout shows the options section only.
		return Collections.<PropertyDescriptor> emptyList();
	}

	/**
	 * <p>
	 * Create the options binding for the area's "current" option.
	 * </p>
	 * 
	 * {@inheritDoc AbstractNodeEditor#createOptionsBinding()}
	 * 
	 */
	@Override
	protected MapPropertyBinding createOptionsBinding() {
		final AreaDescriptor areaDescriptor = mOriginalValue.getDescriptor();
		final MapPropertyDescriptor optionsDescriptor = areaDescriptor
				.getOptionPropertyDescriptor("current");
		return createFakeMapPropertyBinding(mOriginalValue, optionsDescriptor);
	}

	/**
	 * 
	 * {@inheritDoc AbstractNodeEditor#copyValue(Object)}
	 * 
	 */
	@Override
	protected Area copyValue(final Area pValue) {
		// Uses only its argument, as required when called during construction. The copy keeps
		// pValue's parent.
		return new Area(pValue, pValue.getParent());
	}

	/**
	 * 
	 * {@inheritDoc AbstractNodeEditor#addUndoableEdit()}
	 * 
	 */
	@Override
	protected void addUndoableEdit() {
		// Notifies the model about the edited node before recording the edit. mOldValue is taken
		// once in the constructor, so every edit from this editor has the session-start options as
		// its undo state. The new state is a fresh copy made after the bindings were written.
		mModel.valueForPathChanged(
				mModel.getPathToRootAsTreePath(mOriginalValue), mOriginalValue);
		mUndoManager.addEdit(new AreaEdit(mOldValue,
				copyValue(mOriginalValue), mOriginalValue, mModel));
	}

	/**
	 * <p>
	 * Apply to new region.
	 * </p>
	 * 
	 * {@inheritDoc NodeEditor#writeTo(Group, boolean)}
	 * 
	 */
	@Override
	public void writeTo(final Group pRootGroup, final boolean pIgnoreInvalid) {
		// 0. get path to group containing area
		final List<Integer> indices = extractPathToOriginalElement(mOriginalValue
				.getParent());
		// 1. get index of old area in acquired group
		final int index = mOriginalValue.getParent().getAreas()
				.indexOf(mOriginalValue);
		// 2. traverse new root until last integer in indices have been used
		final Property<Element> found = findWritableProperty(pRootGroup,
				indices);

		// 3. get corresponding area, or not
		if (found != null) {
			// Expects the found value to be a Group; for an empty path it is pRoot itself. The
			// area index taken from the original parent is then used in this group.
			final Group parent = (Group) found.getValue();
			final Area area = parent.getAreas().get(index);
			// options binding to new group
			mOptionsBinding.writeTo(area.getOptions(), pIgnoreInvalid);
		} else {
			// Without a matching property, the options go to the originally bound area instead.
			mOptionsBinding.write();
		}
	}
}
