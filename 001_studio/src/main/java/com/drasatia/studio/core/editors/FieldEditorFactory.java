/*
 * Builds a one-column form of field editors from property bindings by appending rows to a JGoodies
 * PanelBuilder. Each binding is checked against a FieldEditorConfiguration, which can mark it
 * read-only or exclude it. PropertyEditorSupport then turns it into an editor. That editor is
 * either laid out alone, or held with its neighbours while they belong to the same PropertySet,
 * which is drawn as one box once a binding outside it arrives. Only editors laid out alone record
 * the first editor and fire a propertyEditorCreated event, so listeners must be added before
 * populating.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.domain.ListPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.PropertySet;
import com.drasatia.domain.SpecializedMapPropertyDescriptor;
import com.drasatia.module.Module;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.binding.ImagePropertyBinding;
import com.drasatia.studio.core.binding.JSONPropertyBinding;
import com.drasatia.studio.core.editors.constraint.CharacterCountUI;
import com.drasatia.studio.core.editors.related.ContentSummaryListPropertyEditorUI;
import com.drasatia.studio.core.editors.set.BoxPropertySetUI;
import com.drasatia.studio.core.editors.softcrop.SoftCropPropertyEditorUI;
import com.drasatia.studio.core.editors.updateservice.CompositeFieldEditor;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ArrayListListModel;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.binding.Binding;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class FieldEditorFactory {
	public static final String PROPERTY_EDITOR_CREATED_KEY = "propertyEditorCreated";

	/**
	 * Carries only propertyEditorCreated events. Each event's new value is a CompositeFieldEditor.
	 */
	private final PropertyChangeSupport mPropertyChangeSupport =
			new PropertyChangeSupport(this);

	private final PropertyEditorSupport mPropertyEditorSupport;
	private final FieldEditorConfiguration mFieldEditorConfiguration;
	/**
	 * Holds the first decorated component laid out alone. It stays null if every editor ends up
	 * inside a property set box.
	 */
	private JComponent mFirstEditor;
	private final ResourceRecorder mResourceRecorder;
	
	/**
	 * Holds the grouping state for one population pass. It is non-null while editors are being
	 * collected for a set that has not yet been drawn.
	 */
	private PropertySet mCurrentPropertySet;
	/**
	 * Holds the editors collected for mCurrentPropertySet, in binding order. It is non-null
	 * exactly when mCurrentPropertySet is.
	 */
	private List<PropertyEditorUI> mCurrentPropertySetPropertyEditorUIs;
	
	public FieldEditorFactory(PropertyEditorSupport pPropertyEditorSupport,
							  FieldEditorConfiguration pFieldEditorConfiguration,
							  ResourceRecorder pResourceRecorder) {
		mPropertyEditorSupport = pPropertyEditorSupport;
		// Gives the factory its own child recorder, and the soft crop editors it builds are added
		// there.
		mResourceRecorder = pResourceRecorder.createChild();
		if (pFieldEditorConfiguration == null) {
			// A null configuration falls back to the default rules for hiding, labels and
			// read-only fields.
			mFieldEditorConfiguration = new DefaultFieldEditorConfiguration();
		} else {
			mFieldEditorConfiguration = pFieldEditorConfiguration;
		}
	}

	public void populatePanelWithPropertyDescriptors(List<PropertyDescriptor> pPropertyDescriptors,
													 List<PropertySet> pPropertySets,
												 	 PanelBuilder pFormBuilder) {
		if (pPropertyDescriptors == null) {
			// A null descriptor list builds nothing, but the final flush in
			// populatePanelWithBindings still runs.
			pPropertyDescriptors = Collections.emptyList();
		}

		List<AbstractPropertyBinding> bindings = new ArrayList<AbstractPropertyBinding>();
		
		for (PropertyDescriptor propertyDescriptor : pPropertyDescriptors) {
			AbstractPropertyBinding binding =
					mPropertyEditorSupport.createPropertyBinding(propertyDescriptor);
			bindings.add(binding);
		}
		populatePanelWithBindings(bindings, pPropertySets, pFormBuilder);
	}

	/**
	 * Walks the bindings in order, so the row order follows the list. Property sets only group
	 * descriptors that sit next to each other. For example, with set S = {A, B} and order A, C, B,
	 * S is drawn once holding A, then C stands alone, then S is started again for B.
	 */
	public void populatePanelWithBindings(List<AbstractPropertyBinding> pBindings,
										  List<PropertySet> pPropertySets,
										  PanelBuilder pFormBuilder) {
		// Clears any grouping left over from an earlier call on this factory.
		mCurrentPropertySet = null;
		mCurrentPropertySetPropertyEditorUIs = null;
		
		for (AbstractPropertyBinding binding : pBindings) {
			if (mFieldEditorConfiguration.isReadOnly(binding.getPropertyDescriptor())) {
				// Read-only is applied before the exclude check, so excluded bindings are marked
				// as well.
				binding.setReadOnly(true);
			}

			if (!mFieldEditorConfiguration.exclude(binding.getPropertyDescriptor())) {

				// Representation fields get a soft crop editor bound to the first image binding
				if (binding instanceof JSONPropertyBinding) {
					Module module = binding.getPropertyDescriptor().getModule(URI.create("http://xmlns.drasatia.com/2009/representations"), "representations");
					if (module != null) {
						ImagePropertyBinding found = null;
						// Scans the root binding for the first ImagePropertyBinding. If there is
						// none, the JSON binding falls through to the ordinary editor below.
						for (Iterator iterator = mPropertyEditorSupport.getRootBinding().iterator(); iterator.hasNext();) {
							Binding other = (Binding) iterator.next();
							if (other instanceof ImagePropertyBinding) {
								found = (ImagePropertyBinding) other;
								break;
							}
						}
						if (found != null) {
							SoftCropPropertyEditorUI softCropPropertyEditorUI =
								new SoftCropPropertyEditorUI((JSONPropertyBinding) binding, found);
							JLabel propertyLabel = mPropertyEditorSupport.createPropertyLabel(softCropPropertyEditorUI);
							// Registers the label in the shared editor map, because the soft crop
							// editor is not built by createPropertyEditor.
							mPropertyEditorSupport.getPropertyEditorUIs().put(softCropPropertyEditorUI, propertyLabel);

							mResourceRecorder.add(softCropPropertyEditorUI);
							// Soft crop editors are laid out alone and never enter property set
							// grouping.
							addPropertyEditorUI(pFormBuilder, softCropPropertyEditorUI);
							continue;
						}
					}
				}

				PropertyEditorUI propertyEditor =
						mPropertyEditorSupport.createPropertyEditor(binding);
				
				handlePropertySet(binding, propertyEditor, pPropertySets, pFormBuilder);
			}
		}
		
		// A null binding flushes a set that is still collecting when the bindings run out. Without
		// it the last group would never be drawn.
		handlePropertySet(null, null, pPropertySets, pFormBuilder);
	}

	/**
	 * Keeps the grouping state machine. With no open set, it looks up the binding's set and either
	 * starts collecting or lays the editor out alone. With an open set, it appends members and
	 * flushes on the first non-member.
	 */
	private void handlePropertySet(AbstractPropertyBinding pBinding,
								   PropertyEditorUI pPropertyEditor,
								   List<PropertySet> pPropertySets,
								   PanelBuilder pFormBuilder) {
		if (mCurrentPropertySet == null) {
			mCurrentPropertySet = pBinding == null ? null : 
							findPropertySet(pBinding.getPropertyDescriptor(), pPropertySets);
			if (mCurrentPropertySet == null) {
				if (pPropertyEditor != null) {
					addPropertyEditorUI(pFormBuilder, pPropertyEditor);
				}
			} else {
				mCurrentPropertySetPropertyEditorUIs =
						new ArrayList<PropertyEditorUI>(mCurrentPropertySet.getPropertyDescriptors().size());
				mCurrentPropertySetPropertyEditorUIs.add(pPropertyEditor);
			}
		} else {
			if (pBinding != null && 
					mCurrentPropertySet.getPropertyDescriptors().contains(pBinding.getPropertyDescriptor())) {
				mCurrentPropertySetPropertyEditorUIs.add(pPropertyEditor);
			} else {
				addPropertySetUI(pFormBuilder);
				mCurrentPropertySet = null;
				mCurrentPropertySetPropertyEditorUIs = null;
				// Recurses once with the set cleared, so the non-member gets a fresh lookup. It
				// may start a new set or be laid out alone. With a null binding the recursion adds
				// nothing.
				handlePropertySet(pBinding, pPropertyEditor, pPropertySets, pFormBuilder);
			}
		}
	}

	/**
	 * Returns the first set containing the descriptor, so a descriptor listed in two sets is
	 * grouped with the earlier one.
	 */
	private PropertySet findPropertySet(PropertyDescriptor pPropertyDescriptor,
										List<PropertySet> pPropertySets) {
		for (PropertySet propertySet : pPropertySets) {
			if (propertySet.getPropertyDescriptors().contains(pPropertyDescriptor)) {
				return propertySet;
			}
		}
		return null;
	}

	/**
	 * Writes an optional heading row, then the box, then a full-height gap. It must run while
	 * mCurrentPropertySet and its editor list are still set.
	 */
	private void addPropertySetUI(PanelBuilder pFormBuilder) {
		if (StringUtils.isNotBlank(mCurrentPropertySet.getLabel())) {
			JLabel separator = new JLabel(mCurrentPropertySet.getLabel() + ":");
			separator.setForeground(UIManager.getColor("PropertyEditorUI.labelForeground"));
			separator.setBorder(Borders.DLU2_BORDER);
			if (StringUtils.isNotBlank(mCurrentPropertySet.getDescription())) {
				// SwingHelper.limitToolTipText is given a limit of 400 for the description.
				separator.setToolTipText(SwingHelper.limitToolTipText(mCurrentPropertySet.getDescription(), 400));
			}

			pFormBuilder.appendRow("f:p");
			pFormBuilder.add(separator);
			pFormBuilder.nextLine();
		}

		BoxPropertySetUI propertySetUI =
				new BoxPropertySetUI(mCurrentPropertySetPropertyEditorUIs, mPropertyEditorSupport);

		pFormBuilder.appendRow("f:p");
		pFormBuilder.add(propertySetUI.getRootComponent());
		pFormBuilder.nextLine();
		appendGap(pFormBuilder, propertySetUI.getRootComponent(), false);
	}

	/**
	 * Appends up to four rows in this order: label, editor, character count and gap. It then
	 * notifies listeners with the editor and its label component, which is null when labels are
	 * turned off.
	 */
	private void addPropertyEditorUI(PanelBuilder pFormBuilder, PropertyEditorUI pPropertyEditor) {
		JComponent separator = null;
		boolean includeLabels = mFieldEditorConfiguration.includeLabels(pPropertyEditor.getPropertyDescriptor());
		if (includeLabels) {
			separator = createSeparator(pPropertyEditor);
			pFormBuilder.appendRow("f:p");
			pFormBuilder.add(separator);
			pFormBuilder.nextLine();
		}

		JComponent fieldEditor = mFieldEditorConfiguration.decorate(pPropertyEditor);
		// A minimum size of 0 by 0 lets the editor shrink with the form.
		fieldEditor.setMinimumSize(new Dimension(0,0));
		if (mFirstEditor == null) {
			mFirstEditor = fieldEditor;
		}
		fieldEditor.setBackground(UIManager.getColor("TextArea.background"));
		fieldEditor.setBorder(BorderFactory.createCompoundBorder(
							  BorderFactory.createLineBorder(Color.LIGHT_GRAY), fieldEditor.getBorder()));

		pFormBuilder.appendRow("f:p");
		pFormBuilder.add(fieldEditor);
		pFormBuilder.nextLine();

		CharacterCountUI characterCountUI = null;
		if (!mFieldEditorConfiguration.isReadOnly(pPropertyEditor.getPropertyDescriptor())) {
			// No character count is asked for when the configuration says read-only.
			// createCharacterCountUI may still return null for writable fields.
			characterCountUI = mPropertyEditorSupport.createCharacterCountUI(pPropertyEditor.getBinding());
		}
		if (characterCountUI != null) {
			final JComponent characterCountComponent = characterCountUI.getRootComponent();

			// Keeps the count row shown or hidden together with its editor.
			fieldEditor.addComponentListener(new ComponentAdapter() {

					@Override
					public void componentShown(ComponentEvent pEvent) {
						characterCountComponent.setVisible(true);
					}

					@Override
					public void componentHidden(ComponentEvent pEvent) {
						characterCountComponent.setVisible(false);
					}
			});

			pFormBuilder.appendRow("f:p");
			// The builder's current column and the row just appended place the count in its own
			// row, aligned to the right edge.
			CellConstraints cellConstraints = new CellConstraints(pFormBuilder.getColumn(), 
																  pFormBuilder.getRow(), 
																 CellConstraints.RIGHT, 
																 CellConstraints.FILL);
			characterCountComponent.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
			pFormBuilder.add(characterCountComponent, cellConstraints);
			pFormBuilder.nextLine();
		}
		
		// With a count row the gap is only two dialog units tall, and without one the gap also
		// takes the height of a count line.
		appendGap(pFormBuilder, fieldEditor, characterCountUI != null);
		mPropertyChangeSupport.firePropertyChange(PROPERTY_EDITOR_CREATED_KEY, null,
											   	  new CompositeFieldEditor(pPropertyEditor, separator));
	}

	/**
	 * Most editors get their shared property label with a small border. Content summary list
	 * editors get a header panel that holds the label and the drop zone.
	 */
	private JComponent createSeparator(PropertyEditorUI pPropertyEditor) {
		final JLabel label = mPropertyEditorSupport.getPropertyLabel(pPropertyEditor);
		
		if (!(pPropertyEditor instanceof ContentSummaryListPropertyEditorUI)) {
			label.setBorder(Borders.DLU2_BORDER);
			return label;
		}
		
		final JPanel separator = new JPanel();
		separator.setOpaque(false);
		separator.setLayout(new BorderLayout());
		separator.setName("label for " + pPropertyEditor.getPropertyDescriptor().getLabel());
		label.setHorizontalAlignment(SwingConstants.LEADING);
		label.setHorizontalTextPosition(SwingConstants.LEADING);
		separator.add(label, BorderLayout.WEST);
		
		final ContentSummaryListPropertyEditorUI propertyEditorUI = 
				(ContentSummaryListPropertyEditorUI) pPropertyEditor;
		
		final JComponent dropZone = propertyEditorUI.getDropZone();
		dropZone.setForeground(Color.LIGHT_GRAY);
		
		// Each time the drop zone gets a new TransferHandler, the same handler is copied to the
		// label and the header panel, so drops on any part of the header are handled alike.
		dropZone.addPropertyChangeListener("transferHandler", 
										   new PropertyChangeListener() {
				
			public void propertyChange(PropertyChangeEvent pEvent) {
				TransferHandler transferHandler = (TransferHandler) pEvent.getNewValue();
				label.setTransferHandler(transferHandler);
				separator.setTransferHandler(transferHandler);
			}
		});
		
		separator.add(dropZone, BorderLayout.CENTER);

		final ArrayListListModel<AbstractPropertyBinding> listModel = 
				propertyEditorUI.getBinding().getListModel();
		listModel.addListDataListener(new ListDataListener() {
		
			public void intervalAdded(ListDataEvent pEvent) {
				updateBorder(separator, listModel);
			}
		
			public void intervalRemoved(ListDataEvent pEvent) {
				updateBorder(separator, listModel);
			}
		
			public void contentsChanged(ListDataEvent pEvent) {
				updateBorder(separator, listModel);
			}
		});
		// Draws the border once for the list's current contents. The listener above only redraws
		// it on later changes.
		updateBorder(separator, listModel);
		
		// Fixes the minimum size to the size at creation.
		separator.setMinimumSize(separator.getPreferredSize());
		
		// The header follows the visibility of the label, which is shared through
		// PropertyEditorSupport.
		label.addComponentListener(new ComponentAdapter() {

			@Override
			public void componentShown(ComponentEvent pEvent) {
				separator.setVisible(true);
			}

			@Override
			public void componentHidden(ComponentEvent pEvent) {
				separator.setVisible(false);
			}
		});
		return separator;
	}

	private void updateBorder(JComponent pSeparator,
			ArrayListListModel<AbstractPropertyBinding> pListModel) {
		// An empty list gets a closed grey box. A non-empty list gets bottom width 0, so the box
		// is open at the bottom.
		pSeparator.setBorder(BorderFactory.createCompoundBorder(
				
				// top, left, bottom, right
				BorderFactory.createMatteBorder(1, 1, pListModel.isEmpty() ? 1 : 0, 1, Color.LIGHT_GRAY),
				
				Borders.DLU2_BORDER));
	}

	private void appendGap(PanelBuilder pFormBuilder, JComponent pFieldEditor,
						   boolean pHasCharacterCount) {
		pFormBuilder.appendRow("f:p");
		pFormBuilder.add(createGapComponent(pFieldEditor, pHasCharacterCount));
		pFormBuilder.nextLine();
	}

	/**
	 * Starts from two vertical dialog units in pixels. Unless a count row exists, it adds the
	 * preferred height of sample text in CharacterCountUI.FONT. The gap is hidden and shown with
	 * the editor.
	 */
	private JComponent createGapComponent(JComponent pFieldEditor, boolean pHasCharacterCount) {
		final JLabel label = new JLabel();
		label.setOpaque(false);
		int height = Sizes.dialogUnitYAsPixel(2, label);
		
		if (!pHasCharacterCount) {
			JLabel dummyLabel = new JLabel("10/100 (2)");
			dummyLabel.setFont(CharacterCountUI.FONT);
			height += dummyLabel.getPreferredSize().height;
		}
		label.setPreferredSize(new Dimension(0, height));

		pFieldEditor.addComponentListener(new ComponentAdapter() {

			@Override
			public void componentShown(ComponentEvent pEvent) {
				label.setVisible(true);
			}

			@Override
			public void componentHidden(ComponentEvent pEvent) {
				label.setVisible(false);
			}
		});
		return label;
	}

	/**
	 * Returns null until an editor has been laid out alone.
	 */
	public JComponent getFirstEditor() {
		return mFirstEditor;
	}

	public static class DefaultFieldEditorConfiguration implements FieldEditorConfiguration {
		/**
		 * Treats lists of ContentSummary or Link elements as related. It also checks specialized
		 * maps by their value descriptor, recursing through nested maps.
		 */
		protected boolean isRelatedPropertyDescriptor(PropertyDescriptor pPropertyDescriptor) {
			if (pPropertyDescriptor instanceof ListPropertyDescriptor) {
				ListPropertyDescriptor listPropertyDescriptor =
						(ListPropertyDescriptor) pPropertyDescriptor;
				return listPropertyDescriptor.getElementDescriptor().getType().equals(ContentSummary.class) ||
					   listPropertyDescriptor.getElementDescriptor().getType().equals(Link.class);
			}

			if (pPropertyDescriptor instanceof SpecializedMapPropertyDescriptor) {
				SpecializedMapPropertyDescriptor mapPropertyDescriptor =
						(SpecializedMapPropertyDescriptor) pPropertyDescriptor;
				return isRelatedPropertyDescriptor(mapPropertyDescriptor.getValueDescriptor());
			}
			
			return false;
		}

		public boolean exclude(PropertyDescriptor pPropertyDescriptor) {
			// Excludes hidden fields, related fields, and the field named like the STATE
			// archetype.
			return isHidden(pPropertyDescriptor) ||
				   isRelatedPropertyDescriptor(pPropertyDescriptor) ||
				   pPropertyDescriptor.getName().equals(ContentDescriptorArchetypes.STATE.getName());
		}

		protected boolean isHidden(PropertyDescriptor pPropertyDescriptor) {
			Module hiddenElement = pPropertyDescriptor.getModule(Module.UI_MODULE_NAMESPACE, "hidden");
			return hiddenElement != null;
		}
		
		public boolean includeLabels(PropertyDescriptor pPropertyDescriptor) {
			Module hideLabelElement =
					pPropertyDescriptor.getModule(Module.UI_MODULE_NAMESPACE, "hide-label");
			// Labels are kept unless a hide-label module exists and BooleanUtils.toBoolean reads
			// its content as true, for example "true" or "yes". A hide-label module with content
			// "false" keeps the label.
			return hideLabelElement == null || !BooleanUtils.toBoolean(hideLabelElement.getContent());
		}
		
		public boolean isReadOnly(PropertyDescriptor pPropertyDescriptor) {
			Module readOnlyElement = pPropertyDescriptor.getModule(Module.UI_MODULE_NAMESPACE, "read-only");
			// Read-only requires a read-only module whose content BooleanUtils.toBoolean reads as
			// true. A module without such content leaves the field writable.
			return readOnlyElement != null && 
				   BooleanUtils.toBoolean(readOnlyElement.getContent()); 
		}
		
		public JComponent decorate(PropertyEditorUI pPropertyEditorUI) {
			// Returns the editor's root component without wrapping it.
			return pPropertyEditorUI.getRootComponent();
		}
	}
	
	public void addPropertyEditorCreatedListener(PropertyChangeListener pListener) {
		// The old value is always null, so each created editor reaches the listener even if equal
		// editors were reported before.
		mPropertyChangeSupport.addPropertyChangeListener(PROPERTY_EDITOR_CREATED_KEY, pListener);
	}
	
	public void removePropertyEditorCreatedListener(PropertyChangeListener pListener) {
		mPropertyChangeSupport.removePropertyChangeListener(PROPERTY_EDITOR_CREATED_KEY,
																 pListener);
	}
}
