/*
 * Configuration view for a feed box that ties the title, username, password and URL fields of a
 * FeedBoxConfigurationPanel to the box's configuration through one composite binding. Of the
 * UIInitSequence methods, only initListeners does any work: it creates the binding and relays its
 * state as valuesChanged and valuesValid property events. syncFromConfiguration binds on first use
 * and rereads after that, while syncToConfiguration writes the field values into a copy of the
 * configuration and hands the copy to the plugin. Each method that uses mFeedBinding needs
 * initListeners to have run, since that is the only place the binding is assigned.
 */
package com.drasatia.studio.core.box.feed;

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
import org.jdesktop.application.ResourceMap;

public class FeedBoxPluginConfigurationUI extends BoxPluginConfigurationUI<FeedBoxPlugin> 
implements UIInitSequence {
    private Binding<BoxPluginConfiguration> mFeedBinding;
    /**
     * Built in a field initializer, so the panel exists before the constructor body runs. It uses
     * the static getResourceMap because it cannot rely on instance state.
     */
    private FeedBoxConfigurationPanel mFeedBoxConfigurationPanel =
        new FeedBoxConfigurationPanel(
            Application.getInstance().getContext().getActionMap(this),
            getResourceMap());
    
    /**
     * Seeded from the stored configuration in the constructor and then updated by binding events.
     */
    private boolean mValuesValid;
    
    
    public FeedBoxPluginConfigurationUI(FeedBoxPlugin pBoxPlugin) {
        super(pBoxPlugin);
        
        SwingHelper.initialize(this);
        
        mValuesValid = mBox.getConfiguration().isValid();
    }

    public void initModels() {
    }

    public void initCommands() {
    }

    public void initComponents() {
    }

    public void initListeners() {
        mFeedBinding = new CompositeBinding<BoxPluginConfiguration>(
            new BoxPluginConfigurationUI.TextComponentMappedStringBinding(FeedBoxPlugin.KEY_FEED_TITLE,
                mFeedBoxConfigurationPanel.getTitleTextField()),
            new BoxPluginConfigurationUI.TextComponentMappedStringBinding(FeedBoxPlugin.KEY_FEED_USERNAME,
                mFeedBoxConfigurationPanel.getUsernameTextField()),
            new BoxPluginConfigurationUI.PasswordFieldMappedStringBinding(FeedBoxPlugin.KEY_FEED_PASSWORD,
                mFeedBoxConfigurationPanel.getPasswordTextField()),                
            new BoxPluginConfigurationUI.TextComponentMappedURLBinding(FeedBoxPlugin.KEY_FEED_URL,
                mFeedBoxConfigurationPanel.getURLTextField()));
        
        mFeedBinding.addBindingListener(new BindingListener<BoxPluginConfiguration>() {
            public void bindingUpdated(BindingEvent<BoxPluginConfiguration> pEvent) {
                // Passing false as the old value reports each state update as a possible change,
                // whatever was reported before.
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

    @Override
    public JComponent getRootComponent() {
        return mFeedBoxConfigurationPanel;
    }

    @Override
    public void syncToConfiguration() {
        // Edits go into a copy of the current configuration, so the box's own map changes only
        // through setConfiguration, which also trims the read-entry list.
        FeedBoxPluginConfiguration config = new FeedBoxPluginConfiguration();
        config.putAll(mBox.getConfiguration());
        
        mFeedBinding.writeTo(config);
        mBox.setConfiguration(config);
    }

    @Override
    public void syncFromConfiguration() {
        // The first call binds the fields to the configuration; later calls only refresh the
        // fields from it.
        if (mFeedBinding.getState() == BindingState.UNBOUND) {
            mFeedBinding.bind(mBox.getConfiguration());
        }
        else {
            mFeedBinding.read();
        }
        // Keeps the view's title in step with the stored feed title.
        setTitle((String) mBox.getConfiguration().get(FeedBoxPlugin.KEY_FEED_TITLE));
    }
    
    public boolean isValuesChanged() {
        return mFeedBinding.getState().isModification();
    }

    private void setValuesValid(boolean pValid) {
        // The previous value is saved so that listeners receive both the old and the new validity.
        Boolean isValid = mValuesValid;
        mValuesValid = pValid;
        firePropertyChange("valuesValid", isValid, pValid);        
    }
    
    @Override
    public boolean isValuesValid() {
        return mValuesValid;
    }
    
    @Action
    public void resetTitle() {
        // Clearing the field goes through the title binding like any other edit.
        mFeedBoxConfigurationPanel.getTitleTextField().setText("");
    }
    
    private String getString(String pKey) {
        return getResourceMap().getString(pKey);
    }

    private static ResourceMap getResourceMap() {
        return Application.getInstance().getContext()
            .getResourceMap(FeedBoxPluginConfigurationUI.class);
    }   
}
