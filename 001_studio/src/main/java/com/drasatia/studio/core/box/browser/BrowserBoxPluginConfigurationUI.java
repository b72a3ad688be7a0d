/*
 * Connects the browser box's configuration to its settings panel through a composite binding of
 * five fields and reports whether the edited values changed and are valid. syncFromConfiguration
 * loads the configuration into the panel, binding on first use and re-reading afterwards.
 * syncToConfiguration writes the panel's values into a copy and installs that copy on the box. The
 * binding is built in initListeners from fields of the panel created in initComponents, so both
 * sync methods need those callbacks to have run.
 */
package com.drasatia.studio.core.box.browser;

import com.drasatia.studio.box.BoxPluginConfiguration;
import com.drasatia.studio.box.BoxPluginConfigurationUI;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.binding.Binding;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.binding.CompositeBinding;

import javax.swing.JComponent;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationContext;
import org.jdesktop.application.ResourceMap;

public class BrowserBoxPluginConfigurationUI extends
        BoxPluginConfigurationUI<BrowserBoxPlugin> implements UIInitSequence {
    private BrowserBoxConfigurationPanel mBrowserBoxConfigurationPanel;

    /**
     * Cached validity, seeded from the box configuration in the constructor and updated from each
     * binding event.
     */
    private boolean mValuesValid;
    private Binding<BoxPluginConfiguration> mBrowserBoxBinding;

    protected BrowserBoxPluginConfigurationUI(BrowserBoxPlugin pBox) {
        super(pBox);
        // The panel and binding are assigned in this object's initComponents and initListeners;
        // the sync and action methods assume both exist.
        SwingHelper.initialize(this);
        mValuesValid = mBox.getConfiguration().isValid();
    }

    /* ************************************************************************
      * Public API
      * ************************************************************************/
    @Override
    public void syncToConfiguration() {
        // The new configuration is first filled with every current entry, so keys the binding does
        // not cover survive, and the box gets a replacement object rather than a mutated one.
        BrowserBoxPluginConfiguration config = new BrowserBoxPluginConfiguration();
        config.putAll(mBox.getConfiguration());
        mBrowserBoxBinding.writeTo(config);
        mBox.setConfiguration(config);
    }

    @Override
    public void syncFromConfiguration() {
        // The first call attaches the binding to the current configuration; later calls only
        // re-read the bound values into the fields.
        if (mBrowserBoxBinding.getState() == BindingState.UNBOUND)
            mBrowserBoxBinding.bind(mBox.getConfiguration());
        else
            mBrowserBoxBinding.read();

        // Uses the same "feedTitle" key that the title field is bound to.
        setTitle((String) mBox.getConfiguration().get("feedTitle"));
    }

    public boolean isValuesChanged() {
        // Taken from the binding's current state rather than a stored flag.
        return mBrowserBoxBinding.getState().isModification();
    }

    private void setValuesValid(boolean pValid) {
        // The previous value is captured before it is overwritten, so the event carries both old
        // and new validity.
        Boolean b = mValuesValid;
        mValuesValid = pValid;
        firePropertyChange("valuesValid", b, pValid);
    }


    @Override
    public boolean isValuesValid() {
        return mValuesValid;
    }

    /* ************************************************************************
    * Action implementation
    * ************************************************************************/


    @Action
    public void resetTitle() {
        // Only the field is cleared; the configuration changes when syncToConfiguration writes the
        // binding.
        mBrowserBoxConfigurationPanel.getTitleTextField().setText("");
    }

    /* ************************************************************************
    * UIInitSequence API
    * ************************************************************************/

    public void initModels() {
    }

    public void initCommands() {
    }

    public void initComponents() {
        // The action map is built for this object, so @Action methods here, such as resetTitle,
        // are available to the panel.
        mBrowserBoxConfigurationPanel = new BrowserBoxConfigurationPanel(Application.getInstance().getContext().getActionMap(
                this),
                getResourceMap());
    }

    public void initListeners() {

        // Maps configuration keys to panel fields: title, username, password and URL, plus the
        // link relation combo, which uses the panel's constraint so the binding and combo share
        // one choice list.
        mBrowserBoxBinding = new CompositeBinding(
                new TextComponentMappedStringBinding(
                        "feedTitle",
                        mBrowserBoxConfigurationPanel.getTitleTextField()),
                new TextComponentMappedStringBinding(
                        "feedUsername",
                        mBrowserBoxConfigurationPanel
                                .getUsernameTextField()),
                new PasswordFieldMappedStringBinding(
                        "feedPassword",
                        mBrowserBoxConfigurationPanel
                                .getPasswordTextField()),
                new TextComponentMappedURLBinding(
                        "feedURL",
                        mBrowserBoxConfigurationPanel.getURLTextField()),
                new ChoiceComponentMappedStringBinding(
                        BrowserBoxPlugin.KEY_LINKHEADER,
                        mBrowserBoxConfigurationPanel.getLinkRelation(),
                        mBrowserBoxConfigurationPanel.getLinkRelationBindingConstraint()));
        mBrowserBoxBinding
                .addBindingListener(new BindingListener<BoxPluginConfiguration>() {
                    public void bindingUpdated(
                            BindingEvent<BoxPluginConfiguration> pEvent) {
                        // Each binding update republishes both the modification flag and the
                        // validity.
                        boolean change = pEvent.getNewState().isModification();
                        firePropertyChange("valuesChanged", false, change);
                        setValuesValid(pEvent.getNewState().isValid());
                    }
                });
    }

    public void initLayout() {
    }

    public void initState() {
    }


    /* ************************************************************************
      * UI access
      * ************************************************************************/

    @Override
    public JComponent getRootComponent() {
        return mBrowserBoxConfigurationPanel;
    }

    private static ResourceMap getResourceMap() {
        ApplicationContext context = Application.getInstance().getContext();
        // Passed to the panel for its strings; BrowserBoxPluginUI reads the user-defined label
        // from this same map.
        return context.getResourceMap(BrowserBoxPluginConfigurationUI.class);
    }
}
