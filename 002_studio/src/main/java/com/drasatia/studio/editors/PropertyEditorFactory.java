package com.drasatia.studio.editors;

import com.drasatia.studio.binding.AbstractPropertyBinding;

/**
 * PropertyEditorFactory used to allow other modules to refer to a factory which is implemented in
 * the editor module itself. This allows the factory to pass along events from property editors to
 * listeners.
 */
public interface PropertyEditorFactory {

	/**
	 * Creates a {@link PropertyEditorUI} implementing the user interface for editing the given
	 * property.
	 * 
	 * @param pBinding
	 *            the binding associated with the returned instance
	 *
	 * @param pPropertyRecorder
	 *            the recorder where the property editor should store its resources
	 *
	 * @return the property editor
	 */
	public PropertyEditorUI createPropertyEditor(AbstractPropertyBinding pBinding,
			ResourceRecorder pPropertyRecorder);
}
