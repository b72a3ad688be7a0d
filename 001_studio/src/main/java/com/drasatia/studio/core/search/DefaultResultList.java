/*
 * A result list that has a thumbnail view and an action for adding relations. The action is
 * created in initCommands and bound to the list in initListeners, so it only works if initCommands
 * has run first.
 */
package com.drasatia.studio.core.search;

import com.drasatia.studio.core.action.AddRelationsAction;
import com.drasatia.swing.SwingHelper;

import javax.swing.Action;

public class DefaultResultList extends ResultList {
	
    private Action mAddRelationsAction;

    public DefaultResultList(String pId) {
	    super(pId);
    }

    @Override
    protected boolean hasThumbnailView() {
	    return true;
    }

	@Override
    public void initCommands() {
	    super.initCommands();
	    mAddRelationsAction = new AddRelationsAction(this);
    }

	@Override
    public void initListeners() {
	    super.initListeners();
	    SwingHelper.bindAction(mAddRelationsAction, this, 0);
    }

	@Override
	public Action getAddRelationsAction() {
		return mAddRelationsAction;
	}
	
}
