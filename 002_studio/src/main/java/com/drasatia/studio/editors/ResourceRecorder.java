package com.drasatia.studio.editors;

import com.drasatia.swing.Disposable;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.util.DisposableUtil;

import java.awt.event.ComponentListener;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * ResourceRecorder
 * 
 */
public class ResourceRecorder {

	private final Logger mLogger = Logger.getLogger(getClass().getName());

	private final List<Disposable> mResources;
	private final List<ResourceRecorder> mKids;
	private boolean mIsDisposed = false;

	private ResourceRecorder mParent;

    /**
     * Use to track resources associated with content editors and their property
     * editors.
     *
     * {@link #add(Disposable)} all your UI components or Binding instances after creating them.
     *
     * Trees of resources often stem from one view (e.g. xml).
     * In order to manage this, a subordinate resource recorder
     * can be created with {@link #createChild()}.
     * Disposing the parent will dispose all children too.
     *
     * @param pParent the parent owning this instance, or <code>null</code>
     */
	public ResourceRecorder(ResourceRecorder pParent) {
		// Copy-on-write lists let disposeAll iterate while disposeResource and removeFromParent
		// remove entries from the same lists without ConcurrentModificationException.
		this.mResources = new CopyOnWriteArrayList<Disposable>();
		this.mKids = new CopyOnWriteArrayList<ResourceRecorder>();
		this.mParent = pParent;
	}

	public ResourceRecorder() {
		this(null);
	}

	public boolean isDisposed() {
		return mIsDisposed;
	}

	public List<Disposable> getResources() {
		return Collections.unmodifiableList(mResources);
	}

	/**
	 * Returns a new  <code>ResourceRecorder</code> registered as a child to this instance. If already disposed, an
	 * {@link IllegalStateException} is thrown.
	 */
	public ResourceRecorder createChild() {
		if (mIsDisposed) {
			throw new IllegalStateException("Unable to create a child recorder when the parent has been disposed");
		}
		ResourceRecorder kid = new ResourceRecorder(this);
		mKids.add(kid);
		return kid;
	}

	/**
	 * If registered to a parent recorder, this is deregistered.
	 */
	private void removeFromParent() {
		if (mParent != null) {
			mParent.mKids.remove(this);
			mParent = null;
		}

	}

	/**
	 * Disposes all recorded resources and any children, potentially a deep hierarchy.
	 *
	 * Calling this on an already disposed instance is ok but has no effect; an idempotent behavior to
	 * the first invocation.
	 */
	public void disposeAll() {
		if (mIsDisposed) {
			return;
		}
		// This flag is set before anything is disposed, so repeated or re-entrant calls return at
		// once, and add and createChild are rejected during disposal.
		mIsDisposed = true;


		for (ResourceRecorder partNotNull : mKids) {

			try {
				// Clearing the parent link first makes the child's removeFromParent skip
				// deregistering itself. mKids is cleared in one step below.
				partNotNull.mParent = null;
				partNotNull.disposeAll();
			} catch (Exception ex) {
				// A failing child is logged and the remaining children are still disposed.
				mLogger.log(Level.SEVERE, "Exception while disposing child recorder", ex);
			}
		}

		// Iteration runs over a snapshot, so removing entries here skips none.
		for (Disposable part : mResources) {
			disposeResource(part);
			mResources.remove(part);
		}

		mKids.clear();
		mResources.clear();

		// This deregisters from the parent unless the parent is the one disposing this instance.
		removeFromParent();
	}

	/**
	 * Disposes of the given <code>pResource</code>, logging errors if required.
	 *
	 * @param pResource a resource to be disposed.
	 */
	private void disposeResource( Disposable pResource) {
		try {
			// For UI resources, the root component's children are disposed and its component
			// listeners removed before the resource's own dispose.
			if (pResource instanceof UIInitSequence) {
				disposeUIComponent((UIInitSequence) pResource);
			}

			pResource.dispose();

			if (mResources.contains(pResource)) {
				mResources.remove(pResource);
			}

		} catch (Exception ex) {
			// Failures are logged only, so disposal of the other resources continues.
			mLogger.log(Level.SEVERE, String.format("Exception while disposing resource for \"%s\"", pResource), ex);
		}
	}

	/**
	 * Disposes a <code>UIInitSequence</code> component.
	 *
	 * @param pEditorUI the editor to dispose
	 */
	private void disposeUIComponent( UIInitSequence pEditorUI ){

		JComponent component = pEditorUI.getRootComponent();

		DisposableUtil.disposeChildren(component);

		for (ComponentListener listener : component.getComponentListeners()) {
			component.removeComponentListener(listener);
		}
	}

	/**
	 * Records the given resource unless it is already recorded.
	 *
	 * @param pDisposable the resource to be disposed with this recorder
	 */
	public void add(Disposable pDisposable) {
		if (mIsDisposed) {
			throw new IllegalStateException("Unable to add to recorder when it has been disposed");
		}
		// Duplicates are ignored, so each resource is disposed at most once by this recorder.
		if (!mResources.contains(pDisposable)) {
			mResources.add(pDisposable);
		}
	}
}
