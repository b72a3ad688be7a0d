/*
 * Builds a one-row panel with a checkbox and an open-in-browser button. The checkbox adds or
 * removes the "previewAll" parameter on the shared preview model. The button resolves the model's
 * preview address in a background task and opens it in the system browser. The init methods depend
 * on each other's fields: initComponents creates the checkbox that initListeners and initLayout
 * use.
 */
package com.drasatia.studio.core.editors.preview;

import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.preview.GetPreviewURITask;
import com.drasatia.studio.core.preview.PreviewModel;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.DisposableUIInitSequence;
import com.drasatia.swing.SwingHelper;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class PreviewOpenBrowserUI implements DisposableUIInitSequence {

    /**
     * Looked up once per class load from the running application context, so that context must
     * exist before this class is first used.
     */
    private static final ResourceMap RESOURCE_MAP = Application.getInstance().getContext().getResourceMap();

    public static final String RESOURCE_PREFIX = "com.drasatia.studio.core.preview.PreviewOpenBrowserUI"; //$NON-NLS-1$

    private PreviewModel mPreviewModel;
    private JPanel mRootPanel;
    private JButton mPreviewButton;
    private JCheckBox mPreviewOption;

    private ItemListener mPreviewOptionItemListener;
    private final String PREVIEW_ALL_PARAM = "previewAll"; //$NON-NLS-1$

    public PreviewOpenBrowserUI(PreviewModel pPreviewModel) {
        mPreviewModel = pPreviewModel;
        SwingHelper.initialize(this);
    }

    @Override
    public void dispose() {
        // Removes the listener kept in initListeners. It must not be called before initListeners
        // has run.
        mPreviewOption.removeItemListener(mPreviewOptionItemListener);
    }

    @Override
    public void initModels() {
    }

    @Override
    public void initCommands() {
    }

    @Override
    public void initComponents() {
        final ComponentFactory componentFactory = ComponentFactory.getInstance();
        this.mRootPanel = new JPanel();
        this.mPreviewOption = componentFactory.createCheckBox(RESOURCE_MAP.getString(
                RESOURCE_PREFIX + ".previewOption.label.text", new Object[0])); //$NON-NLS-1$
        this.mPreviewOption.setBorder(BorderFactory.createEmptyBorder());
        this.mPreviewOption.setFocusable(false);
        this.mPreviewButton = componentFactory.createButton(new OpenInBrowserAction(RESOURCE_PREFIX + ".browser.preview")); //$NON-NLS-1$
        this.mPreviewButton.setFocusable(false);
    }

    @Override
    public void initListeners() {
        mPreviewOptionItemListener = new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                // Reads the checkbox state rather than the event's state change, so select and
                // deselect both go through this branch test.
                if (mPreviewOption.isSelected()) {
                    // The parameter is present with value "true" when checked and absent
                    // otherwise, never "false".
                    mPreviewModel.setParameter(PREVIEW_ALL_PARAM, "true"); //$NON-NLS-1$
                } else {
                    mPreviewModel.removeParameter(PREVIEW_ALL_PARAM);
                }
            }
        };
        this.mPreviewOption.addItemListener(mPreviewOptionItemListener);
    }

    @Override
    public void initLayout() {
        // The columns are a 6 dlu margin, the checkbox, a growing gap of at least 42 dlu, the
        // button and a 3 dlu right margin. The layout's column 2 holds the checkbox and column 4
        // holds the button.
        mRootPanel.setLayout(new FormLayout("6dlu, p, 42dlu:g, p, 3dlu", // columns //$NON-NLS-1$
                " p")); // rows //$NON-NLS-1$
        final CellConstraints cellConstraints = new CellConstraints();
        this.mRootPanel.add(mPreviewOption, cellConstraints.xy(2, 1));
        this.mRootPanel.add(mPreviewButton, cellConstraints.xy(4, 1));
    }

    @Override
    public void initState() {

    }

    @Override
    public JComponent getRootComponent() {
        return mRootPanel;
    }

    protected class OpenInBrowserAction extends ConfiguredAction {

        /**
         * pBase is the resource key prefix the action is configured from.
         */
        public OpenInBrowserAction(String pBase) {
            super(pBase);
        }

        @Override
        public void actionPerformed(ActionEvent pEvent) {
            new GetPreviewURITask(mPreviewModel) {
                @Override
                protected void succeeded(URI pURI) {
                    try {
                        // super.succeeded runs first, before the address is read back from the
                        // model.
                        super.succeeded(pURI);
                        // Opens the model's preview address rather than pURI directly.
                        ContentStudio.browse(mPreviewModel.getPreviewURI());
                    } catch (IOException e) {
                        // A failure to open the browser is only logged, and the user gets no other
                        // feedback.
                        mLogger.log(Level.SEVERE, e.getLocalizedMessage(), e);
                    }
                }
            }.execute();
        }
    }

}
