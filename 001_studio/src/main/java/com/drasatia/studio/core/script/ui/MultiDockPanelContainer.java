/*
 * Keeps script panels as tabs of a multi-dock, keyed by URI in two maps that hold the same keys:
 * the panel control and the tab's toggle action. addPanel first removes any panel under the same
 * URI, so adding twice replaces the tab and fires panel-destroy before the new panel-init.
 * Selecting or deselecting a toggle action fires panel-show or panel-hide through the shared
 * change support, and openPanel and alertPanel both work by selecting that action.
 */
package com.drasatia.studio.core.script.ui;

import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.script.EmitterAction;
import com.drasatia.studio.core.script.EventEmitter;
import com.drasatia.studio.core.script.PanelControl;
import com.drasatia.swing.dock.MultiDock;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;

import org.apache.commons.lang.StringUtils;

/**
 * Shows the script panels as tabs of a dock, each toggled by a button named after the panel's
 * action; the tab's identifier is the panel's URI.
 */
public class MultiDockPanelContainer implements ScriptPanelContainer {

    private final MultiDock mMultiDock;

    private final ContentStudio mContentStudio;

    private final PropertyChangeSupport mChangeSupport = new PropertyChangeSupport(this);

    private final Map<String, PanelControl> mPanels = new HashMap<String, PanelControl>();

    private final Map<String, Action> mToggleActions = new HashMap<String, Action>();

    public MultiDockPanelContainer(MultiDock pMultiDock, ContentStudio pContentStudio) {
        mMultiDock = pMultiDock;
        mContentStudio = pContentStudio;
    }

    @Override
    public void addPanel(String pUri, EmitterAction pAction, EventEmitter pEmitter, String pIconUri) {
        // An existing panel under this URI is torn down first, firing its panel-destroy, so a URI
        // never has two tabs.
        removePanel(pUri);

        // The control gets the script engine's scope as it is at the time of this call.
        final PanelControl panelControl = new PanelControl(pUri, pEmitter, this, mContentStudio
                .getScriptEngineManager().getEngine().getCurrentScope());
        panelControl.setAction(pAction);

        final Action toggleAction = mMultiDock.addTab(pUri, panelControl.getComponent(), "");
        toggleAction.putValue(Action.NAME, pAction.getName());
        toggleAction.putValue(Action.SHORT_DESCRIPTION, pAction.getName());
        // Only changes of the selected key become events; name and icon changes of the action fire
        // nothing here.
        toggleAction.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent pEvent) {
                if (Action.SELECTED_KEY.equals(pEvent.getPropertyName())) {
                    mChangeSupport.firePropertyChange(Boolean.TRUE.equals(pEvent.getNewValue()) ? "panel-show"
                            : "panel-hide", null, panelControl);
                }
            }
        });
        mPanels.put(pUri, panelControl);
        mToggleActions.put(pUri, toggleAction);

        // A blank URI or the text undefined means no icon, and the button keeps only its name.
        if (StringUtils.isNotBlank(pIconUri) && !"undefined".equals(pIconUri)) {
            new LoadIconTask(pIconUri) {
                @Override
                protected void succeeded(Icon pIcon) {
                    super.succeeded(pIcon);
                    toggleAction.putValue(Action.SMALL_ICON, pIcon);
                }
            }.execute(mContentStudio.getSecondaryTaskService());
        }

        // Fired after both maps are filled, so a listener can already open or remove the panel by
        // its URI.
        mChangeSupport.firePropertyChange("panel-init", null, panelControl);
    }

    @Override
    public void openPanel(String pUri) {
        // An unknown URI is ignored.
        final Action toggleAction = mToggleActions.get(pUri);
        if (toggleAction != null) {
            toggleAction.putValue(Action.SELECTED_KEY, Boolean.TRUE);
        }
    }

    @Override
    public void removePanel(String pUri) {
        // Removing an unknown URI does nothing and fires no event.
        final PanelControl panelControl = mPanels.remove(pUri);
        if (panelControl != null) {
            mToggleActions.remove(pUri);
            mMultiDock.removeTab(pUri);
            mChangeSupport.firePropertyChange("panel-destroy", null, panelControl);
        }
    }

    /**
     * Brings the panel into view.
     */
    @Override
    public void alertPanel(String pUri) {
        openPanel(pUri);
    }

    @Override
    public void addPropertyChangeListener(String pPropertyName, PropertyChangeListener pListener) {
        mChangeSupport.addPropertyChangeListener(pPropertyName, pListener);
    }
}
