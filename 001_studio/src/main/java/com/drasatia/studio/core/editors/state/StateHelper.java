package com.drasatia.studio.core.editors.state;

import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.common.util.xom.XOMUtilities;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.module.Module;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.IconManager;
import com.drasatia.studio.search.State;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.Timer;

import nu.xom.Document;
import nu.xom.Element;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.Application;

/**
 * Reads content-state documents ({@value #MIME_TYPE}): a {@code cs:state} with its
 * {@code cs:name}, {@code ui:label}, {@code ui:description}, {@code ui:icon} and the
 * {@code cs:choices} that lead to other states. A {@code cs:choice} holds the same elements, the
 * {@code cs:action} that makes the transition or choices of its own, and {@code ui:expert} when
 * it is for experts.
 * <p>
 * An icon is the URL of an image, or the name of an icon of the application's resources
 * ({@code com.drasatia.studio.icons.small.content-state-<name>}).
 */
public final class StateHelper {

    public static final String UI_NS = Module.UI_MODULE_NAMESPACE.toString();

    static final String CS_NS = "http://xmlns.drasatia.com/2013/content-state";

    static final String MIME_TYPE = "application/vnd.drasatia.content-state+xml";

    /**
     * Milliseconds between polls. With the 40 polls below, a loading icon is given up on after 40
     * × 250 ms = 10 s.
     */
    private static final int ICON_POLL_INTERVAL = 250;

    private static final int ICON_POLL_COUNT = 40;

    private StateHelper() {
    }

    /**
     * An interface notified of the icon of a state or a choice once it is loaded.
     */
    public interface IconCallback {
        void setIcon(Icon pIcon);
    }

    /**
     * @return the label of the state or choice, or its name if it has no label
     */
    public static String getLabel(Element pElement) {
        String label = XOMUtilities.getFirstChildElementValue(pElement, "label", UI_NS);
        // A label that is missing, empty or only whitespace falls back to the cs:name.
        return StringUtils.isBlank(label) ? XOMUtilities.getFirstChildElementValue(pElement, "name", CS_NS) : label;
    }

    public static String getDescription(Element pElement) {
        return XOMUtilities.getFirstChildElementValue(pElement, "description", UI_NS);
    }

    /**
     * Hands the icon of the state or choice to the callback: at once when it is known, else when
     * the icon manager has loaded it. An element without icon gives a null icon.
     */
    public static void loadIcon(Element pElement, final IconManager pIconManager, final IconCallback pCallback) {
        final String icon = XOMUtilities.getFirstChildElementValue(pElement, "icon", UI_NS);
        final URI iconURI = toIconURI(icon);
        // An icon that is no http or https URL is taken as a resource name. A missing or blank
        // icon gives a null icon.
        if (iconURI == null) {
            pCallback.setIcon(getResourceIcon(icon));
            return;
        }

        Icon current = pIconManager.getIcon(iconURI);
        // The callback is called at once, possibly with the loading icon, and again only if
        // polling starts.
        pCallback.setIcon(current);
        // The icon is compared by identity with the loading icon, so getLoadingIcon must keep
        // returning the same instance.
        if (current == pIconManager.getLoadingIcon()) {
            // The Swing timer fires on the event dispatch thread, so the callback always runs
            // there.
            final Timer timer = new Timer(ICON_POLL_INTERVAL, null);
            timer.addActionListener(new ActionListener() {
                private int mCount;

                public void actionPerformed(ActionEvent pEvent) {
                    Icon loaded = pIconManager.getIcon(iconURI);
                    // mCount is counted only while the icon is still loading. After the last poll
                    // the callback may still get the loading icon.
                    if (loaded != pIconManager.getLoadingIcon() || ++mCount >= ICON_POLL_COUNT) {
                        timer.stop();
                        pCallback.setIcon(loaded);
                    }
                }
            });
            timer.start();
        }
    }

    /**
     * @return an action for each choice of the choices; the choices for experts come last, after a
     *         null that separates them from the others
     */
    public static List<WorkflowAction> getActions(Element pChoices, IconManager pIconManager,
                                                  WorkflowAction.Callback pCallback) {
        List<WorkflowAction> actions = new ArrayList<WorkflowAction>();
        List<WorkflowAction> expertActions = new ArrayList<WorkflowAction>();
        for (Element choice : XOMUtilities.iterable(pChoices.getChildElements("choice", CS_NS))) {
            WorkflowAction action = new WorkflowAction(choice, pIconManager, pCallback);
            (action.isExpert() ? expertActions : actions).add(action);
        }
        // The null separator is added only when both groups have actions, so callers must allow
        // null entries.
        if (!actions.isEmpty() && !expertActions.isEmpty()) {
            actions.add(null);
        }
        actions.addAll(expertActions);
        return actions;
    }

    /**
     * @return the state the content item is in, or null if it has none (or is null)
     */
    public static State getState(Content pContent) throws IOException, URISyntaxException {
        if (pContent == null) {
            return null;
        }
        ContentStudio application = ContentStudio.getInstance();
        // STATE is checked before CONTENT_STATE. A descriptor with both never reaches the
        // URI-based lookup.
        if (pContent.getDescriptor().hasProperty(ContentDescriptorArchetypes.STATE)) {
            String name = (String) pContent.getProperty(ContentDescriptorArchetypes.STATE);
            return name == null ? null : application.getMetadata().getState(name);
        }
        if (pContent.getDescriptor().hasProperty(ContentDescriptorArchetypes.CONTENT_STATE)) {
            com.drasatia.abdera.vaext.State state =
                    (com.drasatia.abdera.vaext.State) pContent.getProperty(ContentDescriptorArchetypes.CONTENT_STATE);
            URI stateURI = state == null ? null : state.getStateURI();
            if (stateURI == null) {
                return null;
            }
            // A state already known from the metadata by its trimmed text saves reading the state
            // document. Without one, the document and its icon are read.
            State known = StringUtils.isBlank(state.getText()) ? null
                    : application.getMetadata().getState(state.getText().trim());
            return known != null ? known : getState(application.getClient().resolve(stateURI), application.getClient());
        }
        return null;
    }

    /**
     * Reads the content-state document.
     */
    public static State getState(URI pStateURI, Client pClient) throws IOException {
        Element root = readStateDocument(pStateURI, pClient).getRootElement();
        String icon = XOMUtilities.getFirstChildElementValue(root, "icon", UI_NS);
        URI iconURI = toIconURI(icon);
        Icon stateIcon;
        if (iconURI == null) {
            stateIcon = getResourceIcon(icon);
        } else {
            // Unlike loadIcon, this reads the icon synchronously on the calling thread. A null
            // image gives a null icon.
            BufferedImage image = (BufferedImage) pClient.read(new ResourceHandle(iconURI),
                    Collections.singletonList("image/*")).getData();
            stateIcon = image == null ? null : new ImageIcon(image);
        }
        return new State(XOMUtilities.getFirstChildElementValue(root, "name", CS_NS), getLabel(root),
                getDescription(root), stateIcon);
    }

    static Document readStateDocument(URI pStateURI, Client pClient) throws IOException {
        return (Document) pClient.read(new ResourceHandle(pStateURI), Collections.singletonList(MIME_TYPE)).getData();
    }

    /**
     * @return the URI of an icon that is an image on the web, else null
     */
    private static URI toIconURI(String pIcon) {
        if (StringUtils.isBlank(pIcon)) {
            return null;
        }
        try {
            URI uri = new URI(pIcon.trim());
            // Only absolute http and https URIs count. A bare name such as "draft" parses as a
            // relative URI and so is treated as a resource name.
            return uri.isAbsolute() && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) ? uri : null;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private static Icon getResourceIcon(String pName) {
        // The name is trimmed, so " draft " and "draft" find the same resource key.
        return StringUtils.isBlank(pName) ? null : Application.getInstance().getContext().getResourceMap()
                .getIcon("com.drasatia.studio.icons.small.content-state-" + pName.trim());
    }
}
