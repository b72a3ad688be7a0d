/*
 * Builds a read-only panel for one list teaser inside the index page editor. initLayout lays out a
 * single growing form column with a labelled link to the list. When the list teaser holds a
 * teaser, it adds a labelled link to that teaser's content, followed by a label and a read-only
 * editor for each remaining summary property. Both links open their URI through the studio's
 * content editor container. The editor exposes no root binding, no options binding and an empty
 * binding list, and writeTo does nothing, so nothing entered here reaches the root group.
 */
package com.drasatia.studio.core.index;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorBuilder;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.domain.Property;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.index.Group;
import com.drasatia.domain.index.ListTeaser;
import com.drasatia.domain.index.Teaser;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.binding.BindingFactory;
import com.drasatia.studio.core.binding.MapPropertyBinding;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.binding.Binding;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.CompositeBinding;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.undo.UndoManager;

import org.jdesktop.swingx.JXHyperlink;

/**
 * Displays a {@code ListTeaser}: a link to its list and, if the list teaser
 * holds a teaser, a link to that teaser's content together with a read-only
 * view of its summary properties. The element being shown is the
 * {@code ListTeaser} displayed in the tree; writing back is not supported.
 */
public final class ListTeaserEditor extends ElementEditor<ListTeaser> {

    public ListTeaserEditor(IndexPageTreeModel pIndexPageTreeModel, Property<ListTeaser> pElement,
        UndoManager pUndoManager, ResourceRecorder pResourceRecorder, PropertyEditorFactory pPropertyEditorFactory) {
        super(pIndexPageTreeModel, pElement, pUndoManager, pResourceRecorder, pPropertyEditorFactory);
        SwingHelper.initialize(this);
    }

    @Override
    protected ContentSummary createContent() {
        // The summary returned here is built from fixed literals except for the link text, which
        // is the list teaser's descriptor label.
        ContentDescriptor descriptor = new ContentDescriptorBuilder("dummy").setLabel("dummay").toContentDescriptor();
        String label = ((ListTeaser) mOriginalValue.getValue()).getDescriptor().getLabel();

        return new ContentSummary(descriptor, new Link(URI.create(""), "relation", "text/html", label));
    }

    @Override
    protected MapPropertyBinding createOptionsBinding() {
        return null;
    }

    @Override
    public void initCommands() {
        // noop
    }

    @Override
    public void initLayout() {
        setLayout(new BorderLayout());

        // One column that fills and grows; the two starting rows hold the list link's label and
        // the list link, and every later row is appended just before something is added to it.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("f:0:g", "f:p,f:p"));

        String listName = ((ListTeaser) mOriginalValue.getValue()).getName();
        JXHyperlink listHyperLink = new JXHyperlink(new FollowHyperLinkAction(((ListTeaser) mOriginalValue.getValue())
            .getListURI()));
        // A list without a name falls back to a default text from the resource map.
        listHyperLink.setText(listName == null ? mResourceMap.getString(
            "com.drasatia.studio.core.index.ListTeaserViewer.ListLink.default", new Object[0]) : listName);

        JLabel listLinkLabel = new JLabel();
        // The name lets the resource map supply this label's text when initState injects
        // components.
        listLinkLabel.setName("com.drasatia.studio.core.index.ListTeaserViewer.ListLink.label");
        listLinkLabel.setLabelFor(listHyperLink);
        builder.add(listLinkLabel);
        builder.nextLine();
        builder.add(listHyperLink);
        builder.nextLine();

        // Without a teaser the form ends after the list link.
        Teaser teaser = ((ListTeaser) mOriginalValue.getValue()).getTeaser();
        if (teaser != null) {
            JXHyperlink hyperLink = new JXHyperlink(new FollowHyperLinkAction(teaser.getSummary().getContentLink()
                .getHref()));
            JLabel contentLinkLabel = new JLabel();
            contentLinkLabel.setName("com.drasatia.studio.core.index.ListTeaserViewer.ContentLink.label");
            contentLinkLabel.setLabelFor(hyperLink);
            // Each row is appended before its add call because the layout declared only two rows.
            builder.appendRow("f:p");
            builder.add(contentLinkLabel);
            builder.nextLine();
            builder.appendRow("f:p");
            builder.add(hyperLink);
            builder.nextLine();
            ContentDescriptor summaryDescriptor = teaser.getDescriptor().getSummaryDescriptor();
            PropertyDescriptor summaryTitleProperty = summaryDescriptor.getTitleProperty();
            // Without a title property in the summary descriptor, the hyperlink keeps whatever
            // text its action gives it.
            if (summaryTitleProperty != null) {
                hyperLink.setText((String) teaser.getSummary().getProperty(summaryTitleProperty));
            }

            // Each remaining summary property takes two rows, label then editor; for example, a
            // summary with a title and two plain properties ends with 2 + 2 + 4 = 8 rows.
            for (PropertyDescriptor propertyDescriptor : teaser.getSummary().getDescriptor()) {
                if (ContentDescriptor.isContentSummaryList(propertyDescriptor)) {
                    // content summary lists are not shown
                    continue;
                }

                // Compared by name, so the title property is left out of this loop even when its
                // descriptor is a different instance.
                if (summaryTitleProperty != null && propertyDescriptor.getName().equals(summaryTitleProperty.getName())) {
                    // Already handled in the hyperlink above.
                    continue;
                }

                builder.appendRow("f:p");

                // create the ui
                AbstractPropertyBinding propertyBinding = createPropertyBinding(propertyDescriptor);
                PropertyEditorUI editorUI = createPropertyEditor(propertyBinding);
                JLabel propertyLabel = new JLabel(propertyDescriptor.getLabel() + ":");
                builder.add(propertyLabel);
                builder.nextLine();
                editorUI.getRootComponent().setOpaque(false);
                builder.appendRow("f:p");
                builder.add(editorUI.getRootComponent());

                // The binding is first bound to the summary's current value and then marked read
                // only, so the editor shows the value without accepting changes.
                propertyBinding.bind(teaser.getSummary().getProperty(propertyDescriptor));
                propertyBinding.setReadOnly(true);

                builder.nextLine();
            }
        }

        JLabel titleLabel = new JLabel(mResourceMap
            .getString("com.drasatia.studio.core.index.ListTeaserViewer.title", new Object[0]));
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        titleLabel.setBorder(Borders.DLU2_BORDER);
        // The bold title sits above the form, and the form scrolls in the centre with 5 pixels of
        // space on the left and right.
        add(titleLabel, BorderLayout.NORTH);

        JPanel formPanel = builder.getPanel();
        formPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        add(SwingHelper.scroll(formPanel), BorderLayout.CENTER);
    }

    private PropertyEditorUI createPropertyEditor(AbstractPropertyBinding pPropertyBinding) {
        // The editor's own binding drives the colour of a right-aligned label named after the
        // property.
        PropertyEditorUI result = mPropertyEditorFactory.createPropertyEditor(pPropertyBinding, mResourceRecorder);
        final JLabel parent =
                new JLabel(result.getPropertyDescriptor().getLabel() + " :", JLabel.RIGHT);
        parent.setName(result.getPropertyDescriptor().getName() + ".label");
        parent.setLabelFor(result.getRootComponent());
        parent.setOpaque(true);

        result.getBinding().addBindingListener(new BindingListener<Object>() {

            @Override
            public void bindingUpdated(BindingEvent<Object> pEvent) {
                // Red while the state is invalid, blue for a valid modification, and the look and
                // feel's label colour otherwise.
                parent.setForeground(pEvent.getNewState().isValid()
                        ? pEvent.getNewState().isModification() ? Color.BLUE : UIManager.getColor("Label.foreground")
                        : Color.RED);
            }
        });

        return result;
    }

    /**
     * @param pPropertyDescriptor
     *            the property descriptor of the teaser to create the property
     *            binding for.
     * @return a property binding able to handle data for that specific teaser.
     */
    private AbstractPropertyBinding createPropertyBinding(PropertyDescriptor pPropertyDescriptor) {
        // Only valid once the list teaser holds a teaser, which initLayout checks before calling
        // this; the binding is built against the teaser summary's descriptor and is handed
        // mOriginalValue.
        return BindingFactory.createBindingFor(((ListTeaser) mOriginalValue.getValue()).getTeaser().getSummary()
            .getDescriptor(), pPropertyDescriptor, mOriginalValue);
    }

    @Override
    public void initState() {
        super.initState();
        // The resource map fills in resources for components by their names, such as the labels
        // named in initLayout.
        mResourceMap.injectComponents(getRootComponent());
    }

    @Override
    public CompositeBinding<Object> getRootBinding() {
        // Null root binding and an empty binding list: the property bindings made in initLayout
        // are not returned from either method.
        return null;
    }

    @Override
    protected List<Binding> getAllBindings() {
        return Collections.emptyList();
    }

    /**
     * Follows a hyperlink either referring to a list or an element.
     */
    private static class FollowHyperLinkAction extends ConfiguredAction {
        private final URI mURI;

        public FollowHyperLinkAction(URI pURI) {
            // Both links use the same resource key for the action; the link text is set separately
            // where a name or title is known.
            super("com.drasatia.studio.core.index.ListTeaserViewer.ContentLink.default");
            this.mURI = pURI;
        }

        @Override
        public void actionPerformed(ActionEvent pEvent) {
            // Opens the stored URI, list or content, in the content editor container.
            ContentStudio.getInstance().getContentEditorContainer().open(mURI, null);
        }
    }

    @Override
    protected com.drasatia.domain.index.ListTeaser copyElement(com.drasatia.domain.index.ListTeaser pListTeaser) {
        // Copies through the ListTeaser copy constructor.
        return new com.drasatia.domain.index.ListTeaser(pListTeaser);
    }

    /**
     * Nothing is written back, so changes never reach the root group.
     */
    @Override
    public void writeTo(Group pRootGroup, boolean pIgnoreInvalid) {
        // noop
    }

}
