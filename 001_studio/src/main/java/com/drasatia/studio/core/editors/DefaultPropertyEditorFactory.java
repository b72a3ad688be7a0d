/*
 * Builds the editor for a property binding. createPropertyEditor opens a child recorder and hands
 * it to createEditor. createEditor asks the plug-ins first, then walks an ordered chain of checks
 * in which the first match wins: binding classes, then descriptor kinds, then value types, with
 * plain text as the fallback. Container editors such as list, map, summary and XHTML editors
 * receive this factory, so the editors they build for nested fields each get their own child
 * recorder in turn.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.domain.ListPropertyDescriptor;
import com.drasatia.domain.MultipleSelectionPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.SingleSelectionPropertyDescriptor;
import com.drasatia.domain.collection.CollectionPropertyDescriptor;
import com.drasatia.module.Module;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.binding.ContentSummaryBinding;
import com.drasatia.studio.core.binding.DatePropertyBinding;
import com.drasatia.studio.core.binding.ImagePropertyBinding;
import com.drasatia.studio.core.binding.IndexPagePropertyBinding;
import com.drasatia.studio.core.binding.ListPropertyBinding;
import com.drasatia.studio.core.binding.MapPropertyBinding;
import com.drasatia.studio.core.binding.SchedulePropertyBinding;
import com.drasatia.studio.core.binding.XHTMLPropertyBinding;
import com.drasatia.studio.core.editors.collection.CollectionPropertyEditorUI;
import com.drasatia.studio.core.editors.related.ContentSummaryListPropertyEditorUI;
import com.drasatia.studio.core.editors.schedule.SchedulePropertyEditorUI;
import com.drasatia.studio.core.editors.state.StatePropertyEditorUI;
import com.drasatia.studio.core.editors.summary.DefaultContentSummaryPropertyEditorUI;
import com.drasatia.studio.core.editors.summary.GalleryContentSummaryPropertyEditorUI;
import com.drasatia.studio.core.editors.summary.SimpleContentSummaryPropertyEditorUI;
import com.drasatia.studio.core.editors.xhtml.XHTMLPropertyEditorUI;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.studio.editors.spi.PropertyEditorSpi;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * The factory every field editor comes from. A {@link PropertyEditorSpi} plug-in that supports the
 * property descriptor makes its editor; otherwise the editor follows the binding and the
 * descriptor: its kind, its value type and its {@code ui:editor-style} module, which picks a variant:
 * <ul>
 * <li>a selection: "radio" gives radio buttons instead of a combo box;</li>
 * <li>a map: "flowing" lays its fields out in a row, "summary" shows only its first
 * fields; else they stand one below the other;</li>
 * <li>a content summary: "gallery" shows it as in a gallery, "summary" shows only
 * its title (as does a summary of a type without summary fields); else its fields.</li>
 * </ul>
 * A value of another type is edited as text. Each editor gets a recorder of its own, a child of
 * the one it is created with.
 */
public class DefaultPropertyEditorFactory implements PropertyEditorFactory {

    /**
     * Element name, in the UI hints namespace, of the module whose text content names the editor
     * style.
     */
    static final String EDITOR_STYLE = "editor-style";

    /**
     * Compared exactly with the module content, with no trimming and no case folding.
     */
    static final String RADIO = "radio";

    static final String FLOWING = "flowing";

    /**
     * Filled once in the constructor; the first plug-in in ServiceLoader order that supports a
     * descriptor wins.
     */
    private final List<PropertyEditorSpi> mPropertyEditorSpis = new ArrayList<PropertyEditorSpi>();

    public DefaultPropertyEditorFactory() {
        // ServiceLoader finds the implementations listed under META-INF/services, using the thread
        // context class loader.
        for (PropertyEditorSpi spi : ServiceLoader.load(PropertyEditorSpi.class)) {
            mPropertyEditorSpis.add(spi);
        }
    }

    public PropertyEditorUI createPropertyEditor(AbstractPropertyBinding pBinding, ResourceRecorder pResourceRecorder) {
        // The child recorder exists before the editor is built, so nested editors record into it;
        // the editor itself is then added to it as well.
        ResourceRecorder resourceRecorder = pResourceRecorder.createChild();
        PropertyEditorUI editorUI = createEditor(pBinding, resourceRecorder);
        resourceRecorder.add(editorUI);
        return editorUI;
    }

    private PropertyEditorUI createEditor(AbstractPropertyBinding pBinding, ResourceRecorder pResourceRecorder) {
        PropertyDescriptor descriptor = pBinding.getPropertyDescriptor();
        Class<?> type = descriptor.getType();

        // Plug-ins take precedence over every built-in choice, including the specialised editors
        // chosen by binding class below.
        for (PropertyEditorSpi spi : mPropertyEditorSpis) {
            if (spi.supports(descriptor)) {
                return spi.createPropertyEditor(pBinding, pResourceRecorder);
            }
        }

        if (pBinding instanceof ImagePropertyBinding) {
            return new ImagePropertyEditorUI((ImagePropertyBinding) pBinding);
        } else if (pBinding instanceof IndexPagePropertyBinding) {
            return new IndexPagePropertyEditorUI((IndexPagePropertyBinding) pBinding, pResourceRecorder, this);
        } else if (pBinding instanceof XHTMLPropertyBinding) {
            return new XHTMLPropertyEditorUI((XHTMLPropertyBinding) pBinding, pResourceRecorder, this);
        } else if (pBinding instanceof ListPropertyBinding) {
            // Assumes a list binding has a ListPropertyDescriptor. A list whose elements are
            // content summaries gets the related-content list editor; any other element type gets
            // the generic list editor.
            if (((ListPropertyDescriptor) descriptor).getElementDescriptor().getType().equals(ContentSummary.class)) {
                return new ContentSummaryListPropertyEditorUI((ListPropertyBinding) pBinding, pResourceRecorder, this);
            }
            return new ListPropertyEditorUI((ListPropertyBinding) pBinding, pResourceRecorder, this);
        } else if (pBinding instanceof MapPropertyBinding) {
            // The flowing style is checked first, so a descriptor that is both flowing and a
            // summary gets the flowing layout.
            if (isEditorStyle(descriptor, FLOWING)) {
                return new FlowingMapPropertyEditorUI((MapPropertyBinding) pBinding, pResourceRecorder, this);
            } else if (PropertyEditorSupport.isSummary(descriptor)) {
                return new MaxNumberMapPropertyEditorUI((MapPropertyBinding) pBinding, pResourceRecorder, this);
            }
            return new VerticalMapPropertyEditorUI((MapPropertyBinding) pBinding, pResourceRecorder, this);
        } else if (pBinding instanceof ContentSummaryBinding) {
            ContentSummaryBinding binding = (ContentSummaryBinding) pBinding;
            // The gallery style wins over summary. A content type without a summary descriptor
            // also falls to the simple editor, which shows only the title.
            if (PropertyEditorSupport.isGallery(descriptor)) {
                return new GalleryContentSummaryPropertyEditorUI(binding, pResourceRecorder, this);
            } else if (PropertyEditorSupport.isSummary(descriptor)
                       || binding.getContentDescriptor().getSummaryDescriptor() == null) {
                return new SimpleContentSummaryPropertyEditorUI(binding, pResourceRecorder, this);
            }
            return new DefaultContentSummaryPropertyEditorUI(binding, pResourceRecorder, this);
        } else if (pBinding instanceof SchedulePropertyBinding) {
            return new SchedulePropertyEditorUI(pBinding, pResourceRecorder);
        } else if (pBinding instanceof DatePropertyBinding) {
            return new DateTimePropertyEditorUI((DatePropertyBinding) pBinding, pResourceRecorder);
        } else if (descriptor instanceof CollectionPropertyDescriptor) {
            return new CollectionPropertyEditorUI(pBinding, pResourceRecorder);
        } else if (type.equals(com.drasatia.abdera.vaext.State.class)) {
            return new StatePropertyEditorUI(pBinding, pResourceRecorder);
        } else if (type.equals(Boolean.class)) {
            return new BooleanPropertyEditorUI(pBinding, pResourceRecorder);
        } else if (descriptor instanceof MultipleSelectionPropertyDescriptor) {
            return new MultiSelectionPropertyEditorUI(pBinding);
        } else if (descriptor instanceof SingleSelectionPropertyDescriptor) {
            if (isEditorStyle(descriptor, RADIO)) {
                return new RadioButtonPropertyEditorUI(pBinding, pResourceRecorder);
            }
            return new SingleSelectionPropertyEditorUI(pBinding);
        } else if (Number.class.isAssignableFrom(type)) {
            return new NumberPropertyEditorUI(pBinding, pResourceRecorder);
        } else if (type.equals(URI.class)) {
            return new URIPropertyEditorUI(pBinding, pResourceRecorder);
        } else if (type.equals(Link.class)) {
            return new LinkPropertyEditorUI(pBinding);
        }
        return new TextPropertyEditorUI(pBinding);
    }

    private static boolean isEditorStyle(PropertyDescriptor pDescriptor, String pStyle) {
        // Only the first editor-style module is read, and a module with null content never matches
        // a style.
        Module module = pDescriptor.getModule(Module.UI_MODULE_NAMESPACE, EDITOR_STYLE);
        return module != null && pStyle.equals(module.getContent());
    }
}
