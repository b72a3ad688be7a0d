/*
 * Builds a content descriptor with a single property and asks DefaultPropertyEditorFactory which
 * editor class it picks for that property. A single-selection property gets the selection editor,
 * and the same property with a UI-module editor-style of radio gets the radio-button editor. A
 * property with the text/foo MIME type gets the editor from the registered FoobarPropertyEditorSpi
 * plug-in. The editors need a running application, which the class setup launches once when none
 * exists.
 */
package com.drasatia.studio.core.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorBuilder;
import com.drasatia.domain.EnumerationOption;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.PropertyGroup;
import com.drasatia.domain.SingleSelectionPropertyDescriptor;
import com.drasatia.module.Module;
import com.drasatia.studio.core.binding.BindingFactory;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

public class DefaultPropertyEditorFactoryTest {

    /**
     * An application that does nothing on startup; it exists only so that
     * Application.getInstance() has an instance.
     */
    public static class TestApplication extends Application {
        @Override
        protected void startup() {
        }
    }

    /**
     * The editors take their texts from the application's resources; BSAF's resource map needs a
     * display (run the tests under Xvfb).
     */
    @BeforeClass
    public static void launch() throws Exception {
        // Without a display, the whole class is skipped rather than failed.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        try {
            // getInstance throws IllegalStateException when no application has been launched, and
            // only then is the empty one launched.
            Application.getInstance();
        } catch (IllegalStateException e) {
            Application.launch(TestApplication.class, new String[0]);
            // An empty invokeAndWait returns only after the event queue has handled what launch
            // queued before it.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
        }
    }

    private static PropertyEditorUI editorFor(PropertyDescriptor pDescriptor) {
        // The property goes into the default group of a descriptor with just this one property,
        // and the binding's bean is a plain Object.
        ContentDescriptor descriptor = new ContentDescriptorBuilder("com.example.story")
            .addPropertyGroup(new PropertyGroup("COM.DRASATIA.DEFAULT", Arrays.asList(pDescriptor))).toContentDescriptor();
        return new DefaultPropertyEditorFactory().createPropertyEditor(
            BindingFactory.createBindingFor(descriptor, pDescriptor, new Object()), new ResourceRecorder());
    }

    @Test
    public void theEditorIsTheOneAPlugInOrTheDescriptorsEditorStyleAsksFor() {
        SingleSelectionPropertyDescriptor<String> genre = new SingleSelectionPropertyDescriptor<String>("genre", String.class,
            Arrays.asList(new EnumerationOption("news", "News", null, null), new EnumerationOption("feature", "Feature", null, null)));
        assertTrue(editorFor(genre) instanceof SingleSelectionPropertyEditorUI);

        // Adding the module to the same descriptor changes the factory's choice on the next call.
        genre.addModule(new Module(Module.UI_MODULE_NAMESPACE, "editor-style", Collections.<String, String>emptyMap(), "radio",
                                   Collections.<Module>emptyList()));
        assertTrue(editorFor(genre) instanceof RadioButtonPropertyEditorUI);

        // FoobarPropertyEditorSpi, registered as a PropertyEditorSpi plug-in, edits "text/foo"
        PropertyDescriptor foo = new PropertyDescriptor("foo", String.class);
        foo.setMimetype("text/foo");
        // The plug-in's editor is an inner class of the SPI, so its enclosing class shows where it
        // came from.
        assertEquals(FoobarPropertyEditorSpi.class, editorFor(foo).getClass().getEnclosingClass());
    }
}
