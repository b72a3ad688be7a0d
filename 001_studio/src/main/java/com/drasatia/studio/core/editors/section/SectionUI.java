/*
 * Builds the Swing editor for the sections a content is placed in, with one section list per
 * publication and a search field below them. The all-sections map binding keys publication URIs to
 * list bindings. On every "value" change this UI disposes editors whose list binding has vanished,
 * fetches each new publication in a background task and only then builds its
 * SectionListPropertyEditorUI, and rebuilds the panel, showing a drop zone when no list exists.
 * Dropped section links and search hits both run AddSectionsTask, which fetches the sections and
 * hands them to addSectionToBinding to append, pick a home section, record undo and file the link
 * in the default inbox. initComponents must run before initLayout, initListeners and initState,
 * since those use the components it creates.
 */
package com.drasatia.studio.core.editors.section;

import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.binding.BindingFactory;
import com.drasatia.studio.core.binding.DefaultPropertyBinding;
import com.drasatia.studio.core.binding.ListPropertyBinding;
import com.drasatia.studio.core.binding.SpecializedMapPropertyBinding;
import com.drasatia.studio.core.dnd.LinkTransferable;
import com.drasatia.studio.core.tasks.AddToDefaultInboxTask;
import com.drasatia.studio.core.tasks.GetContentTask;
import com.drasatia.studio.core.tasks.GetContentUsageTask;
import com.drasatia.studio.core.util.ObservableUtil;
import com.drasatia.studio.editors.ContentEditor;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ArrayListListModel;
import com.drasatia.swing.ComponentList;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.application.ListModificationEdit;
import com.drasatia.swing.dnd.DefaultTransferHandler;
import com.drasatia.swing.layout.VerticalLayout;
import com.jgoodies.forms.factories.Borders;

import java.awt.Color;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.apache.abdera.model.Entry;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.jdesktop.application.Application;
import org.jdesktop.application.TaskEvent;
import org.jdesktop.application.TaskListener;
import org.jdesktop.application.TaskService;

/**
 * User interface component for editing the sections and the home section of a content.
 * 
 */
public class SectionUI implements PropertyEditorUI {

    /**
     * Publication lookups, section fetches, usage refreshes and inbox additions all run on the
     * application task service named "secondary".
     */
    private final TaskService mTaskService = Application.getInstance().getContext()
            .getTaskService(
                    "secondary");

    protected final Logger mLogger = Logger.getLogger(getClass().getName());
    /**
     * Map binding keyed by publication URI whose children are ListPropertyBindings of section
     * links; its "value" and "readOnly" changes drive this UI.
     */
    private final SpecializedMapPropertyBinding mAllSectionsBinding;
    /**
     * The single home section, filled in by addSectionToBinding when it is empty and an allowed
     * section of the home publication is added.
     */
    private final AbstractPropertyBinding mHomeSectionBinding;
    /**
     * Keyed by publication URI like the all-sections binding; each child holds that publication's
     * local home section.
     */
    private final SpecializedMapPropertyBinding mLocalHomeSectionBinding;
    /**
     * Lists and inboxes that use this content; starts bound to an empty list and is rebound by
     * refresh.
     */
    private final ContentUsageBinding mContentUsageBinding;
    private final ContentEditor mContentEditor;

    /**
     * Everything this UI registers goes into this recorder, and dispose releases it with
     * disposeAll; the async publication callback also checks isDisposed on it.
     */
    private final ResourceRecorder mRecorder;

    /**
     * One editor per publication list binding; updateUI lays them out in child-binding order, not
     * in this map's order.
     */
    private final Map<AbstractPropertyBinding, SectionListPropertyEditorUI> mComponents = new LinkedHashMap<>();

    /**
     * One handler shared by the root panel and every section list, swapped for null while the
     * binding is read-only.
     */
    private final TransferHandler mTransferHandler;
    private JPanel mSectionRootPanel;
    private JPanel mRootPanel;
    private JLabel mDropZone;
    private JLabel mLockLabel;
    private SectionSearchUI mSectionSearchUI;
    private PropertyChangeListener mReadOnlyChangeListener;
    private PropertyChangeListener mValueChangeListener;

    /**
     * Handed to every section list editor so it can ask about persistence and the remaining
     * sections.
     */
    private final CallBack mCallback;
    private final ContentStudio mContentStudio;

    public SectionUI(SpecializedMapPropertyBinding pAllSectionsBinding,
            AbstractPropertyBinding pHomeSectionBinding,
            SpecializedMapPropertyBinding pLocalHomeSectionsBinding,
            ContentEditor pContentEditor,
            ResourceRecorder pRecorder) {
        mContentStudio = ContentStudio.getInstance();
        mAllSectionsBinding = pAllSectionsBinding;
        mHomeSectionBinding = pHomeSectionBinding;
        mLocalHomeSectionBinding = pLocalHomeSectionsBinding;
        mContentEditor = pContentEditor;
        mRecorder = pRecorder.createChild();

        // Bound to an empty list so the usage binding has a value before refresh has reached the
        // server.
        mContentUsageBinding = new ContentUsageBinding(this, mContentEditor);
        mContentUsageBinding.bind(new ArrayList<Link>());
        mContentEditor.addExternalBinding(mContentUsageBinding);

        // true makes every drop scroll each section list to its lead selection once the sections
        // are added.
        mTransferHandler = new SectionLinkTransferHandler(true);
        mCallback = new ContentSectionCallBack();

        SwingHelper.initialize(this);

    }

    @Override
    public PropertyDescriptor getPropertyDescriptor() {
        return mAllSectionsBinding.getPropertyDescriptor();
    }

    @Override
    public AbstractPropertyBinding getBinding() {
        return mAllSectionsBinding;
    }

    public AbstractPropertyBinding getContentUsageBinding() {
        return mContentUsageBinding;
    }

    /**
     * Left empty: this UI keeps no models of its own.
     */
    public void initModels() {

    }

    /**
     * Left empty: this UI defines no commands.
     */
    public void initCommands() {

    }

    /**
     * Creates the components that initLayout and setComponentState later use; the search UI is
     * registered with the recorder so dispose releases it.
     */
    public void initComponents() {
        mLockLabel = new JLabel();
        mSectionRootPanel = new JPanel();
        mSectionSearchUI = new SectionSearchUI(new SectionCallback());
        mRecorder.add(mSectionSearchUI);
        mRootPanel = new JPanel();
    }

    /**
     * On a value change, editors are synced first, the panel is rebuilt next, and the read-only
     * state is applied last so the lists now in mComponents get the right handler and enabled
     * state.
     */
    public void initListeners() {
        mValueChangeListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                setValueFromBinding();
                updateUI();
                setComponentState();
            }
        };
        mReadOnlyChangeListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                setComponentState();
            }
        };
        // Both listeners are registered by property name; dispose detaches them again.
        mAllSectionsBinding.addPropertyChangeListener("value", mValueChangeListener);
        mAllSectionsBinding.addPropertyChangeListener("readOnly", mReadOnlyChangeListener);
    }

    public void initLayout() {
        // Placeholder that updateUI shows when no publication list exists; it sits in the section
        // panel that carries the drop handler.
        mDropZone = new JLabel(Application
                .getInstance()
                .getContext()
                .getResourceMap()
                .getString(
                        "com.drasatia.studio.core.editors.ContentSectionsUI.dropZoneText"));
        mDropZone.setForeground(Color.LIGHT_GRAY);
        mDropZone.setHorizontalAlignment(SwingConstants.RIGHT);
        // Outer empty margin of 2 dlu on top, left and right, around a light gray line with 2 dlu
        // of padding inside.
        mDropZone.setBorder(BorderFactory.createCompoundBorder(
                Borders.createEmptyBorder("2dlu, 2dlu, 0dlu, 2dlu"),
                BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(Color.LIGHT_GRAY),
                        Borders.DLU2_BORDER)));

        mSectionRootPanel.setLayout(new VerticalLayout());
        mSectionRootPanel.add(mDropZone);

        mRootPanel.setLayout(new VerticalLayout());
        mRootPanel.setBorder(Borders.createEmptyBorder("0dlu, 0dlu, 2dlu, 0dlu"));

        // The section lists are stacked above the search field.
        mRootPanel.add(mSectionRootPanel);
        mRootPanel.add(mSectionSearchUI.getRootComponent());
    }

    /**
     * @return an label which can be placed in the tab to indicate lock status.
     */
    public JLabel getLockLabel() {
        return mLockLabel;
    }

    /**
     * Reads the value from the {@code PropertyBinding} and adds or removes relevant components to
     * the component list.
     */
    private void setValueFromBinding() {
        // Two passes: editors whose binding is gone are disposed, then editors are requested for
        // new bindings. With editors for A and B and child bindings now B and C, A is disposed, B
        // is kept, and C is fetched.
        List<AbstractPropertyBinding> toBeCleaned = cleanComponentsList(mComponents.keySet(),
                mAllSectionsBinding.getChildBindings());
        removeFromComponentsList(mComponents, toBeCleaned);

        Map<Object, AbstractPropertyBinding> model = mAllSectionsBinding.getChildBindings();
        for (Map.Entry<Object, AbstractPropertyBinding> entry : model.entrySet()) {
            // The casts assume every key is a URI and every child is a ListPropertyBinding.
            URI uri = (URI) entry.getKey();
            ListPropertyBinding sectionListBinding = (ListPropertyBinding) entry.getValue();
            // A binding already in mComponents keeps its editor; only unknown bindings start a
            // fetch.
            if (mComponents.containsKey(sectionListBinding)) {
                continue;
            }
            // This returns at once; the editor exists only after the publication fetch succeeds.
            createPublicationWiseSectionEditor(uri, sectionListBinding);
        }
    }

    /**
     * Set the component state from the read-only state of the binding.
     */
    private void setComponentState() {
        // Transfer handler to add sections
        mSectionRootPanel
                .setTransferHandler(mAllSectionsBinding.isReadOnly() ? null : mTransferHandler);

        // Only editors already in mComponents are updated; editors still waiting for their
        // publication fetch are not covered.
        for (SectionListPropertyEditorUI ui : mComponents.values()) {
            ui.getComponentList().setTransferHandler(
                    mAllSectionsBinding.isReadOnly() ? null : mTransferHandler);
            ui.getComponentList().setEnabled(
                    !mAllSectionsBinding.isReadOnly());
            ui.getComponentList().setDropMode(DropMode.INSERT);
        }

        mSectionSearchUI.setEnable(!mAllSectionsBinding.isReadOnly());
    }

    /**
     * Rebuilds the section panel from the section list editors of the current child bindings,
     * showing the drop zone when there are none.
     */
    private void updateUI() {
        // The panel is emptied and refilled in child-binding order, so removed lists disappear and
        // reordered ones follow the binding.
        mSectionRootPanel.removeAll();
        for (AbstractPropertyBinding binding : mAllSectionsBinding.getChildBindings().values()) {
            SectionListPropertyEditorUI ui = mComponents.get(binding);
            // A binding whose publication is still loading has no editor yet and is skipped until
            // the fetch callback calls updateUI.
            if (ui != null) {
                ui.getComponentList().revalidate();
                mSectionRootPanel.add(ui.getRootComponent());
            }
        }
        // The drop zone shows only when no editor was added.
        if (mSectionRootPanel.getComponentCount() == 0) {
            mSectionRootPanel.add(mDropZone);
        }
        mSectionRootPanel.revalidate();
        mSectionRootPanel.repaint();

    }

    /**
     * Remove components from the {@link #mComponents} list
     * 
     * @param pComponentsList
     *            components list from which the component has to be removed
     * @param pToBeCleaned
     *            component to be removed from the list
     */
    private void removeFromComponentsList(
            Map<AbstractPropertyBinding, SectionListPropertyEditorUI> pComponentsList,
            List<AbstractPropertyBinding> pToBeCleaned) {

        for (AbstractPropertyBinding binding : pToBeCleaned) {
            // remove yields null for a binding whose editor never got built, for example while its
            // fetch was pending.
            SectionListPropertyEditorUI removed = pComponentsList.remove(binding);
            if (removed != null) {
                removed.dispose();
            }
        }
    }

    /**
     * Collect components that are to be disposed
     * 
     * @param pAbstractPropertyBindings
     *            set of property bindings
     * @param pChildBindings
     *            child bindings that are still present
     * @return list of components that are to be removed
     */
    private List<AbstractPropertyBinding> cleanComponentsList(
            Set<AbstractPropertyBinding> pAbstractPropertyBindings,
            Map<Object, AbstractPropertyBinding> pChildBindings) {
        List<AbstractPropertyBinding> toBeCleaned = new ArrayList<>();

        for (AbstractPropertyBinding abstractPropertyBinding : pAbstractPropertyBindings) {
            AbstractPropertyBinding binding = abstractPropertyBinding;
            // Keeps bindings that no child of the map still holds, compared with containsValue.
            if (!pChildBindings.containsValue(binding))
                toBeCleaned.add(binding);
        }
        return toBeCleaned;
    }

    /**
     * Fetches the publication and then creates the section list UI for it.
     * 
     * @param pUri
     *            URI of the publication
     * @param pSectionListBinding
     *            binding of the sections in that publication
     */
    private void createPublicationWiseSectionEditor(final URI pUri,
            final ListPropertyBinding pSectionListBinding) {
        String title = Application
                .getInstance()
                .getContext()
                .getResourceMap()
                .getString(
                        "com.drasatia.studio.core.editors.SectionsUI.openSectionTask.title");
        // Fetches the publication content so its display name can label the list.
        GetContentTask<Void> publicationGetter = new GetContentTask<Void>(pUri, title);
        publicationGetter.addTaskListener(new TaskListener.Adapter<Content, Void>() {
            @Override
            public void succeeded(TaskEvent<Content> event) {
                // Nothing is built if this UI was disposed during the fetch, or if an editor for
                // this binding already exists, for example from a second value change or from
                // addSectionToBinding.
                if (mRecorder.isDisposed() || mComponents.containsKey(pSectionListBinding)) {
                    return;
                }

                final Content value = event.getValue();
                // The publication link takes the publication's display name as its title.
                final Link publicationLink = new Link(pUri, "publication",
                        "application/vnd.drasatia.content+xml;type=com.drasatia.publication",
                        (String) value
                                .getProperty(ContentDescriptorArchetypes.DISPLAY_NAME));

                createSectionListEditor(publicationLink, pSectionListBinding);
            }
        });
        publicationGetter.execute(mTaskService);
    }

    /**
     * Create user interface for a section list based on retrieved publication and list of sections.
     * 
     * @param pPublicationLink
     *            a link to the publication.
     * @param pSectionListBinding
     *            list of mappings of publications:section.
     * @return user interface created for the given arguments.
     */
    private SectionListPropertyEditorUI createSectionListEditor(
            Link pPublicationLink, ListPropertyBinding pSectionListBinding) {

        // The owning publication is read from the edited content, or from the studio metadata when
        // the content has none.
        final Content content = mContentEditor.getContent();

        Link ownerPublication = retrieveOwnerPublication(content);

        final SectionListPropertyEditorUI editorUI = new SectionListPropertyEditorUI(
                pSectionListBinding, mHomeSectionBinding,
                mLocalHomeSectionBinding, mContentUsageBinding,
                mRecorder.createChild(), pPublicationLink,
                ownerPublication, mCallback);

        // Registered before updateUI so the new editor is placed in the panel.
        mComponents.put(pSectionListBinding, editorUI);

        // Added to the recorder so disposeAll releases the editor with this UI.
        mRecorder.add(editorUI);

        updateUI();

        return editorUI;
    }

    /**
     * Requests editors for the bindings present at start; each appears when its fetch callback
     * calls updateUI.
     */
    public void initState() {
        setValueFromBinding();
    }

    @Override
    public JComponent getRootComponent() {
        return mRootPanel;
    }

    @Override
    public void dispose() {
        // Remove property change listeners on binding
        ObservableUtil.removeAllPropertyChangeListeners(mAllSectionsBinding);

        // Clean up the drop handlers on UIs
        for (SectionListPropertyEditorUI ui : mComponents.values()) {
            // The editors are not disposed one by one here; each was added to mRecorder, so
            // disposeAll at the end releases them.
            ui.getComponentList().setTransferHandler(
                    null);
        }
        mComponents.clear();
        mSectionRootPanel.setTransferHandler(null);

        mAllSectionsBinding
                .removePropertyChangeListener(mValueChangeListener);
        mAllSectionsBinding
                .removePropertyChangeListener(mReadOnlyChangeListener);

        // Dispose the recorder
        mRecorder.disposeAll();
    }

    /**
     * Will refresh the content list for the current content resource.
     */
    public void refresh() {
        // Content with no resource handle, such as content not yet stored, has no URI, and the
        // refresh is skipped.
        final URI contentURI = mContentEditor.getResourceHandle() != null
                ? mContentEditor.getResourceHandle()
                        .getURI()
                : null;
        if (contentURI != null) {
            // Asks the server which lists and inboxes use this content and rebinds the usage
            // binding with the resulting URIs.
            new GetContentUsageTask(Collections.singletonList(contentURI)) {
                @Override
                protected void succeeded(List<URI> pResult) {
                    super.succeeded(pResult);
                    mContentUsageBinding.rebind(pResult);
                }

                @Override
                protected void failed(Throwable pCause) {
                    // A failure is only logged; the usage binding keeps its previous value.
                    mLogger
                            .info(String
                                    .format("Unable to refresh inbox/list for URI '%s' : %s. Will try again later.",
                                            contentURI,
                                            ExceptionUtils.getRootCauseMessage(pCause)));
                }
            }.execute(mTaskService);
        }
    }

    /**
     * Transfer handler for links.
     * 
     */
    private class SectionLinkTransferHandler extends DefaultTransferHandler {

        /**
         * Passed on to every AddSectionsTask this handler starts.
         */
        private final boolean mFocusOnDrop;

        public SectionLinkTransferHandler(boolean pFocusOnDrop) {
            mFocusOnDrop = pFocusOnDrop;
        }

        @Override
        public boolean canImport(TransferSupport pSupport) {
            // A drag is accepted only when it carries at least one section link, so drags holding
            // only other links are refused.
            List<Link> links = trySectionLinksFromTransferSupport(pSupport);
            return links != null && !links.isEmpty();
        }

        @Override
        public boolean importData(TransferSupport pSupport) {
            // Returns true before anything is added; the sections are fetched and bound later by
            // the task.
            List<Link> links = trySectionLinksFromTransferSupport(pSupport);
            if (links != null && !links.isEmpty()) {
                AddSectionsTask addSectionsTask = new AddSectionsTask(
                        links, mFocusOnDrop);
                addSectionsTask.execute(mTaskService);
                return true;
            }
            else {
                return false;
            }
        }

        private List<Link> trySectionLinksFromTransferSupport(TransferSupport pSupport) {
            // Transfers without the link flavor yield null, which both callers treat as refused.
            if (!pSupport.isDataFlavorSupported(LinkTransferable.DATA_FLAVOR)) {
                return null;
            }

            List<Link> sectionLinks = new ArrayList<>();
            try {
                @SuppressWarnings("unchecked")
                List<Link> links = (List<Link>) pSupport.getTransferable().getTransferData(
                        LinkTransferable.DATA_FLAVOR);
                for (Link link : links) {
                    // Only links whose MIME type is exactly "com.drasatia.section" pass; others in
                    // the same drag are dropped silently.
                    if ("com.drasatia.section".equals(link.getMimeType())) {
                        sectionLinks.add(link);
                    }
                }
                return sectionLinks;
            }
            catch (UnsupportedFlavorException e) {
                // The flavor was checked above, so this case is turned into an
                // IllegalStateException; an IOException just yields null and refuses the drop.
                throw new IllegalStateException(
                        "Encountered an unsupported flavor while trying to drop a section.", e);
            }
            catch (IOException e) {
                return null;
            }
        }
    }

    /**
     * Helper task for fetching section content from the server after the drop.
     * 
     * 
     */
    private class AddSectionsTask extends StudioTask<List<Content>, Void> {

        private final List<Link> mLinks;
        private final boolean mFocusOnDrop;

        public AddSectionsTask(List<Link> pLinks, boolean pFocusOnDrop) {
            super(
                    "com.drasatia.studio.core.editors.section.SectionUI.AddSectionsTask",
                    false);
            // Both callers pass at least one link, and these checks hold that rule.
            Validate.notNull(pLinks, "Links may not be null.");
            Validate.notEmpty(pLinks, "Links may not be empty.");

            mLinks = pLinks;
            mFocusOnDrop = pFocusOnDrop;
        }

        @Override
        protected List<Content> doInBackground() throws Exception {
            // Sections are fetched one after another in link order and also recorded as recently
            // used; an exception from any fetch fails the whole task, so none of them is added.
            List<Content> sections = new ArrayList<>(mLinks.size());
            for (Link link : mLinks) {
                Content section = mContentStudio.getContentService().getContent(
                        link.getHref());
                sections.add(section);
                mContentStudio.getRecentlyUsedSections().add(section);
            }
            return sections;
        }

        @Override
        protected void succeeded(List<Content> pSections) {
            // All fetched sections are added in one call, which also applies the focus flag.
            addSectionToBinding(pSections, mFocusOnDrop);
        }
    }

    /**
     * Retrieve owning publication from the given content.
     * 
     * @param pContent
     *            content from which the operation is perform
     * @return owning publication from the given content
     */
    private Link retrieveOwnerPublication(Content pContent) {
        // The content's own publication property wins; the studio metadata is the fallback.
        Link ownerPublicationLink = (Link) pContent.getProperty(ContentDescriptorArchetypes.PUBLICATION);

        if (ownerPublicationLink == null) {
            ownerPublicationLink = mContentStudio.getMetadata().getOwnerPublication();
        }
        return ownerPublicationLink;
    }

    /**
     * Returns a new element binding holding a section link for the imported content, or null when
     * a link with the same URI is already in the list. The list binding for the section's
     * publication must exist, as addSectionToBinding makes sure.
     */
    private AbstractPropertyBinding addRelationIfNotExist(
            List<AbstractPropertyBinding> pModel, Content pImportedRelation) {

        Map<URI, Link> boundRelations = new HashMap<>();

        for (AbstractPropertyBinding binding : pModel) {
            Link relation = (Link) binding.getBean();
            // Bound links are indexed by href so the duplicate check compares URIs, not link
            // objects.
            boundRelations.put(relation.getHref(), relation);
        }

        Link pub = (Link) pImportedRelation.getProperty("com.drasatia.publication");
        URI contentURI = mContentStudio
                .getContentService().getContentURI(pImportedRelation);

        ListPropertyBinding childBinding = (ListPropertyBinding) mAllSectionsBinding
                .getChildBinding(pub.getHref());
        if (!boundRelations.containsKey(contentURI)) {
            // The element binding is built from the publication list's descriptor, element
            // descriptor and context, so it matches the list it is inserted into.
            DefaultPropertyBinding binding = new DefaultPropertyBinding(
                    childBinding.getContentDescriptor(),
                    childBinding.getPropertyDescriptor().getElementDescriptor(),
                    childBinding.getContext());
            binding.bind(new Link(contentURI, "section",
                    "application/vnd.drasatia.content+xml;type=com.drasatia.section",
                    (String) pImportedRelation
                            .getProperty(ContentDescriptorArchetypes.SECTION_NAME)));
            return binding;
        }
        else {
            return null;
        }
    }

    /**
     * Add section to binding
     * 
     * @param pSections
     *            sections to bind
     * @param pFocusOnDrop
     *            whether to focus on the new section after successful drop.
     */
    public void addSectionToBinding(List<Content> pSections, boolean pFocusOnDrop) {
        // The content's own publication, compared below to decide whether a section may become the
        // main home section.
        Link homePublication = mAllSectionsBinding.getContentDescriptor()
                .getPublication();
        for (Content section : pSections) {

            Link pub = (Link) section
                    .getProperty("com.drasatia.publication");
            // The section's publication selects its list; a publication not yet in the map gets a
            // new empty list binding added under its URI.
            ListPropertyBinding sectionListBinding = (ListPropertyBinding) mAllSectionsBinding
                    .getChildBinding(pub.getHref());
            if (sectionListBinding == null) {
                sectionListBinding = (ListPropertyBinding) BindingFactory
                        .createBindingFor(
                                mAllSectionsBinding
                                        .getContentDescriptor(),
                                mAllSectionsBinding
                                        .getPropertyDescriptor()
                                        .getValueDescriptor(),
                                mAllSectionsBinding.getContext());
                sectionListBinding.bind(null);
                mAllSectionsBinding.addBinding(pub.getHref(),
                        sectionListBinding);
            }
            ArrayListListModel<AbstractPropertyBinding> oldModel = sectionListBinding
                    .getListModel();
            // A copy of the old model with the new link appended, so the edit can describe both
            // the before and the after state.
            List<AbstractPropertyBinding> newModel = new ArrayList<>(
                    oldModel);
            // New sections always go at the end of the list.
            int insertAt = oldModel.size();

            AbstractPropertyBinding addedRelation = addRelationIfNotExist(
                    oldModel, section);
            // A section already in its publication's list is skipped.
            if (addedRelation == null) {
                continue;
            }

            SectionListPropertyEditorUI editorUI = mComponents.get(sectionListBinding);
            if (editorUI == null) {
                // Built here directly with the known publication link, so there is no fetch; the
                // guard in the fetch callback stops a second editor if the new binding also
                // started one.
                editorUI = createSectionListEditor(pub, sectionListBinding);
            }
            final ComponentList componentList = editorUI.getComponentList();
            // Boolean.TRUE.equals turns a missing property into false.
            final Boolean allowedAsHome = Boolean.TRUE
                    .equals(section
                            .getProperty(ContentDescriptorArchetypes.ALLOWED_AS_HOME_SECTION));

            // Example: home empty, section allowed as home, and of the content's own publication,
            // so it becomes the home section. If any of these fails, it becomes the local home
            // only when its publication has none yet.
            final boolean needToAddHomeSection = mHomeSectionBinding.isEmpty()
                    && allowedAsHome && pub.equals(homePublication);
            final boolean hasLocalHomeSectionBinding = mLocalHomeSectionBinding.getChildBinding(pub
                    .getHref()) != null
                    && !mLocalHomeSectionBinding.getChildBinding(pub.getHref())
                            .isEmpty();

            final boolean needToAddLocalHomeSection = !hasLocalHomeSectionBinding
                    && allowedAsHome;

            AbstractPropertyBinding homeBinding = null;

            if (needToAddHomeSection) {
                homeBinding = mHomeSectionBinding;
            }
            else if (needToAddLocalHomeSection) {
                // This may be null when the local home map has no entry for the publication, in
                // which case no home value is set.
                homeBinding = mLocalHomeSectionBinding.getChildBinding(pub.getHref());
            }

            newModel.add(insertAt, addedRelation);
            final ListModificationEdit<AbstractPropertyBinding> listModificationEdit = ComponentList
                    .createEdit(componentList, oldModel,
                            newModel,
                            componentList.getSelectionModel(),
                            new int[] { insertAt
                            });
            final UndoableEdit originalEdit;
            // The undo manager of the publication list's context receives all edits made below.
            final DefaultUndoManager undoManager = DefaultUndoManager.getDefaultUndoManager(mAllSectionsBinding
                    .getChildBinding(pub.getHref())
                    .getContext());

            if (homeBinding != null) {
                // After the home value is set, the manager's last edit is taken out and merged
                // with the list edit, so one undo reverts both.
                homeBinding.setValue((Link) addedRelation.getValue());
                CompoundEdit compoundEdit = new CompoundEdit();
                UndoableEdit lastEdit = undoManager.getAndRemoveLastEdit();
                if (lastEdit != null) {
                    compoundEdit.addEdit(lastEdit);
                }
                compoundEdit.addEdit(listModificationEdit);
                compoundEdit.end();
                originalEdit = compoundEdit;
            }
            else {
                originalEdit = listModificationEdit;
            }

            // Files the new section link in the default inbox and tracks it in the usage binding.
            StudioTask task = new AddToDefaultInboxTask(
                    (Link) addedRelation
                            .getBean(), mContentUsageBinding, true) {

                @Override
                protected void succeeded(Link pInbox) {
                    super.succeeded(pInbox);

                    // On success, the inbox edit the manager holds last is merged with the list
                    // edit, so one undo step removes the section and its inbox entry together.
                    CompoundEdit compoundEdit = new CompoundEdit();
                    compoundEdit.addEdit(originalEdit);

                    UndoableEdit lastEdit = undoManager
                            .getAndRemoveLastEdit();
                    if (lastEdit != null) {
                        compoundEdit.addEdit(lastEdit);
                    }
                    compoundEdit.end();
                    undoManager.addEdit(compoundEdit);
                }

                @Override
                protected void failed(Throwable pCause) {

                    // On failure only the list edit, with any home edit, is recorded, so the
                    // section still stays undoable.
                    undoManager.addEdit(originalEdit);

                    super.failed(pCause);
                }

            };
            task.execute(mTaskService);

            // Draws attention to the freshly added section in its list.
            editorUI.animateSection(addedRelation);

        }

        if (pFocusOnDrop) {
            // scroll each section list so that its lead selection is visible
            for (SectionListPropertyEditorUI ui : mComponents.values()) {
                final ComponentList componentList = ui.getComponentList();
                componentList.ensureIndexIsVisible(componentList.getLeadSelectionIndex());
            }
        }
    }

    /**
     * {@code Callback} implementation for the {@code SectionUI}.
     * 
     */
    private class SectionCallback implements SectionSearchUI.Callback {

        @Override
        public void sectionSelected(Entry pEntry) {
            // Entries without a self link are ignored; the link is made from the entry's href, rel
            // and title.
            org.apache.abdera.model.Link selfLink = pEntry.getSelfLink();
            if (selfLink != null) {
                try {
                    Link link = new Link(selfLink.getHref()
                            .toURI(), selfLink.getRel(),
                            "application/vnd.drasatia.content+xml;type=com.drasatia.section", pEntry.getTitle());
                    ArrayList<Link> linkList = new ArrayList<>();
                    linkList.add(link);
                    // Search picks skip the drop MIME filter and are fetched and added at once
                    // with focus on.
                    AddSectionsTask addSectionsTask = new AddSectionsTask(
                            linkList, true);
                    addSectionsTask.execute(mTaskService);
                }
                catch (URISyntaxException e) {
                    // A malformed href cannot be turned into a URI and is raised as an
                    // IllegalStateException.
                    throw new IllegalStateException(
                            "Failed to add a section.", e);
                }
            }
        }
    }

    /**
     * {@code Callback} implementation for the {@code SectionUI}.
     * 
     */
    private class ContentSectionCallBack implements CallBack {

        @Override
        public boolean isContentPersisted() {
            // Taken straight from the editor's persisted state.
            return mContentEditor.isPersisted();
        }

        @Override
        public boolean hasMoreLocalSections() {
            // the current home section
            Link homeSectionLink = (Link) mHomeSectionBinding.getValue();

            // get all sections from binding
            Map<Object, AbstractPropertyBinding> childBindings = mAllSectionsBinding
                    .getChildBindings();

            for (AbstractPropertyBinding value : childBindings.values()) {
                ListPropertyBinding listBinding = (ListPropertyBinding) value;
                ArrayListListModel<AbstractPropertyBinding> listModel = listBinding.getListModel();

                for (AbstractPropertyBinding binding : listModel) {
                    Link sectionLink = (Link) binding.getValue();

                    if (!sectionLink.getHref()
                            .equals(homeSectionLink.getHref())) {
                        return true;
                    }
                }
            }

            return false;
        }

    }

    /**
     * Queries each section list editor can make on this UI about the content and its other
     * sections.
     */
    public interface CallBack {

        /**
         * Whether this content is persisted to the content store or still locally being created.
         * 
         * @return whether the content is persisted (true) or not (false).
         */
        boolean isContentPersisted();

        /**
         * @return true if there is a section other than the home section.
         */
        boolean hasMoreLocalSections();
    }
}
