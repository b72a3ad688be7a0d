/*
 * Builds the bottom dock of the studio window: a box container view built from the shared studio
 * context, wrapped in a single dock anchored at the bottom. The container is created in initModels
 * so it already exists when initComponents hands its root component to the dock.
 */
package com.drasatia.studio.core;

import com.drasatia.studio.StudioContext;
import com.drasatia.studio.core.box.BoxContainerUI;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.dock.SingleDock;

public class BottomUI implements UIInitSequence {

    private SingleDock mSingleDock;

    private BoxContainerUI mBoxContainerUI;

    private final StudioContext mContext;

    public BottomUI(final StudioContext pContext) {
        mContext = pContext;
        SwingHelper.initialize(this);
    }

    @Override
    public void initModels() {
        mBoxContainerUI = new BoxContainerUI(mContext);
    }

    @Override
    public void initCommands() {
    }

    @Override
    public void initComponents() {
        // The class name is used as the resource key prefix, and the dock id adds ".dock" to it.
        String dockResKeyPrefix = BottomUI.class.getName();

        mSingleDock = new SingleDock(dockResKeyPrefix + ".dock", SingleDock.Position.Bottom,
                mBoxContainerUI.getRootComponent(), dockResKeyPrefix);
    }

    @Override
    public void initListeners() {
    }

    @Override
    public void initLayout() {
    }

    @Override
    public void initState() {
    }

    @Override
    public SingleDock getRootComponent() {
        return mSingleDock;
    }

    public BoxContainerUI getBoxContainerUI() {
        return mBoxContainerUI;
    }
}
