package com.drasatia.studio.editors.spi;

import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;

/**
 * Abstract base service provider interface to be implemented by plug-ins that want to hook in
 * and provide (property) editors in the Studio UI.<br>
 * <br>
 * @see PropertyEditorUI
 * @see com.drasatia.domain.PropertyDescriptor
 *
 */
public abstract class PropertyEditorSpi {

	/**
	 * Checks whether this Property Editor Provider supports the given {@link PropertyDescriptor}.
	 * @param pDescriptor the descriptor.
	 * @return <code>true</code> if the descriptor is supported, <code>false</code> if not.
	 */
	public abstract boolean supports(PropertyDescriptor pDescriptor);

	/**
	 * Creates an instance of the {@link PropertyEditorUI}.
	 * @param pPropertyBinding the property binding to use.
	 * @param pResourceRecorder the resource recorder to use.
	 * @return a new instance of this property editor.
	 */
	public abstract PropertyEditorUI createPropertyEditor(
		AbstractPropertyBinding pPropertyBinding, 
		ResourceRecorder pResourceRecorder);
}
