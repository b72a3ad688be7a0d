/*
 * Builds a panel with one login button per configured OpenID provider. The provider list comes
 * from a Configuration object looked up on the global bus in the constructor. initComponents
 * creates a button for each provider, each wired to a LoginAction, and initLayout puts those
 * buttons into a button bar. Clicking a button starts an OpenIDLogin for that provider against a
 * base URL read from a system property.
 */
package com.drasatia.studio.auth;

import com.drasatia.nursery.Inject;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.OpenIDLogin;
import com.drasatia.studio.core.auth.OpenIDProvider;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.builder.ButtonBarBuilder;

import java.awt.event.ActionEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import neo.nursery.GlobalBus;

public class OpenIDConnectUI implements UIInitSequence {

    private JPanel mRootPanel;

    private List<JButton> mConnectButtons;

    private final Configuration mConfiguration;

    public OpenIDConnectUI() {
        // initComponents reads mProviders from this configuration, so it has to be assigned before
        // the init sequence below runs.
        mConfiguration = (Configuration) GlobalBus.lookupSafe("/com/drasatia/studio/auth/OpenIDConnect");
        SwingHelper.initialize(this);
    }

    @Override
    public void initModels() {
    }

    @Override
    public void initCommands() {
    }

    @Override
    public void initComponents() {
        mRootPanel = new JPanel();

        // The list is sized to the provider count, and buttons keep the provider order, which
        // initLayout reuses.
        mConnectButtons = new ArrayList<JButton>(mConfiguration.mProviders.size());

        for (OpenIDProvider provider : mConfiguration.mProviders) {
            JButton button = new JButton(new LoginAction(provider));
            // LoginAction sets no name of its own, so the label is taken from the provider here.
            button.setText(provider.getName());

            mConnectButtons.add(button);
        }
    }

    @Override
    public void initListeners() {
    }

    @Override
    public void initLayout() {
        ButtonBarBuilder buttons = new ButtonBarBuilder();

        for (JButton button : mConnectButtons) {
            // Each button gets glue before it and a related gap after it, so the bar ends with a
            // trailing gap. With no providers the bar is empty.
            buttons.addGlue();
            buttons.addGridded(button);
            buttons.addRelatedGap();
        }

        mRootPanel.add(buttons.getPanel());
        // Not opaque, so the parent's background shows around the button bar.
        mRootPanel.setOpaque(false);
    }

    @Override
    public void initState() {
    }

    @Override
    public JComponent getRootComponent() {
        return mRootPanel;
    }

    public static final class LoginAction extends AbstractAction {
        private OpenIDProvider mProvider;

        public LoginAction(final OpenIDProvider pProvider) {
            mProvider = pProvider;
        }

        @Override
        public void actionPerformed(final ActionEvent pEvent) {
            // The base URL is read from the system property on every click, so a changed value
            // applies to the next login.
            new OpenIDLogin(ContentStudio.getInstance(), mProvider, URI.create(System.getProperty("com.drasatia.sso.base.url")));
        }
    }

    public static final class Configuration {
        /**
         * Filled by injection; its order sets the order of the buttons.
         */
        @Inject
        private List<OpenIDProvider> mProviders;
    }
}
