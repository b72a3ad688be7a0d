package com.drasatia.studio.core.tasks;

import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.EnumerationOption;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.SingleSelectionPropertyDescriptor;
import com.drasatia.domain.StatePropertyDescriptor;
import com.drasatia.module.Module;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.LoginUI;
import com.drasatia.studio.core.Metadata;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.editors.state.StateHelper;
import com.drasatia.studio.core.section.SectionNode;
import com.drasatia.studio.search.State;
import com.drasatia.swing.ScaledIcon;

import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task that loads the {@link Metadata} information asynchronously. Using a
 * construction parameter, a full reload of the {@link Metadata} can be forced.
 */
public class PopulateMetadataTask extends StudioTask<Metadata, Void> {

	/** The logger to use. */
	private final Logger mLogger = LoggerFactory
			.getLogger(PopulateMetadataTask.class);

	/** The application from which this task has been created. */
	private final ContentStudio mContentStudio;

	/** Whether to force loading of the content types. */
	private final boolean mLoadContentType;

	/**
	 * Passing true forces the content descriptors to be fetched again. The no-argument form reuses
	 * them from the current metadata when there is any.
	 */
	public PopulateMetadataTask(final boolean pLoadContentType) {
		super(PopulateMetadataTask.class.getName(), true);
		mLoadContentType = pLoadContentType;
		mContentStudio = (ContentStudio) getApplication();
	}

	public PopulateMetadataTask() {
		this(false);
	}

	// ---------------------------------------------------------------
	// implements/overrides inherited API
	// ---------------------------------------------------------------

	/**
	 * Loads the metadata.
	 */
	@Override
	protected Metadata doInBackground() throws Exception {

		message("intial");

		final Metadata currentMetadata = mContentStudio.getMetadata();
		final Metadata newMetadata = new Metadata(mContentStudio);

		loadOwnerPublication(newMetadata);
		LoginUI.setProgress(LoginUI.getProgress() + 1);

		// Content types are fetched only when forced or on first load, when there is no current
		// metadata. Otherwise the descriptor map and icons come from the current metadata, so type
		// changes on the server are not seen until a forced reload.
		if (mLoadContentType || currentMetadata == null) {
			loadContentTypes(newMetadata);
			LoginUI.setProgress(LoginUI.getProgress() + 1);
		} else {
			newMetadata.setAllContentDescriptors(currentMetadata
					.getAllContentDescriptors());
			newMetadata.syncIcons(currentMetadata);
			// A flat 10 stands in for the steps loadContentTypes would add: 1 for the URI list, 1
			// per descriptor and 1 more per step inside it.
			LoginUI.setProgress(LoginUI.getProgress() + 10);
		}

		// loadAllStates reads the descriptors from newMetadata, so it must run after either branch
		// above has set them.
		loadAllStates(newMetadata);
		LoginUI.setProgress(LoginUI.getProgress() + 5);

		loadContentGroups(newMetadata);
		LoginUI.setProgress(LoginUI.getProgress() + 5);

		loadProfile();
		LoginUI.setProgress(LoginUI.getProgress() + 5);

		loadSectionTree(newMetadata);
		LoginUI.setProgress(LoginUI.getProgress() + 10);
		return newMetadata;
	}

	/**
	 * This will set the publication of the current user in the given
	 * {@link Metadata}.
	 */
	private void loadOwnerPublication(final Metadata pMetadata) {

		// The publication property is cast to Link, so any other type there fails the whole task.
		final Content user = mContentStudio.getContentService().getContent(
				mContentStudio.getClient().getServiceURI("current-user"));
		pMetadata.setOwnerPublication((Link) user
				.getProperty(ContentDescriptorArchetypes.PUBLICATION));
	}

	/**
	 * Loads all existing content types and creates the icons for each content
	 * type.
	 */
	private void loadContentTypes(final Metadata pMetadata) throws Exception {

		if (isCancelled()) {
			return;
		}

		final DrasatiaContentService service = mContentStudio
				.getContentService();

		message("contentsummaries");
		final List<URI> contentDescriptorURIs = service
				.getContentDescriptorURIs();
		LoginUI.setProgress(LoginUI.getProgress() + 1);

		// LinkedHashMap keeps publications in the order they first appear in the URI list.
		// Descriptors with a null publication are grouped under a null key.
		Map<Link, List<ContentDescriptor>> contentDescriptors = new LinkedHashMap<Link, List<ContentDescriptor>>();

		for (final URI contentDescriptorURI : contentDescriptorURIs) {

			if (isCancelled()) {
				return;
			}

			final ContentDescriptor contentDescriptor = service
					.getContentDescriptor(contentDescriptorURI);
			final Link publication = contentDescriptor.getPublication();
			List<ContentDescriptor> list = contentDescriptors.get(publication);
			if (list == null) {
				list = new ArrayList<ContentDescriptor>();
				contentDescriptors.put(publication, list);
			}
			list.add(contentDescriptor);
			LoginUI.setProgress(LoginUI.getProgress() + 1);
		}

		pMetadata.setAllContentDescriptors(contentDescriptors);

		// Descriptors are stored before the icons are built, so a cancel from here on leaves
		// descriptors without icons.
		if (isCancelled()) {
			return;
		}

		message("iconsForContentTypes");

		for (final List<ContentDescriptor> list : contentDescriptors.values()) {

			for (final ContentDescriptor contentDescriptor : list) {

				if (isCancelled()) {
					return;
				}

				pMetadata.putSmallIconForContentType(contentDescriptor,
						getSmallIconForContentDescriptor(contentDescriptor));
				pMetadata.putLargeIconForContentType(contentDescriptor,
						getLargeIconForContentDescriptor(contentDescriptor));
			}
		}
	}

	/**
	 * Gets the small-sized icon for the provided {@link ContentDescriptor}.
	 */
	private Icon getSmallIconForContentDescriptor(
			final ContentDescriptor pContentDescriptor) {
		return getIconForContentDescriptor(pContentDescriptor, false);
	}

	/**
	 * Gets the large-sized icon for the provided {@link ContentDescriptor}.
	 */
	private Icon getLargeIconForContentDescriptor(
			final ContentDescriptor pContentDescriptor) {
		return getIconForContentDescriptor(pContentDescriptor, true);
	}

	/**
	 * Gets the icon for a content descriptor and scales to the correct size.
	 */
	private Icon getIconForContentDescriptor(
			final ContentDescriptor pContentDescriptor, final boolean pLarge) {

		// A descriptor without an "icon" module in this namespace gets a null icon.
		final Module iconModule = pContentDescriptor
				.getModule(
						URI.create("http://xmlns.drasatia.com/2008/interface-hints"),
						"icon");
		if (iconModule != null) {
			final String iconName = iconModule.getContent();
			return getIcon("content-type", iconName, pLarge);
		}
		return null;
	}

	/**
	 * Gets the corresponding icon for a content state and scales to the correct
	 * size.
	 */
	private Icon getIconForState(final String pStateName, final boolean pLarge) {
		return getIcon("content-state", pStateName, pLarge);
	}

	/**
	 * Creates the icon (converting custom images if needed).
	 */
	private Icon getIcon(final String pType, final String pIconName,
			final boolean pLarge) {

		// Any exception in this block is logged and yields null, and the resource-map lookup below
		// is then not tried.
		try {
			final URI uri = new URI(pIconName);
			if (uri.isAbsolute()
					&& (uri.getScheme().equals("http") || uri.getScheme()
							.equals("https"))) {

				final Resource resource = mContentStudio.getClient().read(
						new ResourceHandle(uri),
						Arrays.asList(new String[] { "image/*" }));

				final BufferedImage image = (BufferedImage) resource.getData();
				final int size = pLarge ? 32 : 16;
				return new ScaledIcon(new ImageIcon(image), size, size);
			}
		} catch (final Exception e) {
			mLogger.info("Unable to download custom icon from {}: {}",
					pIconName, e.getMessage());
			return null;
		}

		// Relative names and non-http schemes land here. For example, a small content-type icon
		// named "article" gives the key com.drasatia.studio.icons.small.content-type-article.
		final String key = String.format("com.drasatia.studio.icons.%s.%s-%s",
				pLarge ? "normal" : "small", pType, pIconName);
		return mContentStudio.getContext().getResourceMap().getIcon(key);
	}

	/**
	 * Loads a list of all states that are defined in all content types.
	 */
	private void loadAllStates(final Metadata pMetadata) throws Exception {

		if (isCancelled()) {
			return;
		}

		message("allstates");

		Map<String, State> allstates = new HashMap<String, State>();
		List<String> allStateNames = new ArrayList<String>();

		// Each resolved state URI is fetched once across all descriptors. A URI already seen is
		// skipped, so it is also left out of the order of every later descriptor.
		Set<URI> resolvedStates = new HashSet<URI>();

		for (final ContentDescriptor descriptor : pMetadata
				.getContentDescriptors()) {

			if (isCancelled()) {
				return;
			}

			List<String> newStateOrder = new ArrayList<String>();
			final PropertyDescriptor property = descriptor
					.getPropertyDescriptor(ContentDescriptorArchetypes.STATE.getName());

			if (property instanceof SingleSelectionPropertyDescriptor) {

				final SingleSelectionPropertyDescriptor singleProperty = (SingleSelectionPropertyDescriptor) property;
				for (final EnumerationOption option : singleProperty
						.getOptions()) {
					// The option value becomes the state name. A later descriptor with the same
					// name replaces the earlier State.
					final String stateName = String.valueOf((Object) option.getValue());
					newStateOrder.add(stateName);
					allstates.put(stateName, new State(stateName, option
							.getLabel(), option.getDescription(),
							getIconForState(stateName, false)));
				}

			} else if ((Object) property instanceof StatePropertyDescriptor) {

				StatePropertyDescriptor statePropertyDescriptor = (StatePropertyDescriptor) (Object) property;
				Client client = mContentStudio.getClient();
				for (URI stateURI : statePropertyDescriptor.getStateURIs()) {

					// Relative URIs are resolved before the duplicate check, so a relative and an
					// absolute form of one state count once.
					if (!stateURI.isAbsolute()) {
						stateURI = client.resolve(stateURI);
					}
					if (resolvedStates.contains(stateURI))
						continue;

					final State state = StateHelper.getState(stateURI, client);
					newStateOrder.add(state.getName());
					allstates.put(state.getName(), state);
					resolvedStates.add(stateURI);
				}
			}

			// The merged order carries over to the next descriptor, so descriptor order decides
			// where states without a shared order end up.
			allStateNames = calculateOrderOfNewStateNames(allStateNames,
					newStateOrder);
		}

		List<State> resultStates = new ArrayList<State>();
		for (String stateName : allStateNames) {
			// Every name here has an entry in allstates, because both are filled in the same step.
			resultStates.add(allstates.get(stateName));
		}
		pMetadata.setAllStates(resultStates);
	}

	/**
	 * Calculates the order of the new state names given the original (so far
	 * calculated) states.
	 * 
	 * In order to do that, at first we check whether the old states collection
	 * is a proper sub-collection of the new one, in which case we return the
	 * latter.
	 * 
	 * Otherwise, we iterate over the new states, and if they are not present in
	 * the old set, we add them in the old set.
	 */
	private static List<String> calculateOrderOfNewStateNames(
			final List<String> pOldStates,
			final List<String> pAdditionalStates) {

		// subcollections will appear at first, which means that we have to
		// be sure that the order will be properly kept.
		if (CollectionUtils.isProperSubCollection(pOldStates, pAdditionalStates)) {
			// The check ignores order. With old [a, b] and new [a, c, b] it returns [a, c, b]. An
			// empty old list with a non-empty new one also returns the new list.
			return pAdditionalStates;
		}

		// The old list is copied and left unchanged. Old [a, b] with new [c, a] gives [a, b, c].
		List<String> result = new ArrayList<String>(pOldStates);

		for (final String state : pAdditionalStates) {
			if (!result.contains(state)) {
				result.add(state);
			}
		}

		return result;
	}

	/**
	 * Loads a list of all content groups.
	 */
	private void loadContentGroups(final Metadata pMetadata) throws Exception {

		if (isCancelled()) {
			return;
		}

		message("contentgroups");
		pMetadata.setContentGroups(mContentStudio.getContentService()
				.getContentGroups());
	}

	/**
	 * Loads the section tree.
	 */
	private void loadSectionTree(final Metadata pMetadata) throws Exception {

		if (isCancelled()) {
			return;
		}

		final Client client = mContentStudio.getClient();

		message("sectionroot");
		final DrasatiaContentService contentService = mContentStudio
				.getContentService();
		final URI sectionFeedURI = client.getServiceURI("section-feed");

		final List<Content> sections = contentService.getContents(
				sectionFeedURI, false);
		LoginUI.setProgress(LoginUI.getProgress() + 1);

		final DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
		handleRootSections(root, sections);
		LoginUI.setProgress(LoginUI.getProgress() + 5);

		final DefaultTreeModel defaultTreeModel = new DefaultTreeModel(root);
		pMetadata.setSectionsTree(defaultTreeModel);
		LoginUI.setProgress(LoginUI.getProgress() + 10);
	}

	/**
	 * Loads the profile.
	 */
	private void loadProfile() {

		if (isCancelled()) {
			return;
		}

		message("profile");
	}

	/**
	 * Handles all sections belonging the root section.
	 */
	private void handleRootSections(final DefaultMutableTreeNode pRoot,
			final List<Content> pSections) throws Exception {

		// Section progress totals 10 steps: one per section for the first 10, and the rest added
		// after the loop. With 3 sections that is 3 in the loop and 7 after. A cancel returns
		// before the remainder is added.
		int progress = 0;
		for (final Content section : pSections) {

			if (progress < 10) {
				LoginUI.setProgress(LoginUI.getProgress() + 1);
				progress++;
			}

			if (isCancelled()) {
				return;
			}

			final SectionNode rootSection = new SectionNode(pRoot, section,
					SectionNode.Type.BRANCH);
			message("section", rootSection.getSection().getProperty(
					ContentDescriptorArchetypes.DISPLAY_NAME));
		}

		// add the remaining steps of the 10 reserved for the sections
		LoginUI.setProgress(LoginUI.getProgress() + 10 - progress);
	}

	/**
	 * Sets the populated metadata information on the application.
	 */
	@Override
	protected void succeeded(final Metadata pResult) {
		super.succeeded(pResult);
		// The application metadata is replaced only on success, so a failed or cancelled load
		// keeps the previous metadata.
		mContentStudio.setMetadata(pResult);
	}

	/**
	 * Logs the failure and shows the failure message.
	 */
	@Override
	protected void failed(final Throwable pCause) {

		mContentStudio.getLogger().log(Level.WARNING,
				"Loading of metadata failed", pCause);

		// Some exceptions carry no message, so the class name is shown instead.
		String message = pCause.getLocalizedMessage();
		if (message == null) {
			message = pCause.getClass().getName();
		}

		message("failed", message);
	}
}
