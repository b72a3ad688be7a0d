/*
 * Shows a content's home section as an icon, its title and a drop-down arrow, and lets the user
 * pick another section from a popup of radio items. Two bindings from the editor drive it: the
 * home-section binding, whose value is cached in mHomeSection, and the sections map, from which
 * the sections list of the current publication is taken. Changes to these two values go through a
 * private PropertyChangeSupport, whose listeners update the text, move the list listener and
 * rebuild the popup. The popup is filled by a background task that loads the listed sections and
 * keeps only those allowed as home section. initListeners relies on the bindings from initModels
 * and the components from initComponents, so those two must run before it.
 */
package com.drasatia.studio.core.editors.metadata;

import com.drasatia.client.content.ContentResourceAdapter;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.Link;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.core.binding.ListPropertyBinding;
import com.drasatia.studio.core.binding.SpecializedMapPropertyBinding;
import com.drasatia.studio.core.editors.AbstractContentEditor;
import com.drasatia.studio.core.editors.PropertyEditorSupport;
import com.drasatia.studio.core.tasks.GetContentsTask;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;

import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.MenuElement;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

final class HomeSectionBarUI implements UIInitSequence, Disposable {
	private static final String PUBLICATION_SECTIONS_BINDING_PROPERTY = "publicationSectionsBinding"; //$NON-NLS-1$

	private static final String HOME_SECTION_PROPERTY = "homeSection"; //$NON-NLS-1$
	/**
	 * Supplies both bindings and the content whose publication picks the section list.
	 */
	private final AbstractContentEditor mContentEditor;
	private final ResourceRecorder mResourceRecorder;
	private final ResourceMap mResourceMap;
	/**
	 * Carries the two internal properties, homeSection and publicationSectionsBinding;
	 * PropertyChangeSupport does not fire when old and new values are equal and non-null, so
	 * setting the same value again triggers no update.
	 */
	private final PropertyChangeSupport mPropertyChangeSupport;
	private AbstractPropertyBinding mHomeSectionBinding;
	private SpecializedMapPropertyBinding mSectionsBinding;
	private ListPropertyBinding mPublicationSectionsBinding;
	/**
	 * One shared listener instance, so it can be removed from the old list binding when the
	 * publication's binding is replaced.
	 */
	private PropertyChangeListener mPublicationSectionsListener;
	/**
	 * Last value read from the home-section binding while it was bound; the text and each menu
	 * item's selected state follow it.
	 */
	private Link mHomeSection;
	private JPanel mRootPanel;
	private JLabel mIconLabel;
	private JTextComponent mText;
	private JLabel mArrowLabel;
	private JPopupMenu mPopupMenu;
	private ButtonGroup mButtonGroup;

	public HomeSectionBarUI(AbstractContentEditor pContentEditor,
			ResourceRecorder pResourceRecorder) {
		Validate.notNull(pContentEditor, "ContentEditor may not be null"); //$NON-NLS-1$
		Validate.notNull(pResourceRecorder, "ResourceRecorder may not be null"); //$NON-NLS-1$
		mContentEditor = pContentEditor;
		mResourceRecorder = pResourceRecorder;
		mResourceMap = Application.getInstance().getContext().getResourceMap();
		mPropertyChangeSupport = new PropertyChangeSupport(this);
		SwingHelper.initialize(this);
	}

	public void initModels() {
		PropertyEditorSupport propertyEditorSupport = mContentEditor
				.getPropertyEditorSupport();
		mHomeSectionBinding = propertyEditorSupport.getPropertyBinding(ContentDescriptorArchetypes.HOME_SECTION.getName());
		mSectionsBinding = (SpecializedMapPropertyBinding) propertyEditorSupport.getPropertyBinding(ContentDescriptorArchetypes.SECTIONS.getName());
	}

	public void initCommands() {

	}

	public void initComponents() {
		ComponentFactory componentFactory = ComponentFactory.getInstance();
		mRootPanel = new JPanel();
		mIconLabel = new JLabel(
				mResourceMap.getIcon("com.drasatia.studio.core.editors.metadata.HomeSectionBarUI.homeSection.icon")); //$NON-NLS-1$
		mText = componentFactory.createSelectableLabel("", false); //$NON-NLS-1$
		mArrowLabel = new JLabel(
				mResourceMap.getIcon("com.drasatia.studio.icons.arrow")); //$NON-NLS-1$
		mPopupMenu = new JPopupMenu();
		mButtonGroup = new ButtonGroup();
	}

	public void initListeners() {
		// A binding update can change both the bound state and the value, so enablement and the
		// cached section are refreshed together.
		mHomeSectionBinding.addBindingListener(new BindingListener<Object>() {
			public void bindingUpdated(BindingEvent<Object> pEvent) {
				setComponentState();
				updateHomeSection();
			}
		});
		mHomeSectionBinding.addPropertyChangeListener(
				"value", new PropertyChangeListener() { //$NON-NLS-1$
					@Override
					public void propertyChange(PropertyChangeEvent pEvent) {
						updateHomeSection();
					}
				});
		mHomeSectionBinding.addPropertyChangeListener(
				"readOnly", new PropertyChangeListener() { //$NON-NLS-1$
					@Override
					public void propertyChange(PropertyChangeEvent pEvent) {
						setComponentState();
					}
				});
		// Any change to the sections map may replace the child binding for the current
		// publication, so it is looked up again.
		mSectionsBinding.addPropertyChangeListener(
				"value", new PropertyChangeListener() { //$NON-NLS-1$
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						updatePublicationSectionsBinding();
					}
				});
		mPublicationSectionsListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent pEvent) {
				updatePopupMenu();
			}
		};
		// Moves mPublicationSectionsListener from the old list binding to the new one, so only the
		// current publication's list triggers popup rebuilds, then rebuilds once for the new list;
		// a null side is skipped.
		mPropertyChangeSupport
				.addPropertyChangeListener(
						PUBLICATION_SECTIONS_BINDING_PROPERTY,
						new PropertyChangeListener() {
							@Override
							public void propertyChange(
									PropertyChangeEvent pEvent) {
								ListPropertyBinding oldValue = (ListPropertyBinding) pEvent
										.getOldValue();
								if (oldValue != null) {
									oldValue.removePropertyChangeListener(
											"value", //$NON-NLS-1$
											mPublicationSectionsListener);
								}
								ListPropertyBinding newValue = (ListPropertyBinding) pEvent
										.getNewValue();
								if (newValue != null) {
									newValue.addPropertyChangeListener(
											"value", //$NON-NLS-1$
											mPublicationSectionsListener);
								}
								updatePopupMenu();
							}
						});
		mPropertyChangeSupport
				.addPropertyChangeListener(
						HOME_SECTION_PROPERTY,
						new PropertyChangeListener() {
							@Override
							public void propertyChange(PropertyChangeEvent pEvent) {
								// A null home section shows as empty text; the panel is
								// revalidated because the title's width changes the flow layout.
								mText.setText(mHomeSection == null ? "" //$NON-NLS-1$ 
										: mHomeSection.getTitle());
								mRootPanel.revalidate();
								mRootPanel.repaint();
							}
						});
		// Shared by the panel and all three children so a click anywhere on the bar opens the
		// popup, placed directly under the panel's left edge. It stays closed when the bar is
		// disabled (the arrow's enabled state mirrors setComponentState) or when no section
		// qualified.
		MouseAdapter popupListener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent pEvent) {
				if (SwingHelper.isLeftSingleClick(pEvent)
						&& mArrowLabel.isEnabled()
						&& mPopupMenu.getSubElements().length > 0) {
					mPopupMenu.show(mRootPanel, 0, mRootPanel.getHeight());
				}
			}
		};
		mRootPanel.addMouseListener(popupListener);
		mIconLabel.addMouseListener(popupListener);
		mText.addMouseListener(popupListener);
		mArrowLabel.addMouseListener(popupListener);
	}

	public void initLayout() {
		mRootPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		mRootPanel.add(mIconLabel);
		mRootPanel.add(mText);
		mRootPanel.add(mArrowLabel);
	}

	public void initState() {
		setComponentState();
		updateHomeSection();
		// Done last so the first popup build runs after the home section is cached and its items
		// start with the right selected state.
		updatePublicationSectionsBinding();
	}

	@Override
	public JComponent getRootComponent() {
		return mRootPanel;
	}

	@Override
	public void dispose() {
		mResourceRecorder.disposeAll();
	}

	private void setPublicationSectionsBinding(
			ListPropertyBinding pPublicationSectionsBinding) {
		// The locals hold the old value so it can be reported to listeners after the field is
		// replaced.
		PropertyChangeSupport mPropertyChangeSupport = this.mPropertyChangeSupport;
		ListPropertyBinding mPublicationSectionsBinding = this.mPublicationSectionsBinding;
		this.mPublicationSectionsBinding = pPublicationSectionsBinding;
		mPropertyChangeSupport.firePropertyChange(
				PUBLICATION_SECTIONS_BINDING_PROPERTY,
				mPublicationSectionsBinding, pPublicationSectionsBinding);
	}

	private void setHomeSection(Link pHomeSection) {
		PropertyChangeSupport mPropertyChangeSupport = this.mPropertyChangeSupport;
		Link mHomeSection = this.mHomeSection;
		this.mHomeSection = pHomeSection;
		mPropertyChangeSupport.firePropertyChange(HOME_SECTION_PROPERTY,
				mHomeSection, pHomeSection);
	}

	private void setComponentState() {
		// Editable only when the binding is bound and not read-only; the hand cursor follows the
		// same flag.
		boolean enabled = mHomeSectionBinding.getState() != BindingState.UNBOUND
				&& !mHomeSectionBinding.isReadOnly();
		mIconLabel.setEnabled(enabled);
		mText.setEnabled(enabled);
		mArrowLabel.setEnabled(enabled);
		mRootPanel
				.setCursor(enabled ? Cursor
						.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor
						.getDefaultCursor());
	}

	private void updateHomeSection() {
		// While unbound the previous cached section is kept rather than cleared.
		if (mHomeSectionBinding.getState() != BindingState.UNBOUND) {
			Link homeSection = (Link) mHomeSectionBinding.getValue();
			setHomeSection(homeSection);
		}
	}

	private void updatePublicationSectionsBinding() {
		// The content's own publication link takes precedence; only when it has none is the studio
		// metadata's owner publication used, and its href is the key into the sections map.
		Content content = mContentEditor.getContent();
		Link publication = (Link) content
				.getProperty(ContentDescriptorArchetypes.PUBLICATION);
		if (publication == null) {
			publication = ContentStudio.getInstance().getMetadata()
					.getOwnerPublication();
		}
		ListPropertyBinding publicationSectionsBinding = (ListPropertyBinding) mSectionsBinding
				.getChildBinding(publication.getHref());
		setPublicationSectionsBinding(publicationSectionsBinding);
	}

	private void updatePopupMenu() {
		// Items are taken out of the button group before being removed from the menu, so the group
		// does not keep references to discarded items.
		for (MenuElement menu : mPopupMenu.getSubElements()) {
			if (menu instanceof JMenuItem) {
				mButtonGroup.remove((JMenuItem) menu);
			}
		}
		mPopupMenu.removeAll();

		List<URI> sectionURIs = getSectionURIs();
		// With no sections no task is started and the popup stays empty, which keeps the click
		// listener from opening it.
		if (sectionURIs.isEmpty()) {
			return;
		}
		new GetContentsTask(sectionURIs) {
			@Override
			protected void process(List<Content> pSections) {
				super.process(pSections);
				for (Content section : pSections) {
					// Only loaded sections that are ContentResourceAdapter instances and whose
					// allowed-as-home-section flag is exactly Boolean.TRUE get a menu item; a null
					// or false flag skips the section.
					if (section instanceof ContentResourceAdapter) {
						if (Boolean.TRUE.equals(section
								.getProperty(ContentDescriptorArchetypes.ALLOWED_AS_HOME_SECTION))) {
							ContentResourceAdapter resourceAdapter = (ContentResourceAdapter) section;
							JMenuItem menuItem = new JRadioButtonMenuItem(
									new SelectHomeSectionAction(resourceAdapter));
							mButtonGroup.add(menuItem);
							mPopupMenu.add(menuItem);
						}
					}
				}
			}

			@Override
			protected void succeeded(Void pResult) {
				super.succeeded(pResult);
				// Re-reads the binding's value after all items exist.
				updateHomeSection();
			}
		}.execute(Application.getInstance().getContext()
				.getTaskService("secondary")); //$NON-NLS-1$
	}

	/**
	 * Returns an empty list when no list binding is set or its list model is null or empty;
	 * otherwise one href per entry, in list order, as an unmodifiable list.
	 */
	private List<URI> getSectionURIs() {
		if (mPublicationSectionsBinding == null) {
			return Collections.emptyList();
		}
		List<AbstractPropertyBinding> listModel = mPublicationSectionsBinding
				.getListModel();
		if (listModel == null || listModel.isEmpty()) {
			return Collections.emptyList();
		}
		List<URI> sectionURIs = new ArrayList<URI>(listModel.size());
		for (AbstractPropertyBinding sectionBinding : listModel) {
			Link section = (Link) sectionBinding.getValue();
			sectionURIs.add(section.getHref());
		}
		return Collections.unmodifiableList(sectionURIs);
	}

	/**
	 * Menu action for one section: its label is the section's title property and its selected
	 * state tracks whether mHomeSection's href equals the section handle's URI. Each instance adds
	 * its own listener on homeSection when built so the radio item follows the current choice.
	 */
	private class SelectHomeSectionAction extends StudioAction {
		private final ContentResourceAdapter mSection;

		public SelectHomeSectionAction(ContentResourceAdapter pSection) {
			super("com.drasatia.studio.core.editors.metadata.HomeSectionBarUI.SelectHomeSectionAction"); //$NON-NLS-1$ 
			Validate.notNull(pSection, "Section may not be null"); //$NON-NLS-1$
			mSection = pSection;
			putValue(NAME, mSection.getProperty(mSection
					.getDescriptor().getTitleProperty()));
			mPropertyChangeSupport.addPropertyChangeListener(
					HOME_SECTION_PROPERTY, new PropertyChangeListener() {
						@Override
						public void propertyChange(PropertyChangeEvent pEvent) {
							updateSelected();
						}
					});
			updateSelected();
		}

		private void updateSelected() {
			boolean selected = mHomeSection != null
					&& mHomeSection.getHref().equals(mSection.getHandle().getURI());
			putValue(SELECTED_KEY, selected);
		}

		@Override
		public void actionPerformed(ActionEvent pEvent) {
			// Builds a new link to the chosen section with its menu label as title and writes it
			// to the home-section binding; the bar's mHomeSection is only changed when
			// updateHomeSection reads the value back.
			Link homeSection = new Link(mSection.getHandle().getURI(), "homesection", "application/vnd.drasatia.content+xml;type=com.drasatia.section", (String) getValue(NAME)); //$NON-NLS-1$ 
			mHomeSectionBinding.setValue(homeSection);
		}
	}
}
