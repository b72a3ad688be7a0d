package com.drasatia.studio.core.index;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorBuilder;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.Property;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.PropertyGroup;
import com.drasatia.domain.index.Area;
import com.drasatia.domain.index.Element;
import com.drasatia.domain.index.Group;
import com.drasatia.domain.index.ListTeaser;
import com.drasatia.domain.index.Teaser;
import com.drasatia.module.Module;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.binding.BindingFactory;
import com.drasatia.studio.core.binding.MapPropertyBinding;
import com.drasatia.studio.core.editors.FieldEditorConfiguration;
import com.drasatia.studio.core.editors.FieldEditorFactory;
import com.drasatia.studio.core.editors.PropertyEditorSupport;
import com.drasatia.studio.core.editors.Ruler;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.binding.Binding;
import com.drasatia.swing.binding.CompositeBinding;
import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.swing.undo.UndoManager;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * <p>
 * Abstract node editor.
 * </p>
 * 
 * 
 * @see AreaEditor
 * 
 * 
 * @param <T>
 *            the node value type
 */
public abstract class AbstractNodeEditor<T> extends JPanel implements
		NodeEditor {
	/**
	 * <p>
	 * The model that should be informed of changes, updated etc.
	 * </p>
	 */
	protected final IndexPageTreeModel mModel;

	/**
	 * <p>
	 * The value being edited, bound to the editor's bindings.
	 * </p>
	 */
	protected final T mOriginalValue;

	/**
	 * <p>
	 * Copy of the value at session start.
	 * </p>
	 */
	protected final T mOldValue;

	/**
	 * <p>
	 * PropertyEditorFactory used for specialized binding creation.
	 * </p>
	 */
	protected final PropertyEditorFactory mPropertyEditorFactory;

	/**
	 * 
	 * Undo manager used for first level undos (model-editor).
	 */
	protected final UndoManager mUndoManager;

	/**
	 * <p>
	 * Editor cache control recorder, shared among the invoker and any child
	 * editors.
	 * </p>
	 */
	protected final ResourceRecorder mResourceRecorder;

	/**
	 * 
	 * Resource map, used for locale lookups.
	 */
	protected final ResourceMap mResourceMap;

	/**
	 * <p>
	 * The content summary for the property being edited.
	 * </p>
	 * 
	 * The editor content model
	 */
	protected final ContentSummary mContentSummary;

	/**
	 * <p>
	 * Property editor support.
	 * </p>
	 */
	protected final PropertyEditorSupport mPropertyEditorSupport;

	/**
	 * <p>
	 * List of specialized property descriptors, not handled by any
	 * PropertyEditorUIs.
	 * </p>
	 */
	protected List<PropertyDescriptor> mPropertyDescriptors;

	/**
	 * <p>
	 * The optional binding with all general options.
	 * </p>
	 * <p>
	 * Null if no options exist.
	 * </p>
	 */
	protected MapPropertyBinding mOptionsBinding;

	/**
	 * <p>
	 * Optional listener checking if model is initialized and until then, root
	 * binding is flagged read only.
	 * </p>
	 */
	protected PropertyChangeListener mInitializeListener;

	/**
	 * <p>
	 * Create a new abstract node editor.
	 * </p>
	 * 
	 * @param pModel
	 *            the model that this editor is bound to
	 * @param pValue
	 *            the value being edited
	 * @param pUndoManager
	 *            the main undo manager
	 * @param pPropertyEditorFactory
	 *            the property editor factory used to create property editors
	 * @param pResourceRecorder
	 *            Resource recorder for disposing
	 */
	protected AbstractNodeEditor(final IndexPageTreeModel pModel,
			final T pValue, final UndoManager pUndoManager,
			final PropertyEditorFactory pPropertyEditorFactory,
			final ResourceRecorder pResourceRecorder) {
		this.mModel = Objects.requireNonNull(pModel, "Model is null");
		// Must be assigned before copyValue and createContent run below, because subclass
		// overrides such as those in AreaEditor read it.
		this.mOriginalValue = Objects.requireNonNull(pValue,
				"Original value is null");
		// Runs from the constructor before subclass fields are set, so copyValue may only use its
		// argument.
		this.mOldValue = copyValue(pValue);
		this.mUndoManager = Objects.requireNonNull(pUndoManager,
				"UndoManager is null");
		this.mPropertyEditorFactory = Objects.requireNonNull(
				pPropertyEditorFactory, "PropertyEditorFactory is null");
		// The editor records into its own child recorder, which is passed on to the editor support
		// and the property editors.
		this.mResourceRecorder = Objects.requireNonNull(pResourceRecorder,
				"ResourceRecorder is null").createChild();
		// Needs an application instance when the editor is constructed.
		this.mResourceMap = Application.getInstance().getContext()
				.getResourceMap();
		// Subclass hook called during construction. It must come before the editor support, which
		// needs the summary and its title property.
		this.mContentSummary = createContent();

		this.mPropertyEditorSupport = new PropertyEditorSupport(
				mContentSummary, mOriginalValue, mContentSummary
						.getDescriptor().getTitleProperty(),
				mResourceRecorder, mPropertyEditorFactory);
	}

	/**
	 * Create the property descriptors and the options binding.
	 * 
	 * @see #createPropertyDescriptors()
	 */
	public void initModels() {
		// Must run before initLayout and initState. Both read these fields, which stay null until
		// here.
		mPropertyDescriptors = createPropertyDescriptors();
		mOptionsBinding = createOptionsBinding();
	}

	/**
	 * 
	 * Register the undo and redo actions.
	 * 
	 * @see DefaultUndoManager#getDefaultUndoManager(Object)
	 */
	public void initCommands() {
		// The undo and redo actions come from the manager obtained for the edited value, not from
		// mUndoManager.
		final DefaultUndoManager undoManager = DefaultUndoManager
				.getDefaultUndoManager(mOriginalValue);
		getActionMap().put("undo",
				undoManager.getUndoAction());
		getActionMap().put("redo",
				undoManager.getRedoAction());
	}

	/**
	 * 
	 * @see FieldEditorFactory
	 */
	public void initComponents() {
		// nothing to do
	}

	/**
	 * <p>
	 * Add the initialization listener, flagging the form binding as read only
	 * until the model is ready.
	 * </p>
	 */
	public void initListeners() {
		final CompositeBinding<Object> rootBinding = getRootBinding();
		if (rootBinding == null || mContentSummary == null) {
			return;
		}

		// Only a summary that is still initializing locks the form. Any other status leaves it
		// editable and adds no listener.
		if (mContentSummary.getStatus() == ContentSummary.Status.Initializing) {
			rootBinding.setReadOnly(true);
			mInitializeListener = new PropertyChangeListener() {
				/**
				 * {@inheritDoc PropertyChangeListener#propertyChange(PropertyChangeEvent)}
				 * 
				 */
				@Override
				public void propertyChange(final PropertyChangeEvent pEvent) {
					// Checks the summary's current status, not the event value. Statuses other
					// than Ok keep the form read only and the listener registered until dispose.
					if (mContentSummary.getStatus() == ContentSummary.Status.Ok) {
						// Reloads the bindings before unlocking, so the user never edits values
						// read before initialization finished.
						rootBinding.read();
						rootBinding.setReadOnly(false);
						mContentSummary.removePropertyChangeListener("status",
								mInitializeListener);
						// Cleared so that dispose does not remove it a second time.
						mInitializeListener = null;
					}
				}
			};
			mContentSummary.addPropertyChangeListener("status",
					mInitializeListener);
		}
	}

	/**
	 * 
	 * Lay out the option editors, the property descriptor editors and the
	 * title.
	 * 
	 * @see FieldEditorFactory#populatePanelWithPropertyDescriptors(Collection,
	 *      java.util.List, PanelBuilder)
	 * @see Borders#DLU2_BORDER
	 * @see SwingHelper#scroll(java.awt.Component)
	 */
	public void initLayout() {
		// if both collections are empty - bail
		final Map<String, AbstractPropertyBinding> optionBindings = getOptionBindings();
		// With nothing to show, no layout, title or scroll pane is added and the panel stays
		// empty. Requires initModels to have set mPropertyDescriptors.
		if (optionBindings.isEmpty() && mPropertyDescriptors.isEmpty()) {
			return;
		}

		final PanelBuilder rootBuilder = new PanelBuilder(new FormLayout(
				"f:0:g"));

		// builder for options
		if (!optionBindings.isEmpty()) {
			// Columns are right-aligned labels 50dlu wide, a 3dlu gap, then a growing editor
			// column.
			final PanelBuilder optionsBuilder = new PanelBuilder(new FormLayout(
					"r:50dlu,3dlu,f:0:g"));

			for (final AbstractPropertyBinding binding : optionBindings
					.values()) {
				// editor ui
				final PropertyEditorUI ui = mPropertyEditorFactory
						.createPropertyEditor(binding, mResourceRecorder);

				// label
				final JLabel label = new JLabel(binding.getPropertyDescriptor()
						.getLabel());
				label.setLabelFor(ui.getRootComponent());
				label.setToolTipText(binding.getPropertyDescriptor().getLabel());
				optionsBuilder.appendRow("f:p");
				optionsBuilder.add(label);

				// component
				optionsBuilder.nextColumn(2);
				// nextColumn(2) above skips the gap column. Only text area editors get a lowered
				// bevel border.
				if (ui.getRootComponent() instanceof JTextArea) {
					ui.getRootComponent().setBorder(
							BorderFactory.createBevelBorder(BevelBorder.LOWERED));
				}

				optionsBuilder.add(ui.getRootComponent());

				// roll to next line
				optionsBuilder.nextLine();
				// A 2dlu spacer row follows each option row.
				optionsBuilder.appendRow("f:2dlu");
				optionsBuilder.nextLine();

			}

			// add row in main builder, add separator
			rootBuilder.appendRow("f:p");
			rootBuilder.add(optionsBuilder.getPanel());
			rootBuilder.nextLine();
			// A 5dlu gap separates the options panel from the ruler and fields below.
			rootBuilder.appendRow("5dlu");
			rootBuilder.nextLine();
		}

		if (!mPropertyDescriptors.isEmpty()) {
			// append ruler, add row
			rootBuilder.appendRow("f:p");
			rootBuilder.add(Ruler.createHorizontalRuler());
			rootBuilder.nextLine();

			// Adds an empty preferred-height row below the ruler and moves past it before the
			// factory fills the builder.
			rootBuilder.appendRow("f:p");
			rootBuilder.nextLine();

			// use factory to populate panel builder
			final FieldEditorFactory factory = new FieldEditorFactory(
					mPropertyEditorSupport, new NodeEditorConfiguration(),
					mResourceRecorder);
			factory.populatePanelWithPropertyDescriptors(mPropertyDescriptors,
					Collections.emptyList(), rootBuilder);
		}

		// Reached only when something is laid out; see the early return above.
		setLayout(new BorderLayout());

		// label
		final JLabel titleLabel = new JLabel(mResourceMap.getString(
				getClass().getName() + ".title", new Object[] {}));
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
		titleLabel.setBorder(Borders.DLU2_BORDER);
		// The title key is the runtime class name plus ".title", e.g.
		// "com.drasatia.studio.core.index.AreaEditor.title". Each subclass therefore needs its own
		// resource entry.
		this.add(titleLabel, BorderLayout.NORTH);

		// panel
		final JPanel editorPanel = rootBuilder.getPanel();
		// Adds 5 pixels of padding on the left and right only.
		editorPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		final JScrollPane pane = SwingHelper.scroll(editorPanel);
		pane.setViewportBorder(BorderFactory.createEmptyBorder());
		// Both the scroll pane and its viewport are non-opaque, so the editor's background shows
		// through.
		pane.setOpaque(false);
		pane.getViewport().setOpaque(false);
		add(pane, BorderLayout.CENTER);
	}

	/**
	 * 
	 * Initialize editor state.
	 * 
	 */
	public void initState() {
		// most interesting descendants will set binding read/model
		// values here
	}

	/**
	 * 
	 * {@inheritDoc NodeEditor#getRootComponent()}
	 * 
	 * @return the invoker
	 */
	@Override
	public JComponent getRootComponent() {
		return this;
	}

	/**
	 * <p>
	 * Disposing of editor, releases resources in and related to the invoker.
	 * </p>
	 * 
	 * <p>
	 * Uses {@link #syncBinding()} before actual disposal to save any
	 * pending changes.
	 * </p>
	 * 
	 * @see PropertyEditorSupport#disposeAll()
	 * @see #syncBinding()
	 */
	@Override
	public void dispose() {
		// Detached first so that no status event reaches the bindings while or after they are
		// disposed.
		if (mInitializeListener != null) {
			mContentSummary.removePropertyChangeListener("status",
					mInitializeListener);
			mInitializeListener = null;
		}

		// Must precede disposeAll so pending input is written and recorded as an undoable edit
		// before the editors are released.
		syncBinding();
		mPropertyEditorSupport.disposeAll();
	}

	/**
	 * <p>
	 * Get the original value.
	 * </p>
	 * 
	 * 
	 * @return the original value
	 */
	public T getOriginalValue() {
		return mOriginalValue;
	}

	/**
	 * 
	 * 
	 * {@inheritDoc NodeEditor#getRootBinding()}
	 * 
	 * @return the root binding
	 * @see #getOriginalValue()
	 */
	@Override
	public CompositeBinding<Object> getRootBinding() {
		return mPropertyEditorSupport.getRootBinding();
	}

	/**
	 * <p>
	 * Get the options detail binding.
	 * </p>
	 * <p>
	 * Null if no data.
	 * </p>
	 * 
	 * @see NodeEditor#getOptionsBinding()
	 */
	@Override
	public MapPropertyBinding getOptionsBinding() {
		return mOptionsBinding;
	}

	/**
	 * <p>
	 * Synchronize user input with model: if any binding has been modified,
	 * all bindings are written and an undoable edit is added.
	 * </p>
	 * 
	 * @see NodeEditor#syncBinding()
	 */
	@Override
	public final void syncBinding() {
		final List<Binding> bindings = getAllBindings();

		boolean modification = false;

		// One modified binding is enough: then every binding is written and exactly one undoable
		// edit is added for the whole sync. With no modification nothing is written and no edit is
		// added.
		for (Binding binding : bindings) {
			if (binding.getState().isModification()) {
				modification = true;
				break;
			}
		}

		if (modification) {
			for (Binding binding : bindings) {
				binding.write();
			}

			addUndoableEdit();
		}
	}

	/**
	 * <p>
	 * Create content summary for the property/properties being edited.
	 * </p>
	 * 
	 * @return the parent UI's content summary
	 */
	protected abstract ContentSummary createContent();

	/**
	 * <p>
	 * Create special property descriptors.
	 * </p>
	 * <p>
	 * Not able to be handled by property editor UIs.
	 * </p>
	 * 
	 * @return list of property descriptors
	 */
	protected abstract List<PropertyDescriptor> createPropertyDescriptors();

	/**
	 * <p>
	 * Create the "generic" options binding.
	 * </p>
	 * 
	 * @return an options binding
	 * @see #mOptionsBinding
	 */
	protected abstract MapPropertyBinding createOptionsBinding();

	/**
	 * 
	 * @return a map of bindings representing options, keyed by name
	 * @see #mOptionsBinding
	 */
	protected Map<String, AbstractPropertyBinding> getOptionBindings() {
		// Maps.uniqueIndex keeps the child binding order, which becomes the row order in
		// initLayout. Two options with the same descriptor name make it throw
		// IllegalArgumentException.
		return mOptionsBinding == null ? Collections
				.<String, AbstractPropertyBinding> emptyMap() : Maps
				.uniqueIndex(mOptionsBinding.getChildBindings(),
						new Function<AbstractPropertyBinding, String>() {
							/**
							 * {@inheritDoc Function#apply(Object)}
							 * 
							 */
							@Override
							public String apply(
									final AbstractPropertyBinding pBinding) {
								return pBinding.getPropertyDescriptor()
										.getName();
							}
						});
	}

	/**
	 * <p>
	 * Get list of all bindings, i.e. the root binding + options binding.
	 * </p>
	 * 
	 * @return all bindings
	 */
	protected List<Binding> getAllBindings() {
		final List<Binding> bindings = new ArrayList<Binding>();
		// The root binding comes first, then the options binding when present; the returned list
		// cannot be modified.
		bindings.add(getRootBinding());
		if (mOptionsBinding != null) {
			bindings.add(mOptionsBinding);
		}
		return Collections.unmodifiableList(bindings);
	}

	/**
	 * <p>
	 * Create a copy of pValue.
	 * </p>
	 * 
	 * @param pValue
	 *            the copy source
	 */
	protected abstract T copyValue(final T pValue);

	/**
	 * <p>
	 * Add one of the descendant types of an undoable edit.
	 * </p>
	 * 
	 * @see #mOldValue
	 */
	protected abstract void addUndoableEdit();

	/**
	 * <p>
	 * Create a fake map property binding - represented by a single property
	 * descriptor.
	 * </p>
	 * 
	 * @param pContext
	 *            the context of the map property binding (basically the root of
	 *            the map)
	 * @param pPropertyDescriptor
	 *            the property descriptor this binding represents
	 * @return a map property binding wrapping descriptor in a group
	 */
	protected static MapPropertyBinding createFakeMapPropertyBinding(
			final Object pContext,
			final MapPropertyDescriptor pPropertyDescriptor) {
		// Wraps the single descriptor in a one-group content descriptor titled by it, so the
		// binding factory can build a binding for it alone.
		final PropertyGroup propertyGroup = new PropertyGroup(
				"COM.DRASATIA.DEFAULT", Collections.<PropertyDescriptor> singletonList(pPropertyDescriptor));
		final ContentDescriptor descriptor = new ContentDescriptorBuilder(
				"dummy").setLabel("dummy").addPropertyGroup(propertyGroup)
				.setTitleDescriptor(pPropertyDescriptor.getName())
				.toContentDescriptor();
		// Assumes the factory returns a MapPropertyBinding for a map descriptor; anything else
		// fails with ClassCastException.
		return (MapPropertyBinding) BindingFactory.createBindingFor(descriptor,
				pPropertyDescriptor, pContext);
	}

	/**
	 * <p>
	 * Extract path from pElement up its ancestors to the root group.
	 * </p>
	 * 
	 * <p>
	 * Preserves order, so that it can be used unaltered to locate the
	 * corresponding area in a copy of the root group.
	 * </p>
	 * 
	 * @param pElement
	 *            the element to extract path from
	 * @return list of integers - indices
	 */
	protected static List<Integer> extractPathToOriginalElement(
			final Element pElement) {
		// A LinkedList, because every index is inserted at the front.
		final List<Integer> indices = new LinkedList<Integer>();
		Element element = pElement;
		Area area = element.getParent();

		// The path reads from the root down as pairs of area index and element index. For example,
		// a teaser at element 2 of area 1 inside a group that is element 0 of the root's area 3
		// gives [3, 0, 1, 2]. The root group itself gives an empty list.
		while (area != null) {
			for (int i = 0; i < area.size(); i++) {
				final Property<Element> property = area.get(i);
				// Identity comparison, so an equal but distinct sibling is not matched. An element
				// missing from its area adds no index for that level.
				if (property.getValue() == element) {
					indices.add(0, i);
				}
			}

			// first index is index of area, second is index of element
			indices.add(0, area.getParent().getAreas().indexOf(area));

			element = area.getParent();
			// Stops at the group that has no parent area, i.e. the root group.
			if (element.getParent() == null) {
				area = null;
			} else {
				area = element.getParent();
			}
		}

		return indices;
	}

	/**
	 * <p>
	 * Find writable element (last in indices being either a
	 * {@link com.drasatia.domain.index.Teaser} or a
	 * {@link com.drasatia.domain.index.ListTeaser}
	 * </p>
	 * 
	 * @param pRoot
	 *            the root group (of the root), in other words where we start
	 *            traversing area lists
	 * @param pIndices
	 *            the indices, one/two for each area level
	 * @return the writable property if found, otherwise null
	 */
	protected static Property<Element> findWritableProperty(final Group pRoot,
			final List<Integer> pIndices) {
		Property<Element> ret = null;

		// An empty path stands for the root group itself, wrapped in a new property.
		if (pIndices.isEmpty()) {
			ret = new Property<Element>(pRoot);
		} else {
			// root scan through groups & areas until we either run out of
			// groups/areas or lose path
			Group group = pRoot;
			Area area = null;
			for (int index : pIndices) {
				// Indices alternate. With a group pending, the index picks an area; otherwise it
				// picks an element in that area. An index that does not fit the structure under
				// pRoot makes the list lookup throw IndexOutOfBoundsException.
				if (group != null) {
					// area index
					area = group.getAreas().get(index);

					group = null;
				} else if (area != null && !area.isEmpty()) {
					// find teaser/group in area
					final Property<Element> property = area.getElements().get(index);

					// Empty areas skip their index. The first teaser or list teaser ends the
					// search. Element types other than groups leave the area unchanged, so the
					// next index is read in the same area.
					if (property.getValue() instanceof Teaser
							|| property.getValue() instanceof ListTeaser) {
						ret = property;
						break;
					}

					if (property.getValue() instanceof Group) {
						// traverse into group - next index looks up area in
						// group
						group = (Group) property.getValue();
						area = null;
					}
				}
			}
		}

		// Null when the path runs out without reaching a teaser or list teaser, including a path
		// that ends at a group.
		return ret;
	}

	/**
	 * <p>
	 * Exclude the hidden property.
	 * </p>
	 * 
	 * 
	 */
	private class NodeEditorConfiguration implements FieldEditorConfiguration {
		/**
		 * <p>
		 * Hidden attribute should be excluded.
		 * </p>
		 * 
		 * {@inheritDoc FieldEditorConfiguration#exclude(PropertyDescriptor)}
		 */
		@Override
		public boolean exclude(final PropertyDescriptor pPropertyDescriptor) {
			final Module hiddenElement = pPropertyDescriptor.getModule(
					Module.UI_MODULE_NAMESPACE, "hidden");
			// The presence of a UI module named "hidden" is enough to exclude the property,
			// whatever that module holds.
			return hiddenElement != null;
		}

		/**
		 * <p>
		 * No specialization is allowed, which means all fields will have labels.
		 * </p>
		 * 
		 * {@inheritDoc FieldEditorConfiguration#includeLabels(PropertyDescriptor)}
		 */
		@Override
		public boolean includeLabels(final PropertyDescriptor pPropertyDescriptor) {
			return true;
		}

		/**
		 * <p>
		 * No read-only implementation.
		 * </p>
		 * 
		 * {@inheritDoc FieldEditorConfiguration#isReadOnly(PropertyDescriptor)}
		 */
		@Override
		public boolean isReadOnly(final PropertyDescriptor pPropertyDescriptor) {
			return false;
		}

		/**
		 * <p>
		 * No decoration.
		 * </p>
		 * 
		 * {@inheritDoc FieldEditorConfiguration#decorate(PropertyEditorUI)}
		 */
		@Override
		public JComponent decorate(final PropertyEditorUI pPropertyEditorUI) {
			return pPropertyEditorUI.getRootComponent();
		}
	}
}
