/*
 * Shows the user's boxes side by side in one panel and keeps that panel, and each box's refresh
 * schedule, in step with a BoxContainerConfiguration. initModels must run before the other init
 * steps, since the listeners, layout and state all read mConfiguration. initComponents must run
 * before initListeners, which attaches the popup to mRootComponent. A "boxes" property change
 * rebuilds the panel and reschedules per-box refreshes. initState restores the stored
 * configuration and starts the shared refresh task, and ending the user session stops that task
 * and detaches both listeners.
 */
package com.drasatia.studio.core.box;

import com.drasatia.studio.SessionEvent;
import com.drasatia.studio.StudioContext;
import com.drasatia.studio.StudioLifeCycleListener;
import com.drasatia.studio.box.BoxPlugin;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.schedule.DefaultTaskScheduler;
import com.drasatia.studio.core.schedule.TaskScheduler;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

public class BoxContainerUI implements UIInitSequence {

    private static final String ACTION_NEW =
        "com.drasatia.studio.core.box.BoxContainerUI.new";

    private static final String ACTION_CONFIGURE =
        "com.drasatia.studio.core.box.BoxContainerUI.configureBoxes";

    private BoxContainerConfiguration mConfiguration;
    private JPanel mRootComponent;
    private JPopupMenu mPopup;

    private final StudioContext mContext;
    private final TaskScheduler mTaskScheduler;

    private BoxPluginScheduleHelper mBoxPluginScheduleHelper;

    public BoxContainerUI(final StudioContext pContext) {
        mContext = pContext;
        mTaskScheduler = DefaultTaskScheduler.getInstance();
        SwingHelper.initialize(this);
    }

    @Override
    public void initModels() {
        mConfiguration = new BoxContainerConfiguration(mContext);
        mBoxPluginScheduleHelper = new BoxPluginScheduleHelper(mTaskScheduler);
    }

    @Override
    public void initCommands() {
    }

    @Override
    public void initComponents() {

        // One row with as many equal-width columns as there are boxes.
        mRootComponent = new JPanel(new GridLayout(1, 0)) {
            @Override
            public Dimension getPreferredSize() {
                Dimension size = super.getPreferredSize();

                // Clamps the preferred height to 20..200 pixels, so an empty panel still shows and
                // can open the popup, while a tall box can't grow it further: 350 becomes 200, and
                // 0 becomes 20.
                size.height = Math.min(Math.max(size.height, 20), 200);

                return size;
            }
        };
        mPopup = new JPopupMenu();

        mPopup.add(new JMenuItem(Application.getInstance().getContext()
            .getActionMap(this).get(ACTION_NEW)));
        mPopup.add(new JMenuItem(Application.getInstance().getContext()
            .getActionMap(this).get(ACTION_CONFIGURE)));
    }

    @Override
    public void initListeners() {

        final PropertyChangeListener listener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                BoxContainerConfiguration.BoxEventMetaContainer newValue =
                    (BoxContainerConfiguration.BoxEventMetaContainer) evt.getNewValue();

                // Default boxes come first, then configured ones, matching the order used in
                // initLayout.
                layoutBoxes(merge(newValue.getDefaultBoxes(),
                    newValue.getConfiguredBoxes()));
                // Runs after the relayout so refresh timers follow the new box list.
                mBoxPluginScheduleHelper.updateBoxRefreshSchedulers(mConfiguration);
            }

        };

        mConfiguration.addPropertyChangeListener("boxes", listener);

        mContext.addLifeCycleListener(new StudioLifeCycleListener.Stub() {
            @Override
            public void userSessionEnded(SessionEvent pEvent) {
                RefreshTaskScheduler.stopTask();
                mConfiguration.removePropertyChangeListener(listener);
                // Removes itself, so it runs only for the first session end after registration.
                mContext.removeLifeCycleListener(this);
            }
        });

        mRootComponent.setComponentPopupMenu(mPopup);
    }

    /**
     * Builds a fresh list so neither input is changed; duplicates are kept, and each becomes its
     * own BoxUI.
     */
    private List<BoxPlugin> merge(List<BoxPlugin> boxes1,
        List<BoxPlugin> boxes2) {
        List<BoxPlugin> boxes = new LinkedList<BoxPlugin>();

        boxes.addAll(boxes1);
        boxes.addAll(boxes2);

        return boxes;
    }

    private void layoutBoxes(List<BoxPlugin> pNewValue) {

        // Each call discards all old box views and builds new BoxUI instances, so no per-box view
        // state carries over.
        mRootComponent.removeAll();

        for (BoxPlugin plugin : pNewValue) {
            mRootComponent.add(new BoxUI(plugin, this).getRootComponent());
        }

        // Needed after changing the children of a visible container; without it the new boxes may
        // not be laid out or drawn.
        mRootComponent.validate();
        mRootComponent.repaint();
    }

    @Override
    public void initLayout() {
        layoutBoxes(merge(mConfiguration.getDefaultBoxes(),
            mConfiguration.getBoxes()));
    }

    @Override
    public void initState() {
        mConfiguration.restore();
        RefreshTaskScheduler.startTask(mConfiguration);
    }

    @Override
    public JComponent getRootComponent() {
        return mRootComponent;
    }

    @Action(name = ACTION_NEW)
    public void newBox() {
        // Passes null as the active box to the same dialog that configureBox opens.
        configureBox(null);
    }

    @Action(name = ACTION_CONFIGURE)
    public void configureBoxes() {
        BoxContainerConfigurationDialog dialog =
            new BoxContainerConfigurationDialog(mTaskScheduler, mConfiguration);

        ContentStudio.getInstance().show(dialog);
    }

    public void configureBox(BoxPlugin pPlugin) {
        BoxContainerConfigurationDialog dialog =
            new BoxContainerConfigurationDialog(mTaskScheduler, mConfiguration);

        dialog.setActiveBox(pPlugin);
        ContentStudio.getInstance().show(dialog);
    }

}
