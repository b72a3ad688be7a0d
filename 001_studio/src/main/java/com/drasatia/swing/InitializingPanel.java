package com.drasatia.swing;

import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.application.Application;

/**
 * A panel that is its own {@link UIInitSequence}: subclasses call {@link #initialize()} at the end of
 * their constructors. Texts of its labels and actions come from the application's resources under
 * the name of the panel's class: <code>&lt;class name&gt;.&lt;key&gt;.text</code> for labels and the
 * action keys of {@link ConfigurationUtil} under <code>&lt;class name&gt;.&lt;name&gt;</code> for actions.
 */
public abstract class InitializingPanel extends JPanel implements UIInitSequence {

    /**
     * The logger is named after the runtime subclass, not after this class.
     */
    private final Logger mLogger = Logger.getLogger(getClass().getName());

    protected InitializingPanel() {
    }

    /**
     * Runs the initialization phases.
     */
    protected void initialize() {
        // Subclasses call this last in their constructors, so the phases see their fields already
        // set.
        SwingHelper.initialize(this);
    }

    public JComponent getRootComponent() {
        return this;
    }

    protected Logger getLogger() {
        return mLogger;
    }

    protected JLabel createLabel(String pKey, JComponent pLabelFor) {
        return SwingHelper.createLabelFor(pLabelFor, getString(pKey));
    }

    protected JLabel createLabel(String pKey, Icon pIcon, int pHorizontalAlignment) {
        // Makes a label that labels no component.
        final JLabel label = SwingHelper.createLabelFor(null, getString(pKey));
        label.setIcon(pIcon);
        label.setHorizontalAlignment(pHorizontalAlignment);
        return label;
    }

    private String getString(String pKey) {
        // For a class a.b.MyPanel and key "title", this reads "a.b.MyPanel.title.text".
        return Application.getInstance().getContext().getResourceMap()
                .getString(getClass().getName() + "." + pKey + ".text");
    }

    /**
     * An action of the panel, configured from the resources under the panel's class name and the
     * given name.
     */
    public abstract static class ActionBase extends ConfiguredAction {

        protected ActionBase(InitializingPanel pOwner, String pName) {
            // The prefix is the owner's runtime class. Two subclasses using the same action name
            // therefore read different resources.
            super(pOwner.getClass().getName() + "." + pName);
        }
    }
}
