/*
 * Represents one workflow choice read from an XML element, taking its key, label, tooltip,
 * optional icon and expert flag from child elements. Firing it saves a named action string, opens
 * a WorkflowDialogUI listing nested choices, or cancels. Every branch first needs the callback's
 * canSave, so nothing happens while saving is not possible.
 */
package com.drasatia.studio.core.editors.state;

import com.drasatia.common.util.xom.XOMUtilities;
import com.drasatia.module.Module;
import com.drasatia.studio.core.IconManager;
import com.drasatia.studio.core.StudioAction;

import java.awt.event.ActionEvent;
import java.util.Objects;

import javax.swing.Icon;

import nu.xom.Element;

import org.apache.commons.lang.StringUtils;

public final class WorkflowAction extends StudioAction {

    private final Callback mCallback;

    private final String mKey;
    private final String mAction;
    private final Element mChoices;
    private final boolean mExpert;

    public WorkflowAction(Element pElement,
                          IconManager pIconManager,
                          Callback pCallback) {

        super("com.drasatia.studio.core.editors.state.WorkflowAction");

        Objects.requireNonNull(pElement, "Element is null");
        mCallback = Objects.requireNonNull(pCallback, "Callback is null");

        // The key comes from the "name" child; the property editor uses it as the combo button's
        // map key.
        mKey =
                XOMUtilities.getFirstChildElementValue(pElement, "name",
                        "http://xmlns.drasatia.com/2013/content-state");

        putValue("Name", StateHelper.getLabel(pElement));
        putValue("ShortDescription", StateHelper.getDescription(pElement));

        // Icons are optional: WorkflowDialogUI passes a null icon manager, so its buttons carry no
        // icon.
        if (pIconManager != null) {
            StateHelper.loadIcon(pElement, pIconManager,
                    new StateHelper.IconCallback() {

                        public void setIcon(Icon pIcon) {

                            putValue("SmallIcon", pIcon);
                        }
                    });
        }

        mAction =
                XOMUtilities.getFirstChildElementValue(pElement, "action",
                        "http://xmlns.drasatia.com/2013/content-state");

        mChoices =
                pElement.getFirstChildElement("choices", "http://xmlns.drasatia.com/2013/content-state");

        // Expert is true whenever an "expert" child exists in the UI module namespace, whatever
        // its content.
        mExpert =
                pElement.getFirstChildElement("expert", Module.UI_MODULE_NAMESPACE.toString()) != null;
    }

    public String getKey() {

        return mKey;
    }

    public boolean isExpert() {

        return mExpert;
    }

    /**
     * A non-blank action string takes precedence over nested choices, and with neither the
     * callback's cancel runs. Example: an element whose action is "  " is blank, so if it has a
     * choices child the dialog opens instead.
     */
    public void actionPerformed(ActionEvent pEvent) {

        if (mCallback.canSave()) {

            if (StringUtils.isNotBlank(mAction)) {
                mCallback.save(mAction);

            } else if (mChoices != null) {
                WorkflowDialogUI dialogUI = new WorkflowDialogUI(mChoices,
                        mCallback);
                dialogUI.show();

            } else {
                mCallback.cancel();
            }
        }
    }

    /**
     * Lets the owner decide whether saving is possible and receive either the chosen action string
     * or a cancel.
     */
    public interface Callback {

        boolean canSave();

        void save(String pAction);

        void cancel();
    }
}
