package com.drasatia.studio.editors;

import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.UIInitSequence;

/**
 * PropertyEditor holds state for and provides the visual interface for a particular
 * {@link PropertyDescriptor} that is part of a {@link ContentEditor}.
 */
public interface PropertyEditorUI extends UIInitSequence, Disposable {

	/**
	 * Returns the related {@link PropertyDescriptor}.
	 * 
	 * @return the property descriptor; never <tt>null</tt>
	 * 
	 * @post result != null
	 */
	public PropertyDescriptor getPropertyDescriptor();

	/**
	 * Returns the related {@link AbstractPropertyBinding}.
	 * 
	 * @return the property binding; never <tt>null</tt>
	 * 
	 * @post result != null
	 */
	public AbstractPropertyBinding getBinding();

}
