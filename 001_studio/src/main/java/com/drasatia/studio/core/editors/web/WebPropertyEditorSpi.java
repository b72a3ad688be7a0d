/*
 * Picks the web-page editor for properties whose UI editor module asks for an HTML editor with a
 * source, and builds a WebPropertyEditorUI for them.
 */
package com.drasatia.studio.core.editors.web;

import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.module.Module;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.studio.editors.spi.PropertyEditorSpi;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class WebPropertyEditorSpi extends PropertyEditorSpi {
    public static final String ELEMENT_EDITOR = "editor";

    /**
     * Module attributes type=html with src=editor.html are accepted. A blank or missing src, any
     * other type, or no editor module at all gives false.
     */
    @Override
    public boolean supports(final PropertyDescriptor pPropertyDescriptor) {
        final Module module = pPropertyDescriptor.getModule(Module.UI_MODULE_NAMESPACE, ELEMENT_EDITOR);

        if (module != null) {
            final Map<String, String> attributes = module.getAttributes();

            return "html".equals(attributes.get("type"))
                    && StringUtils.isNotBlank(attributes.get("src"));
        }

        return false;
    }

    @Override
    public PropertyEditorUI createPropertyEditor(final AbstractPropertyBinding pBinding,
            final ResourceRecorder pResourceRecorder) {
        return new WebPropertyEditorUI(pBinding, pResourceRecorder);
    }
}
