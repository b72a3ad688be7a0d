/*
 * Checks that InlineOptions reads the alignment hint only from an "inline" module in the interface
 * hints namespace, and only from an "alignment" child in that namespace. Hints of the same names
 * in another namespace are ignored. A hint with a default but no enabled attribute is taken as
 * enabled with that default, and enabled "false" disables alignment and leaves its default null.
 */
package com.drasatia.studio.core.editors.xhtml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.module.Module;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class InlineOptionsTest {

    /**
     * Builds a module whose attribute map holds only "enabled", which may be null; singletonMap
     * accepts a null value.
     */
    private static Module module(URI pNamespace, String pName, String pEnabled, Module... pChildren) {
        return new Module(pNamespace, pName, Collections.singletonMap("enabled", pEnabled), null, Arrays.asList(pChildren));
    }

    @Test
    public void theInlineHintsAreReadFromTheInterfaceHintsNamespaceOnly() {
        URI other = URI.create("http://example.com/other");
        PropertyDescriptor body = new PropertyDescriptor("body", String.class);
        // Ignored: an enabled alignment hint inside an "inline" module from another namespace.
        body.addModule(module(other, "inline", null, module(Module.UI_MODULE_NAMESPACE, "alignment", "true")));
        // Only the last child counts: the alignment from the other namespace is skipped, and the
        // hint's namespace gives default "right" with no enabled attribute.
        body.addModule(module(Module.UI_MODULE_NAMESPACE, "inline", null,
                              module(other, "alignment", "true"),
                              new Module(Module.UI_MODULE_NAMESPACE, "alignment",
                                         Collections.singletonMap("default", "right"), null, null)));

        InlineOptions.Alignment alignment = new InlineOptions(body).getAlignment();
        assertEquals(InlineOptions.Alignment.Value.RIGHT, alignment.getDefault());
        assertTrue(alignment.isEnabled());

        PropertyDescriptor title = new PropertyDescriptor("title", String.class);
        title.addModule(module(Module.UI_MODULE_NAMESPACE, "inline", null, module(Module.UI_MODULE_NAMESPACE, "alignment", "false")));
        assertFalse(new InlineOptions(title).getAlignment().isEnabled());
        // A hint without a default gives a null default.
        assertNull(new InlineOptions(title).getAlignment().getDefault());
    }
}
