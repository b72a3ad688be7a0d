/*
 * Binds an index page Group property and combines it with per-area child bindings supplied through
 * setAreaBindings. Reading always takes a copy of the bean's Group. When merging is allowed and
 * the copy has the current value's descriptor and some area binding has unsaved changes, only
 * unmodified area bindings are re-bound and the page value stays as it is. Otherwise the copy
 * becomes the value and every area binding re-reads. The reported state is the most significant of
 * the page's own state and all area states, recomputed whenever an area binding updates. The
 * readOnlyAreas list is rebuilt whenever an area binding's readOnly property changes.
 */
package com.drasatia.studio.core.binding;

import com.drasatia.domain.ContentBase;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.index.Area;
import com.drasatia.domain.index.Group;
import com.drasatia.swing.binding.AbstractBinding;
import com.drasatia.swing.binding.Binding;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.binding.BindingStateHelper;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class IndexPagePropertyBinding extends DefaultPropertyBinding {

    /**
     * Area bindings keyed by area descriptor name; never null, and empty until setAreaBindings
     * supplies a map.
     */
    private Map<String, ? extends AbstractBinding<Object>> mAreaBindings = Collections.emptyMap();
    /**
     * Names of area bindings currently read-only, held as an unmodifiable list.
     */
    private List<String> mReadOnlyAreas = Collections.emptyList();
    private final BindingListener<Object> mBindingListener = new BindingListener<Object>() {

        public void bindingUpdated(BindingEvent<Object> pEvent) {
            updateState();
        }
    };
    private final PropertyChangeListener mReadOnlyListener = new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent pEvent) {
            updateReadOnlyAreas();
        }
    };
    /**
     * State set on this binding itself, kept apart so it can be combined with the area states.
     */
    private BindingState mIndexPageState = BindingState.UNBOUND;
    /**
     * False by default, so readImpl replaces the value unless merging is switched on.
     */
    private boolean mAllowMerge = false;

    public IndexPagePropertyBinding(ContentDescriptor pContentDescriptor,
                                    PropertyDescriptor pPropertyDescriptor,
                                    Object pContext) {
        super(pContentDescriptor, pPropertyDescriptor, pContext);
    }

    public void setAllowMerge(boolean pAllowMerge) {
        mAllowMerge = pAllowMerge;
    }

    public void readImpl(Object pBean) throws Exception {
        // Read the page value into a copy so that we don't disrupt a delicate
        // set up of changes
        Group group = getGroup(pBean);
        // The bean's own Group is not used as this binding's value.
        group = deepCopyGroup(group);

        boolean merge = needToMerge(group);
		if (merge) {
			for (Area area : group.getAreas()) {
				// Only re-bind areas that have no unsaved modifications
				String areaName = area.getDescriptor().getName();
				Binding<Object> areaBinding = mAreaBindings.get(areaName);
				// Modified areas are skipped so their unsaved edits survive the re-read.
				if (areaBinding != null && !areaBinding.isModified()) {
					areaBinding.unbind();
                    areaBinding.bind(pBean);
				}
			}
		} else {
			// Without a merge, the page value is replaced without a binding event, and each area
			// binding re-reads its own value.
			setValueNoBindingEvent(group);
			for (Binding<Object> areaBinding : mAreaBindings.values()) {
				areaBinding.read();
			}
		}
    }

	/**
	 * Accepts a content bean, whose property is read, or a Group itself, or null; any other type
	 * throws IllegalArgumentException.
	 */
	public Group getGroup(Object pBean) {
		if (pBean instanceof ContentBase) {
			ContentBase content = (ContentBase) pBean;
			return (Group) content.getProperty(getPropertyDescriptor());
		}

		if (pBean instanceof Group) {
			return (Group) pBean;
		}

		if (pBean == null) {
			return null;
		}

		throw new IllegalArgumentException(
            "Bean has to be either Content, Group or null: " + pBean.getClass().getName());
	}

	// Returns true if merging is allowed, the new group has the same descriptor as the current value
	// and some area bindings have unsaved modifications.
	private boolean needToMerge(Group pGroup) {
		// Each check below returns false when there is nothing to merge into or merging cannot
		// keep the areas consistent.
		if (!mAllowMerge) return false;

		// Nothing to merge, page is deleted
		if (pGroup == null) return false;
		Group value = (Group) getValue();

		// No previous page value to merge into
		if (value == null) return false;

		// Changes can't be merged into a different page definition
		if (!pGroup.getDescriptor().equals(value.getDescriptor())) return false;

		// If none of the areas are modified we don't need to take care of the merge process.
		for (Binding<Object> areaBinding : mAreaBindings.values()) {
			if (areaBinding.isModified()) {
				return true;
			}
		}

		return false;
	}

	private Group deepCopyGroup(Group pSrc) {
        return pSrc == null ? null : new Group(pSrc);
    }

    protected void setState(BindingState pState) {
        // Stored even when area bindings exist, since updateState always folds it in with the area
        // states.
        mIndexPageState = pState;
        if (mAreaBindings.isEmpty()) {
            super.setState(pState);
        } else {
            updateState();
        }
    }

    public void setAreaBindings(Map<String, ? extends AbstractBinding<Object>> pAreaBindings) {
        // Listeners are moved from the old bindings to the new ones, so replaced bindings stop
        // driving this binding's state. A null map becomes an empty one.
        for (AbstractBinding<Object> areaBinding : mAreaBindings.values()) {
            areaBinding.removeBindingListener(mBindingListener);
            areaBinding.removePropertyChangeListener("readOnly", mReadOnlyListener);
        }

        mAreaBindings =
            pAreaBindings == null ? Collections.<String, AbstractBinding<Object>>emptyMap() : pAreaBindings;

        for (AbstractBinding<Object> areaBinding : mAreaBindings.values()) {
            areaBinding.addBindingListener(mBindingListener);
            areaBinding.addPropertyChangeListener("readOnly", mReadOnlyListener);
        }

        updateState();
        updateReadOnlyAreas();
    }

    private void updateState() {
        // Duplicate states collapse in the set; selectMostSignificantState picks one state from
        // the page state and all area states.
        super.setState(BindingStateHelper.selectMostSignificantState(Sets.union(
            Collections.singleton(mIndexPageState),
            Sets.newHashSet(Collections2.transform(mAreaBindings.values(),
                                                   new Function<Binding, BindingState>() {

                                                       public BindingState apply(Binding pBinding) {
                                                           return pBinding.getState();
                                                       }
                                                   }
            )))));
    }

    public List<String> getReadOnlyAreas() {
		return mReadOnlyAreas;
	}

	public void setReadOnlyAreas(List<String> pReadOnlyAreas) {
        // Stores an unmodifiable copy, so later changes to the caller's list have no effect; null
        // becomes an empty list.
        List<String> newValue = pReadOnlyAreas == null
            ? Collections.<String>emptyList()
            : Collections.unmodifiableList(new ArrayList<String>(pReadOnlyAreas));
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        List<String> mReadOnlyAreas = this.mReadOnlyAreas;
        this.mReadOnlyAreas = newValue;
        propertyChangeSupport.firePropertyChange("readOnlyAreas", mReadOnlyAreas, newValue);
	}

	private void updateReadOnlyAreas() {
		List<String> readOnlyAreas = new ArrayList<String>();
		// The list follows the iteration order of the area binding map.
		for (Map.Entry<String, ? extends Binding<Object>> entry : mAreaBindings.entrySet()) {
			if (entry.getValue().isReadOnly()) {
				readOnlyAreas.add(entry.getKey());
			}
		}

		setReadOnlyAreas(readOnlyAreas);
	}
}
