/*
 * Stacks three preview controls vertically, with gray separators between them: the open-in-browser
 * row, the device chooser and the time control. They all share one preview model. Each sub-UI is
 * registered with the resource recorder, so dispose releases all of them with a single disposeAll.
 * The device chooser and the time control also get their own child recorders for their internal
 * resources.
 */
package com.drasatia.studio.core.editors.preview;

import com.drasatia.studio.core.preview.PreviewModel;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.DisposableUIInitSequence;
import com.drasatia.swing.SwingHelper;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class PreviewOptionUI implements DisposableUIInitSequence {

    private JPanel mRootPanel;
    private PreviewOpenBrowserUI mPreviewOpenBrowserUI;
    private DeviceChooserUI mDeviceChooserUI;
    private TimeControlUI mTimeControlUI;
    private ResourceRecorder mResourceRecorder;
    private PreviewModel mPreviewModel;

    private JSeparator mFirstSeparator;
    private JSeparator mSecondSeparator;

    public PreviewOptionUI(ResourceRecorder pResourceRecorder,
            PreviewModel pPreviewModel) {
        mResourceRecorder = pResourceRecorder;
        mPreviewModel = pPreviewModel;
        SwingHelper.initialize(this);
    }

    @Override
    public void dispose() {
        // Disposes everything registered in initComponents, including resources held under the
        // child recorders.
        mResourceRecorder.disposeAll();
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
        mPreviewOpenBrowserUI = new PreviewOpenBrowserUI(mPreviewModel);
        // Registration is what ties this sub-UI's dispose to this panel's dispose.
        mResourceRecorder.add(mPreviewOpenBrowserUI);

        mFirstSeparator = new JSeparator();
        mFirstSeparator.setForeground(Color.GRAY);
        mDeviceChooserUI = new DeviceChooserUI(mPreviewModel,
                mResourceRecorder.createChild());
        mResourceRecorder.add(mDeviceChooserUI);

        mSecondSeparator = new JSeparator();
        mSecondSeparator.setForeground(Color.GRAY);
        mTimeControlUI = new TimeControlUI(mPreviewModel,
                mResourceRecorder.createChild());
        mResourceRecorder.add(mTimeControlUI);
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void initLayout() {
        // One growing column and five preferred-height rows: control, separator, control,
        // separator, control.
        mRootPanel.setLayout(new FormLayout("p:g", //$NON-NLS-1$
                "p, p, p, p, p")); //$NON-NLS-1$
        final CellConstraints cellConstraints = new CellConstraints();
        // initComponents must have run first, because every component added here is created there.
        mRootPanel.add(mPreviewOpenBrowserUI.getRootComponent(), cellConstraints.xy(1, 1));
        mRootPanel.add(mFirstSeparator, cellConstraints.xy(1, 2));
        mRootPanel.add(mDeviceChooserUI.getRootComponent(), cellConstraints.xy(1, 3));

        mRootPanel.add(mSecondSeparator, cellConstraints.xy(1, 4));
        mRootPanel.add(mTimeControlUI.getRootComponent(), cellConstraints.xy(1, 5));
    }

    @Override
    public void initState() {

    }

    @Override
    public JComponent getRootComponent() {
        return mRootPanel;
    }

}
