package com.drasatia.studio.core.action;

import com.drasatia.common.util.Pair;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.swing.dialog.StandardDialogConfiguration;
import com.drasatia.swing.dialog.StandardDialogs;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Asks for the name of a new content item of a given content type and lets the subclass create it.
 * The resource keys of the action and of the name dialog (title, message) start with its base name.
 */
public abstract class AbstractCreateNamedContentAction extends StudioAction {
    /**
     * The content type of the content to create, set before {@link #createContent} is called.
     */
    protected ContentDescriptor mContentDescriptor;

    private final String mContentType;
    private final JComponent mParent;

    /**
     * @param pContentType the content type of the content to create.
     * @param pParent the component the name dialog belongs to.
     * @param pBaseName the base resource name of the action and of the name dialog.
     */
    protected AbstractCreateNamedContentAction(String pContentType, JComponent pParent, String pBaseName) {
        super(pBaseName);
        // The parent may be null; the content type may not.
        Validate.notNull(pContentType, "Content type may not be null");

        mContentType = pContentType;
        mParent = pParent;
    }

    /**
     * Creates the content.
     *
     * @param pName the name the user entered.
     * @param pEvent the event of the action.
     */
    protected abstract void createContent(String pName, ActionEvent pEvent);

    @Override
    public void actionPerformed(ActionEvent pEvent) {
        final ContentStudio studio = ContentStudio.getInstance();
        // The dialog takes its title and message from the resource keys starting with the action's
        // base name.
        final StandardDialogConfiguration config = new StandardDialogConfiguration(studio.getContext().getResourceMap(),
            getBaseName(), new String[0], new String[0], new String[0]);

        final Pair<StandardDialogs.Result, String> entry = StandardDialogs.showInputDialog(mParent, config);
        // A cancelled dialog or a blank name does nothing. The name is trimmed, so "  News " is
        // created as "News".
        if (entry.getKey() == StandardDialogs.Result.ACCEPT && StringUtils.isNotBlank(entry.getValue())) {
            // The descriptor is looked up each time the action runs, just before createContent,
            // which relies on it being set.
            mContentDescriptor = studio.getMetadata().getContentDescriptor(mContentType);
            createContent(entry.getValue().trim(), pEvent);
        }
    }
}
