/*
 * Keeps one lock type in step with a binding's edit state. When the binding becomes modified while
 * unlocked, it refreshes the content and then requests the lock. When edits are undone while we
 * hold the lock, it blocks the binding and releases the lock. The lock callbacks update mState and
 * mLock, and each of them ends in provideFeedback. That method rebuilds the label icons and
 * tooltips, the popup menu and the read-only override. The mAcquiring and mReleasing flags stop a
 * second request from starting while one is still pending.
 */
package com.drasatia.studio.core.locking;

import com.drasatia.client.content.ContentResourceAdapter;
import com.drasatia.domain.Content;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.lock.Lock;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.editors.AbstractContentEditor;
import com.drasatia.studio.core.editors.RefreshContentTask;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.binding.Binding;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationActionMap;

/**
 * Tracks at most one lock in mLock, and only locks matching mType are considered. The state moves
 * between Unlocked, LockedOur and LockedOther.
 */
public class PropertyLockController extends BindingLockController {
	private final AbstractContentEditor mAbstractContentEditor;
	/**
	 * These actions come from the action map bound to this instance, so triggering them calls
	 * acquire, release, steal or discard below.
	 */
	private final javax.swing.Action mAcquireLockAction, mReleaseLockAction;
	private final javax.swing.Action mStealLockAction, mDiscardAction;
	/**
	 * Cleared and refilled on every provideFeedback, so it only ever offers actions valid for the
	 * current state.
	 */
	private final JPopupMenu mPopupMenu = new JPopupMenu();
	private final List<JLabel> mLabels = new ArrayList<>();
	private final String mType;
	/**
	 * mAcquiring stays true from acquire() until our lock is detected, acquisition fails, the
	 * content proves outdated or the refresh fails. mReleasing stays true from a release request
	 * until our lock is removed or the release fails.
	 */
	private boolean mAcquiring, mReleasing;
	private Lock mLock;
	/**
	 * Holds the binding's read-only flag saved by block(), so unblock() can restore it.
	 */
	private boolean mReadOnly;
	private boolean mEnabled = true;

    public <T> PropertyLockController(LockManager pLockManager,
    								  String pType,
                                      Binding<T> pBinding,
                                      AbstractContentEditor pAbstractContentEditor,
                                      JLabel pLabel)
    {
    	super(pLockManager, pBinding);
    	
    	Validate.notNull(pType, "Type may not be null.");
    	Validate.notNull(pAbstractContentEditor, "ContentEditor may not be null.");
    	Validate.notNull(pLabel, "Label may not be null.");
    	
    	mType = pType;
    	mAbstractContentEditor = pAbstractContentEditor;
		addLabel(pLabel);

		// Passing this instance binds each annotated action method to this controller rather than
		// to a new object.
		ApplicationActionMap actionMap = Application.getInstance().getContext().getActionMap(PropertyLockController.class, this);
		mAcquireLockAction = actionMap.get("com.drasatia.studio.core.locking.acquire");
		mReleaseLockAction = actionMap.get("com.drasatia.studio.core.locking.release");
		mStealLockAction = actionMap.get("com.drasatia.studio.core.locking.steal");
		mDiscardAction = actionMap.get("com.drasatia.studio.core.locking.discard");

        // Registered last, after all fields are set, so every later binding event can drive
        // acquire or release safely.
        BindingStateHandler<T> stateHandler = new BindingStateHandler<>();
        pBinding.addBindingListener(stateHandler);
    }

	public boolean isEnabled() {
		return mEnabled;
	}
	
	public void setEnabled(boolean pEnabled) {
		// When disabled, the labels still show lock icons, but the menu stays empty and the
		// read-only override keeps its previous value.
		mEnabled = pEnabled;
		provideFeedback();
	}
	
	public void addLabel(JLabel pLabel) {
		Validate.notNull(pLabel, "Label may not be null.");
		mLabels.add(pLabel);
		// Passing false means only the platform popup trigger opens the menu, not a plain left
		// click.
		pLabel.addMouseListener(new PopupHandler(false));
	}
	
	public List<javax.swing.Action> getActions() {
		// Reads the current menu items, so the result depends on the state at the time of the
		// call; it is empty while disabled.
		MenuElement[] elements = mPopupMenu.getSubElements();
		List<Action> actions = new ArrayList<>(elements.length);
		for (MenuElement menuElement : elements) {
			if (menuElement instanceof JMenuItem) {
				actions.add(((JMenuItem) menuElement).getAction());
			}
		}
		return Collections.unmodifiableList(actions);
	}

	/*################################################
	 Implementing LockListener
	================================================*/
	@Override
	public final void acquireLockFailed(String pType, LockManager.FailureCode pFailureCode) {
		// Failures for other lock types are ignored.
		if (mType != null && mType.equals(pType)) {
			mAcquiring = false;	// won't acquire as there's already a lock...
			DataLossDialogs.showDialog(mAbstractContentEditor.getTitle(),
	        						   mBinding, 
	        						   "com.drasatia.studio.core.locking.PropertyLockController.acquireLockFailed", 
	        						   mAbstractContentEditor.getRootComponent(), null, null);
			// Reverts the binding to its stored value, undoing the edit that started the
			// acquisition.
			mBinding.read();				// so as to move back in previous state.
			provideFeedback();
		}
	}
	@Override
	public final void releaseLockFailed(String pType, LockManager.FailureCode pFailureCode) {
		if (mType != null && mType.equals(pType)) {
			mReleasing = false;
			provideFeedback();
		}
	}
	@Override
	public final void lockDetected(Lock pLock, boolean pOur) {
		String type = mType;
	    // Only locks that imply this controller's type update its state.
	    if(pLock.impliesLockOf(type)) {
	    	
	    	mLock = pLock;
	    	mState = pOur ? State.LockedOur : State.LockedOther;
	    	
	    	// Re-setting the same value on an unmodified binding fires a binding event once our
	    	// lock arrives.
	    	if (pOur && !mBinding.isModified() && mBinding instanceof AbstractPropertyBinding) {
	    		AbstractPropertyBinding binding = (AbstractPropertyBinding)mBinding;
	    		/*
	    		 * Fires event!
	    		 */
	    		binding.setValue(binding.getValue());
	    	}

	    	if (mAcquiring && pOur) {
	    		mAcquiring = false;
	    	}
	    	
	    	provideFeedback();
	    }
	}
	@Override
    public final void lockRemoved(Lock pLock, boolean pOur, boolean pReleaseRequested) {
		String type = mType;
		if (pLock.impliesLockOf(type)) {
        	
			// Reacts only to the lock we track, or to any matching lock when none is tracked yet.
			if (mLock == null || mLock.getPublicURI().equals(pLock.getPublicURI())) {
	        	// Our lock was removed without our request, so it was taken elsewhere. Unsaved
	        	// edits are warned about before read() reverts them.
	        	if (pOur && !pReleaseRequested) {
	        		if (mBinding.isModified()) {
	        			DataLossDialogs.showDialog(mAbstractContentEditor.getTitle(),
	            								   mBinding, 
	            								   "com.drasatia.studio.core.locking.PropertyLockController.lockStolen",
	            								   mAbstractContentEditor.getRootComponent(), null, null);	            								
	        		}
	        		mBinding.read();
	            }
	        	// lockDetected may have stored a newer lock while the dialog was open; in that
	        	// case the newer lock is kept instead of resetting to Unlocked.
	        	if (mLock == null || mLock.getPublicURI().equals(pLock.getPublicURI())) {	// not one detected during the dialog
	        		mLock = null;
	        		mState = State.Unlocked;
	        	}
		        
		        if (mReleasing && pOur) {
		            mReleasing = false;
		        }
			}
			
	        provideFeedback();
        }
    }

	/*################################################
	 Implementing actions
	================================================*/
	@org.jdesktop.application.Action(name = "com.drasatia.studio.core.locking.acquire")
	public final void acquire() {
		// Set before the task runs, so bindingUpdated does not start a second acquisition for the
		// same edit.
		mAcquiring = true;
		RefreshContentTask refreshContentTask = new RefreshContentTask(mAbstractContentEditor, true) {
								
			// Becomes true when the refresh shows that server changes would discard the user's
			// edits.
			private boolean mOutDated = false;
			
			@Override
			protected void showDataLossDialog(List<? extends Binding> pBindings) {
				DataLossDialogs.showDialog(mAbstractContentEditor.getTitle(),
										   pBindings,
										   "com.drasatia.studio.core.locking.PropertyLockController.outDatedContent",
										   mAbstractContentEditor.getRootComponent(), null, null);
				mOutDated = true;
			}
			
			@Override
			protected boolean revertCausesDataLoss(AbstractPropertyBinding pBinding) {
				// Reverting a binding whose property maps to this controller's type counts as data
				// loss.
				return mType.equals(getTypeForProperty(pBinding.getPropertyDescriptor()));
			}
	
			@Override
			protected boolean acceptServerValue(Content pOld, Content pMostRecent, PropertyDescriptor pProperty) {
				
				// For our type, the server value is accepted only if it changed. For example, an
				// old value "a" and a newest value "b" are accepted, while "a" and "a" are not.
				if (mType.equals(getTypeForProperty(pProperty))) {
					return new EqualsBuilder().append(pOld.getProperty(pProperty), pMostRecent.getProperty(pProperty))
											  .isEquals() == false;
				}
				return super.acceptServerValue(pOld, pMostRecent, pProperty);
			}
			
			@Override
			protected void succeeded(ContentResourceAdapter pMostRecentContent) {
				super.succeeded(pMostRecentContent);
				if (mOutDated) {
					/*
					 * Quit aquiring as content is out dated. User must then resave AFTER content has been reloaded...
					 */
					mAcquiring = false;
				} else {
					/*
					 * Acquire after content has been reloaded...
					 */
					mLockManager.acquireLock(mType);
				}
			}
			
			@Override
			protected void failed(Throwable pCause) {
				super.failed(pCause);
				mAcquiring = false;
				
				if (mBinding.isModified()) {
					
					DataLossDialogs.showDialog(mAbstractContentEditor.getTitle(),
											   mBinding, 
											   "com.drasatia.studio.core.locking.PropertyLockController.refreshContentFailed", 
											   mAbstractContentEditor.getRootComponent(), null, new Object[] {pCause.getMessage()});
					mBinding.read();
				}
			}
		};
		// Runs on the editor's task service; the lock is requested only from succeeded, after the
		// reload.
		refreshContentTask.execute(mAbstractContentEditor.getContainer().getEditorTaskService());
	}
	@org.jdesktop.application.Action(name = "com.drasatia.studio.core.locking.release")
	public final void release() {
        // Releases only a lock the manager created, and never twice while a release is pending.
        // read() runs in every case and reverts edits.
        if(mLock != null && mLockManager.created(mLock) && !mReleasing) {
            mReleasing = true;
            mLockManager.releaseLock(mLock);
        }
        mBinding.read();
 	}
	@org.jdesktop.application.Action(name = "com.drasatia.studio.core.locking.steal")
    public final void steal() {
        // Breaks the other user's lock, then goes through the normal refresh and acquire path.
        if(mLock != null) {
            mLockManager.breakLock(mLock);
            acquire();
        }
	}
	@org.jdesktop.application.Action(name = "com.drasatia.studio.core.locking.discard")
	public final void discard() {
        // Unlike release, this does not set mReleasing, so a release may already be pending.
        if(mLock != null && mLockManager.created(mLock)) {
            mLockManager.releaseLock(mLock);
        }
        mBinding.read();
	}
	
	/*################################################
	 Protected methods
	================================================*/
	protected final boolean isAquiring() {
		return mAcquiring;
	}
	/**
	 * The default maps each property to its own name; subclasses can map several properties to one
	 * lock type.
	 */
	protected String getTypeForProperty(PropertyDescriptor pProperty) {
		return pProperty.getName();
	}

	/*################################################
	 Private methods
	================================================*/
	private void provideFeedback() {

		// Hidden before rebuilding, so an open menu never shows stale actions.
		if (mPopupMenu.isVisible()) {
			mPopupMenu.setVisible(false);
		}
		
		String ownerName = mLock == null ? null : mLock.getOwnerName();
		
		provideUIFeedback(ownerName);
		mPopupMenu.removeAll();
		
		if (!isEnabled()) {
			return;
		}
		
		boolean readOnly = false;
		
		switch (mState) {
			case LockedOther:
				// Locked by someone else makes the field read-only. The exception is a binding
				// that is already modified, where the user can still discard the edits.
				readOnly = mBinding.getState().isModification() == false;
				mPopupMenu.add(mStealLockAction);
				if (mBinding.getState().isModification()) {
					mPopupMenu.add(mDiscardAction);
				}
				break;
			case LockedOur:
				mPopupMenu.add(mReleaseLockAction);
				break;
			default:
				mPopupMenu.add(mAcquireLockAction);
				if (mBinding.getState().isModification()) {
					mPopupMenu.add(mDiscardAction);
				}
				break;
		}
		
        mAbstractContentEditor.getFieldsBlocker().setReadOnlyOverride(mBinding, readOnly);
	}
	
	protected void provideUIFeedback(String pOwnerName) {
		
		Icon icon;
		String toolTipText;
		
		// LockedOther with edits shows a conflict, and without edits shows the owner name.
		// LockedOur shows the own-lock icon. Otherwise the warning appears only for edits not
		// currently being acquired, so a pending acquisition shows no conflict.
		switch (mState) {
			case LockedOther:
				if (mBinding.getState().isModification()) {
					icon = LOCK_WARNING_ICON;
					toolTipText = getString("com.drasatia.studio.core.locking.conflict");
				} else {
					icon = LOCKED_OTHER_ICON;
					toolTipText = getString("com.drasatia.studio.core.locking.lockedByOther", pOwnerName);
				}
				break;
			case LockedOur:
				icon = LOCKED_OUR_ICON;
				toolTipText = getString("com.drasatia.studio.core.locking.lockedByUs");
				break;
			default:
				if (mBinding.getState().isModification() && !mAcquiring) {
					icon = LOCK_WARNING_ICON;
					toolTipText = getString("com.drasatia.studio.core.locking.conflict");
				} else {
					icon = NOT_LOCKED_ICON;
					toolTipText = null;
				}
				break;
		}
		
		provideUIFeedback(icon, toolTipText);
	}

	protected final void provideUIFeedback(Icon pIcon, String pToolTipText) {
		// All registered labels show the same icon and tooltip.
		for (JLabel label : mLabels) {
			label.setIcon(pIcon);
			label.setToolTipText(pToolTipText);
		}
	}
	
	protected final String getString(String pKey, Object ... pArgs) {
		// The key is looked up in the application resource map, and pArgs fill its placeholders,
		// such as the owner name.
		return Application.getInstance().getContext().getResourceMap().getString(pKey, pArgs);
	}
	
	/**
	 * This is a binding listener, which listens for binding state updates.
	 * We respond to modification states by acquiring or releasing locks.
	 */
	private class BindingStateHandler<T> implements BindingListener<T> {
		@Override
		public void bindingUpdated(BindingEvent<T> pEvent) {
			
			if (!isEnabled()) {
				return;
			}
			
			// The first modification while unlocked starts acquire(), which refreshes before
			// locking.
			if (pEvent.getNewState().isModification() && mState == State.Unlocked && !mAcquiring) {
				acquire();
			}
			
			// The edits were undone while we still hold the lock, so the lock is given back.
			if (!pEvent.getNewState().isModification() && mState == State.LockedOur && !mReleasing) {
				
				// A one-shot listener that removes itself after the first matching failure, or
				// after removal of the lock we asked to release.
				mLockManager.addLockListener(new LockAdapter() {
					@Override
					public void releaseLockFailed(String pType, LockManager.FailureCode pFailureCode) {
						if (mLock == null || mLock.getFragment().equals(pType)) {
							unblock();
							mLockManager.removeLockListener(this);
						}
					}
					@Override
					public void lockRemoved(Lock pLock, boolean pOur, boolean pReleaseRequested) {
						// Compares by identity with the tracked lock. If the user edited again
						// during the release, it acquires again.
						if (mLock == pLock && pOur && pReleaseRequested) {
							if (mBinding.getState().isModification()) {
								acquire();
							}
							unblock();
							mLockManager.removeLockListener(this);
						}
					}
				});
				
				/*
				 * While releasing, the binding is made read-only until the
				 * release has succeeded or failed.
				 */
	            mReleasing = true;
							
				block();	// blocks binding during the release request
				
	            // Requested only after the listener is added and the binding is blocked, so an
	            // early callback still finds both in place.
	            mLockManager.releaseLock(mLock);
			}
			
			// Runs after any acquire or release started above, so the menu and icons match the new
			// flags.
			provideFeedback();
		}
	}

	/**
	 * The extra block() and unblock() methods ensures that the binding is blocked
	 * during the release request.
	 */
	private void block() {
		// Saves the current flag first, so a binding that was already read-only stays so after
		// unblock().
		mReadOnly = mBinding.isReadOnly();
		mBinding.setReadOnly(true);
	}
	private void unblock() {
		mBinding.setReadOnly(mReadOnly);
		provideFeedback();	// ensure correct button is visible
	}
	
	/*################################################
	 Inner classes
	================================================*/
	private class PopupHandler extends MouseAdapter {

		/**
		 * When true, a plain left single click also opens the menu.
		 */
		private boolean mPopupOnMouseLeft = false;
		
		public PopupHandler(boolean pPopupOnMouseLeft) {
			mPopupOnMouseLeft = pPopupOnMouseLeft;
		}

		@Override
		public void mousePressed(MouseEvent pEvent) {
			if (showPopup(pEvent)) {
				mPopupMenu.show((Component)pEvent.getSource(), pEvent.getX(), pEvent.getY());
			}
		}
		@Override
		public void mouseReleased(MouseEvent pEvent) {
			if (showPopup(pEvent)) {
				mPopupMenu.show((Component)pEvent.getSource(), pEvent.getX(), pEvent.getY());
			}
		}
		private boolean showPopup(MouseEvent pEvent) {
			// Checked on both press and release, because Swing reports the popup trigger on
			// different events per platform. An empty or already visible menu is not shown.
			return ((mPopupOnMouseLeft && SwingHelper.isLeftSingleClick(pEvent)) || pEvent.isPopupTrigger()) 
						&& mPopupMenu.getComponentCount() > 0
						&& !mPopupMenu.isVisible();
		}
	}
}
