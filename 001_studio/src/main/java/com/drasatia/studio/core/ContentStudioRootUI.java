/*
 * Root panel of the studio window, laying out the left dock, the editor area and the bottom dock
 * in a BorderLayout. The child UIs are created in initModels and placed in initLayout, and the
 * getters expose them afterwards. Its action map refreshes DelegatingAction delegates whenever its
 * parent changes. dispose is passed on only to the editor area.
 */
package com.drasatia.studio.core;

import com.drasatia.studio.StudioContext;
import com.drasatia.studio.core.dnd.CompositeDropHandler;
import com.drasatia.studio.core.editors.EditorsAreaUI;
import com.drasatia.swing.DelegatingAction;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.InitializingPanel;

import java.awt.BorderLayout;

import javax.swing.ActionMap;

public class ContentStudioRootUI extends InitializingPanel implements Disposable {

    private LeftUI mLeftUI;

    private BottomUI mBottomUI;

    private EditorsAreaUI mEditorsAreaUI;

    private final ContentStudio mContentStudio;

    private final StudioContext mContext;

    public ContentStudioRootUI(final ContentStudio pContentStudio, final StudioContext pContext) {
        mContentStudio = pContentStudio;
        mContext = pContext;
        setName(getClass().getSimpleName());
        // mContentStudio and mContext are assigned first because initModels passes them to the
        // child UIs.
        initialize();
    }

    public LeftUI getLeftUI() {
        return mLeftUI;
    }

    public BottomUI getBottomUI() {
        return mBottomUI;
    }

    public EditorsAreaUI getEditorsAreaUI() {
        return mEditorsAreaUI;
    }

    @Override
    public void initModels() {
        mBottomUI = new BottomUI(mContext);
        mLeftUI = new LeftUI();
        mEditorsAreaUI = new EditorsAreaUI(mContentStudio);
    }

    @Override
    public void initCommands() {
    }

    @Override
    public void initComponents() {
        // After this replacement, any later setParent on this panel's action map triggers
        // DelegatingAction.updateDelegates.
        setActionMap(new UpdateDelegatesActionMap());
    }

    @Override
    public void initListeners() {
    }

    @Override
    public void initLayout() {
        setLayout(new BorderLayout());

        add(mLeftUI.getRootComponent(), BorderLayout.WEST);
        add(mEditorsAreaUI.getRootComponent(), BorderLayout.CENTER);
        add(mBottomUI.getRootComponent(), BorderLayout.SOUTH);
    }

    @Override
    public void initState() {
    }

    public void setDropHandler(final CompositeDropHandler pDropHandler) {
        setTransferHandler(pDropHandler);
    }

    @Override
    public void dispose() {
        mEditorsAreaUI.dispose();
    }

    private final static class UpdateDelegatesActionMap extends ActionMap {
        @Override
        public void setParent(final ActionMap pMap) {
            // The parent is set before the update, so the delegates see the new chain.
            super.setParent(pMap);
            DelegatingAction.updateDelegates();
        }
    }

}
