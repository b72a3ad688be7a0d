package com.drasatia.studio.core.locking;

import com.drasatia.domain.Link;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.binding.ImagePropertyBinding;
import com.drasatia.studio.core.editors.DefaultPropertyEditorFactory;
import com.drasatia.studio.core.editors.xhtml.XHTMLEditorUI;
import com.drasatia.studio.core.editors.xhtml.XHTMLPropertyEditorUI;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.application.StandardDialogs;
import com.drasatia.swing.binding.Binding;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Builds the confirmation dialog shown before edits would be lost. Each binding with a simple
 * value is shown as a read-only preview with its label.
 */
public class DataLossDialogs {

    // class data

    private static final List<Class<?>> SIMPLE_TYPES = Arrays.asList(String.class, Boolean.class,
            Link.class, URI.class, Date.class);

    private DataLossDialogs() {
        // utility class - not instantiated
    }

    // class methods

    /**
     * Asks the user whether to discard changes to the specified binding or cancel the current
     * operation.
     * <p>
     * This method expects a <code>message</code> resource for the passed resource key whose first
     * argument is a placeholder for the label of the passed binding (or pTitle if it has no simple
     * editable value) and whose second argument is a placeholder for an explanatory blurb. The
     * subsequent arguments are taken from the pMessageArgs array.
     * 
     * @param pTitle
     *            the title to show if the binding has no simple editable value.
     * @param pBinding
     *            the binding whose changes may be lost, not null.
     * @param pResourceKey
     *            the resource key for the title, message and return button labels, not null.
     * @param pParent
     *            the component to use to scope the dialog, may be <code>null</code>.
     * @param pTitleArgs
     *            the array of arguments for placeholders in the title of the dialog, may be
     *            <code>null</code>.
     * @param pMessageArgs
     *            the array of arguments for placeholders in the message of the dialog, may be
     *            <code>null</code>.
     * @return the choice made by the user.
     * @throws IllegalArgumentException
     *             if pBinding or pResourceKey are null.
     */
    public static int showDialog(String pTitle, Binding pBinding, String pResourceKey,
            Component pParent, Object[] pTitleArgs, Object[] pMessageArgs) {
        Validate.notNull(pBinding, "Binding may not be null");
        // A single binding goes through the list variant, so both share the same checks and
        // layout.
        return showDialog(pTitle, Arrays.asList(pBinding), pResourceKey, pParent, pTitleArgs,
                pMessageArgs);
    }

    /**
     * Asks the user whether to discard changes to the specified bindings or cancel the current
     * operation.
     * <p>
     * This method expects a <code>message</code> resource for the passed resource key whose first
     * argument is a placeholder for the labels of the passed bindings (or pTitle if none of them
     * has a simple editable value), wrapped in an <code>em</code> tag, and whose second argument is
     * a placeholder for an explanatory blurb. The subsequent arguments are taken from the
     * pMessageArgs array.
     * 
     * @param pTitle
     *            the title to show if none of the bindings has a simple editable value.
     * @param pBindings
     *            the bindings whose changes may be lost, not null, not empty.
     * @param pResourceKey
     *            the resource key for the title, message and return button labels, not null.
     * @param pParent
     *            the component to use to scope the dialog, may be <code>null</code>.
     * @param pTitleArgs
     *            the array of arguments for placeholders in the title of the dialog, may be
     *            <code>null</code>.
     * @param pMessageArgs
     *            the array of arguments for placeholders in the message of the dialog, may be
     *            <code>null</code>.
     * @return the choice made by the user.
     * @throws IllegalArgumentException
     *             if pBindings is null, empty or contains null elements, or if pResourceKey is
     *             null.
     */
    public static int showDialog(String pTitle, List<? extends Binding> pBindings,
            String pResourceKey, Component pParent, Object[] pTitleArgs, Object[] pMessageArgs) {
        Validate.notNull(pBindings, "Bindings may not be null");
        Validate.notEmpty(pBindings, "Bindings may not be empty");
        Validate.noNullElements(pBindings, "Bindings may not contain null elements");
        Validate.notNull(pResourceKey, "ResourceKey may not be null");

        // Collects resources created by the preview editors. They are disposed once the dialog
        // returns.
        ResourceRecorder resourceRecorder = new ResourceRecorder();
        PropertyEditorFactory propertyEditorFactory = new DefaultPropertyEditorFactory();

        JPanel panel = new JPanel();
        // Columns are: 5px gap, right-aligned label (column 2), 5px gap, filling and growing
        // editor (column 4), 5px gap. Rows start empty and are appended as needed.
        PanelBuilder builder = new DefaultFormBuilder(new FormLayout("5px, r:p, 5px, f:p:g, 5px", ""), panel);
        // Top spacer row.
        builder.appendRow("5px");
        builder.nextRow();

        List<String> changedPropertyLabels = new ArrayList<>();
        for (Binding binding : pBindings) {
            if (binding instanceof AbstractPropertyBinding) {
                AbstractPropertyBinding pb = (AbstractPropertyBinding) binding;
                Class<?> type = pb.getPropertyDescriptor().getType();
                // The type must equal one of SIMPLE_TYPES exactly, since Class equality ignores
                // subclasses. Image bindings never get a preview.
                if (SIMPLE_TYPES.contains(type) && !(pb instanceof ImagePropertyBinding)) {
                    JComponent propertyEditorComponent = propertyEditorFactory.createPropertyEditor(pb,
                            resourceRecorder).getRootComponent();
                    // Text components stay enabled but read-only, so their content stays readable.
                    // Every other component is disabled.
                    SwingHelper.ComponentVisitor disableComponentVisitor = new SwingHelper.ComponentVisitor() {

                        @Override
                        public void visit(Component pComponent) {
                            if (pComponent instanceof JTextComponent) {
                                JTextComponent textComponent = (JTextComponent) pComponent;
                                textComponent.setEnabled(true);
                                textComponent.setEditable(false);
                            } else if (pComponent instanceof XHTMLEditorUI) {
                                XHTMLEditorUI editor = (XHTMLEditorUI) pComponent;
                                editor.setEnabled(true);
                                editor.setEditable(false);
                            } else {
                                pComponent.setEnabled(false);
                            }
                        }
                    };
                    SwingHelper.visitChildren(propertyEditorComponent, disableComponentVisitor, true);

                    // Multi-line editors get a scroll pane 75px high. A preferred width of 0 lets
                    // the growing column decide the width.
                    if (propertyEditorComponent instanceof JTextArea
                            || propertyEditorComponent instanceof XHTMLPropertyEditorUI) {
                        JScrollPane scrollPane = SwingHelper.scroll(propertyEditorComponent);
                        scrollPane.setPreferredSize(new Dimension(0, 75));
                        propertyEditorComponent = scrollPane;
                    }
                    // Each preview row is top-aligned and followed by a 5px spacer row.
                    builder.appendRow("t:p");
                    builder.setColumn(2);
                    builder.addLabel(pb.getPropertyDescriptor().getLabel());
                    builder.setColumn(4);
                    builder.add(propertyEditorComponent);
                    builder.nextRow();
                    builder.appendRow("5px");
                    builder.nextRow();

                    // Only previewed bindings are named in the message.
                    changedPropertyLabels.add(pb.getPropertyDescriptor().getLabel());
                }
            }
        }

        // Two slots are reserved ahead of the caller's arguments. For example, pMessageArgs {"x"}
        // gives {labels, blurb, "x"}.
        Object[] messageArgs = new Object[pMessageArgs == null ? 2 : pMessageArgs.length + 2];
        ResourceMap resourceMap = Application.getInstance().getContext().getResourceMap();
        if (changedPropertyLabels.isEmpty()) {
            // With no previews, pTitle fills the first slot. A null pTitle is concatenated as
            // "null".
            messageArgs[0] = "<em>" + pTitle + "</em>";
            messageArgs[1] = resourceMap.getString("com.drasatia.studio.core.locking.DataLossDialogs.blurb");
        } else {
            messageArgs[0] = "<em>" + StringUtils.join(changedPropertyLabels, ", ") + "</em>";
            // A different blurb is used when changed values are listed.
            messageArgs[1] = resourceMap.getString("com.drasatia.studio.core.locking.DataLossDialogs.blurb.changes");
        }
        if (pMessageArgs != null && pMessageArgs.length > 0) {
            System.arraycopy(pMessageArgs, 0, messageArgs, 2, pMessageArgs.length);
        }
        int answer = StandardDialogs.askForInput(pResourceKey, pParent, panel, pTitleArgs,
                messageArgs);
        resourceRecorder.disposeAll();

        return answer;
    }

}
