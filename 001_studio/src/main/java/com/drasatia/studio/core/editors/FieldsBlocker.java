package com.drasatia.studio.core.editors;

import com.drasatia.swing.binding.Binding;
import com.drasatia.swing.binding.CompositeBinding;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.map.IdentityMap;

//	A non-atomic "BindingsBlocker"
//	Effectively all fields which are bound by the blocker will be set to read only.
//	This class then provides support for handling exceptions to this behavior
//	through 'overrides'. 
public class FieldsBlocker {
	/**
	 * Keys are compared by identity, so bindings that are equal but distinct keep separate
	 * entries.
	 */
	private final Map<Binding, Boolean> mBindingReadOnlyMap = new IdentityMap();
	private final CompositeBinding<Object> mBinding;
	private boolean mBlocked = false;

	FieldsBlocker(CompositeBinding<Object> pBinding) {
		mBinding = pBinding;
	}

	/**
	 * Records each binding's current read-only state before forcing it read-only.
	 */
	public void block() {
		for (Iterator iterator = mBinding.iterator(); iterator.hasNext();) {
			Binding objectBinding = (Binding) iterator.next();
			mBindingReadOnlyMap.put(objectBinding, objectBinding.isReadOnly());
			objectBinding.setReadOnly(true);
		}
		mBlocked = true;
	}

	/**
	 * Restores the states recorded by block or by overrides made while blocked, then forgets them.
	 */
	public void unblock() {
		for (Iterator iterator = mBinding.iterator(); iterator.hasNext();) {
			Binding objectBinding = (Binding) iterator.next();
			objectBinding.setReadOnly(mBindingReadOnlyMap.get(objectBinding));
		}
		mBindingReadOnlyMap.clear();
		mBlocked = false;
	}

	//	Sets the read only state of a binding regardless of blocking.
	//	While blocked, the value is also remembered so that unblocking restores it.
	public void setReadOnlyOverride(Binding pBinding, boolean pReadOnly) {
		if (mBlocked) {
			mBindingReadOnlyMap.put(pBinding, pReadOnly);
		}
		pBinding.setReadOnly(pReadOnly);
	}
	
	public boolean isBlocked() {
		return mBlocked;
	}
}
