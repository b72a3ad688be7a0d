/*
 * Builds a metadata panel for a content editor. It picks from a property group the properties of
 * five fixed groups (general, dates, time control, authors, URL), creates one editor per property,
 * and lays them out in a five-column JGoodies form with a header for each group and a separator
 * between groups. Editors are created in initLayout through createPropertyEditor and placed by one
 * of three decorator strategies, chosen per property in getMetadataUIDecorator. Every decorator
 * writes into the shared mBuilder, so none may run before initLayout has created it. Each editor
 * is added to the resource recorder, which dispose empties, and time and author editors also
 * expose their labels through getLockLabels.
 */
package com.drasatia.studio.core.editors.metadata;

import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.PropertyGroup;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.binding.ListPropertyBinding;
import com.drasatia.studio.core.editors.AbstractContentEditor;
import com.drasatia.studio.core.editors.PropertyEditorSupport;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * The {@link MetadataUI} composes the different {@link DecorableMetadataUI}.
 *
 */
public final class MetadataUI
    implements UIInitSequence, Disposable
{

    /**
     * Gray foreground of the content-type title label; TimeMetadataUI uses the same value for its
     * field labels.
     */
    private static final Color LABEL_FRONT_COLOR = new Color(102, 102, 102);
    /**
     * Resolved once when the class loads; each title string below is read from it under
     * RESOURCE_PREFIX plus a component key.
     */
    private static final ResourceMap RESOURCE_MAP = Application.getInstance().getContext().getResourceMap();
    private static final String RESOURCE_PREFIX = "com.drasatia.studio.core.editors.metadata.MetadataUI.";

    private static final String GENERAL_TITLE = RESOURCE_MAP.getString(RESOURCE_PREFIX
        + "generalLabel.text");
    private static final String DATES_TITLE = RESOURCE_MAP.getString(RESOURCE_PREFIX
        + "datesLabel.text");
    private static final String TIME_CONTROL_TITLE = RESOURCE_MAP.getString(RESOURCE_PREFIX
        + "timeControlLabel.text");
    private static final String AUTHORS_TITLE = RESOURCE_MAP.getString(RESOURCE_PREFIX
        + "authorsLabel.text");
    private static final String URL_TITLE = RESOURCE_MAP.getString(RESOURCE_PREFIX + "urlLabel.text");
    private static final String CONTENT_TYPE_TITLE = RESOURCE_MAP.getString(RESOURCE_PREFIX
        + "contentTypeLabel.text");

    /**
     * Selectable display of the edited content descriptor's label, shown on the first row of the
     * General section.
     */
    private JTextComponent mContentTypeLabel;
    private JLabel mContentTypeTitle;
    /**
     * Source of the properties to show; only its descriptors that match the fixed lists in
     * initLayout get an editor.
     */
    private final PropertyGroup mPropertyGroup;
    /**
     * Created in initLayout and shared by all decorators and row helpers, which append rows at its
     * cursor and advance it, so rows appear in the order of the calls.
     */
    private DefaultFormBuilder mBuilder;
    /**
     * Receives every editor created here; time and default editors also get their own child
     * recorder from it.
     */
    private final ResourceRecorder mResourceRecorder;
    private AbstractContentEditor mContentEditor;
    private JPanel mRootPanel;
    private MetadataUIDecorator mUrlMetadataDecorator;
    private MetadataUIDecorator mDefaultUIDecorator;
    private MetadataUIDecorator mAuthorsUIDecorator;
    private final PropertyEditorSupport mPropertyEditorSupport;
    /**
     * Lock-status labels of time and author editors, keyed by binding; handed out live by
     * getLockLabels and cleared on dispose.
     */
    private Map<AbstractPropertyBinding, JLabel> mLockLabels;

    public MetadataUI(PropertyGroup pPropertyGroup, AbstractContentEditor pContentEditor,
        ResourceRecorder pResourceRecorder)
    {
        // Only the property group is checked; a null content editor fails with a
        // NullPointerException when its property editor support is read below.
        Validate.notNull(pPropertyGroup, "PropertyGroup for metadata may not be null.");
        mPropertyGroup = pPropertyGroup;
        mContentEditor = pContentEditor;
        mResourceRecorder = pResourceRecorder;
        mPropertyEditorSupport = mContentEditor.getPropertyEditorSupport();
        mLockLabels = new HashMap<AbstractPropertyBinding, JLabel>();

        // The decorators must exist before initLayout runs, since addPropertyRow hands every
        // editor to one of them.
        initializeMetadataDecorators();
        SwingHelper.initialize(this);
    }

    private void initializeMetadataDecorators()
    {
        // Layout for most properties: label in column 2, value in column 3, an optional edit
        // control in the 16px column 4, then a 3dlu gap row.
        mDefaultUIDecorator = new MetadataUIDecorator() {
            @Override
            public void decorate(DecorableMetadataUI pDecorableMetadataUI)
            {
                mBuilder.appendRow("p");
                mBuilder.setColumn(2);
                mBuilder.add(pDecorableMetadataUI.getLabel());
                mBuilder.setColumn(3);
                mBuilder.add(pDecorableMetadataUI.getRootComponent());
                JComponent editControl = pDecorableMetadataUI.getEditControl();
                if (editControl != null)
                {
                    mBuilder.setColumn(4);
                    mBuilder.add(editControl);
                }
                mBuilder.nextRow();
                mBuilder.appendRow("3dlu");
                mBuilder.nextRow();
            }
        };
        mAuthorsUIDecorator = new MetadataUIDecorator() {
            @Override
            public void decorate(DecorableMetadataUI pDecorableMetadataUI)
            {
                // Top-aligned row, so the label stays level with the first line when the authors
                // component is taller than one line.
                mBuilder.appendRow("t:p");
                mBuilder.setColumn(2);
                mBuilder.add(pDecorableMetadataUI.getLabel());
                mBuilder.setColumn(3);
                mBuilder.add(pDecorableMetadataUI.getRootComponent());
                // Unlike the default decorator, the edit control is added without a null check, so
                // the authors editor must supply one.
                mBuilder.setColumn(4);
                mBuilder.add(pDecorableMetadataUI.getEditControl());
                mBuilder.nextRow();
                mBuilder.appendRow("3dlu");
                mBuilder.nextRow();
            }
        };
        // Full-width layout for the display URI: no label, the value spans columns 2 to 4, and no
        // gap row follows.
        mUrlMetadataDecorator = new MetadataUIDecorator() {
            @Override
            public void decorate(DecorableMetadataUI pDecorableMetadataUI)
            {
                mBuilder.appendRow("p");
                mBuilder.setColumn(2);
                JComponent component = pDecorableMetadataUI.getRootComponent();
                // A preferred width of 0 keeps a long value from widening the form; the panel
                // keeps its content's height and gets its width from the columns it spans.
                JPanel panel = new JPanel(new BorderLayout()) { @Override public Dimension getPreferredSize()
                {
                    Dimension preferredSize = super.getPreferredSize();
                    return new Dimension(0, preferredSize.height);
                }
                };
                panel.add(component, BorderLayout.CENTER);
                // A span of 3 starting at column 2 covers columns 2, 3 and 4.
                mBuilder.append(panel, 3);
                mBuilder.nextRow();
            }
        };
    }

    public void initModels()
    {
    }

    public void initCommands()
    {
    }

    /**
     * Creates the root panel and the content-type row that initLayout places, so it must run
     * before initLayout.
     */
    public void initComponents()
    {
        mRootPanel = new JPanel();
        // Colors come from the current look and feel, so the opaque panel matches the platform's
        // panels.
        mRootPanel.setBackground(UIManager.getColor("Panel.background"));
        mRootPanel.setForeground(UIManager.getColor("Panel.foreground"));
        mRootPanel.setOpaque(true);

        mContentTypeTitle = new JLabel(CONTENT_TYPE_TITLE + ":");
        mContentTypeTitle.setForeground(LABEL_FRONT_COLOR);
        // Shows the label of the content descriptor being edited, not of the property group.
        mContentTypeLabel = ComponentFactory.getInstance().createSelectableLabel(
                mContentEditor.getContentDescriptor().getLabel(), false);
    }

    @Override
    public void dispose()
    {
        // The recorder may already be disposed elsewhere, so disposeAll is only called while it is
        // not; it holds every editor from createPropertyEditor.
        if (!mResourceRecorder.isDisposed())
        {
            mResourceRecorder.disposeAll();
        }
        mLockLabels.clear();
    }

    public void initListeners()
    {
    }

    public void initLayout()
    {
        // Fixed groups; the order of the lists and of the createPropertyEditors calls below sets
        // both the section order and the row order within a section.
        List<PropertyDescriptor> generalProperties = Arrays.asList(ContentDescriptorArchetypes.DISPLAY_ID,
                ContentDescriptorArchetypes.SOURCE, ContentDescriptorArchetypes.SOURCEID,
                ContentDescriptorArchetypes.PARENT);
        List<PropertyDescriptor> dateProperties = Arrays.asList(ContentDescriptorArchetypes.CREATE_DATE,
                ContentDescriptorArchetypes.LAST_MODIFIED_DATE, ContentDescriptorArchetypes.PUBLISHED_DATE);
        List<PropertyDescriptor> timeControlProperties = Arrays.asList(ContentDescriptorArchetypes.ACTIVATE_DATE,
                ContentDescriptorArchetypes.EXPIRE_DATE);
        List<PropertyDescriptor> authorProperties = Arrays.asList(ContentDescriptorArchetypes.AUTHORS,
                ContentDescriptorArchetypes.CREATED_BY);
        List<PropertyDescriptor> urlProperties = Arrays.asList(ContentDescriptorArchetypes.DISPLAY_URI);

        // Working copy: createPropertyEditors removes each descriptor it uses, so a descriptor
        // listed in two groups gets one editor, in the first group, and the group's own list is
        // not modified here.
        List<PropertyDescriptor> propertyDescriptors = new ArrayList<PropertyDescriptor>(mPropertyGroup.getPropertyDescriptors());
        List<DecorableMetadataUI> generalEditors = createPropertyEditors(
                generalProperties, propertyDescriptors);
        List<DecorableMetadataUI> dateEditors = createPropertyEditors(dateProperties,
                propertyDescriptors);
        List<DecorableMetadataUI> timeControlEditors = createPropertyEditors(
                timeControlProperties, propertyDescriptors);
        List<DecorableMetadataUI> authorEditors = createPropertyEditors(authorProperties,
                propertyDescriptors);
        List<DecorableMetadataUI> urlEditors = createPropertyEditors(urlProperties,
                propertyDescriptors);

        // Five columns: a 3dlu margin, a label column and a value column that share extra width 39
        // to 61, a 16px column for edit controls, and a closing 3dlu margin.
        mBuilder = new DefaultFormBuilder(new FormLayout(
                "3dlu, l:49dlu:g(.39), l:85dlu:g(.61), l:16px, 3dlu"), mRootPanel);

        // The General section is shown even with no general property present, because it also
        // holds the content-type row.
        addPropertyHeader(new JLabel(GENERAL_TITLE));

        mBuilder.appendRow("p");
        mBuilder.setColumn(2);
        mBuilder.add(mContentTypeTitle);
        mBuilder.setColumn(3);
        mBuilder.add(mContentTypeLabel);
        mBuilder.nextRow();

        mBuilder.appendRow("3dlu");
        mBuilder.nextRow();

        addPropertyRow(generalEditors);

        // The other sections, each with its separator, appear only when at least one of their
        // properties is in the group.
        if (!dateEditors.isEmpty())
        {
            addComponentSeparator();
            addPropertyHeader(new JLabel(DATES_TITLE));
            addPropertyRow(dateEditors);
        }
        if (!timeControlEditors.isEmpty())
        {
            addComponentSeparator();
            addPropertyHeader(new JLabel(TIME_CONTROL_TITLE));
            addPropertyRow(timeControlEditors);
        }
        if (!authorEditors.isEmpty())
        {
            addComponentSeparator();
            addPropertyHeader(new JLabel(AUTHORS_TITLE));
            addPropertyRow(authorEditors);
        }
        if (!urlEditors.isEmpty())
        {
            addComponentSeparator();
            addPropertyHeader(new JLabel(URL_TITLE));
            addPropertyRow(urlEditors);
        }
    }

    private void addPropertyHeader(JLabel pHeaderLabel)
    {
        // Header in the label column, followed by a 3dlu gap row before the section's first
        // property.
        mBuilder.appendRow("p");
        mBuilder.setColumn(2);
        mBuilder.add(pHeaderLabel);
        mBuilder.nextRow();
        mBuilder.appendRow("3dlu");
        mBuilder.nextRow();
    }

    private void addComponentSeparator()
    {
        // The separator starts at the margin column and spans all 5 columns; the empty text gives
        // a plain line.
        mBuilder.appendRow("p");
        mBuilder.setColumn(1);
        mBuilder.addSeparator("", 5);
        mBuilder.nextRow();
    }

    /**
     * Returns editors in the order of pPropertyDescriptorList, not of the group, matching by
     * equals and removing each match from pPropertyDescriptors. Example: with a group holding
     * PARENT, DISPLAY_ID and CREATE_DATE, the general list yields editors for DISPLAY_ID then
     * PARENT and leaves only CREATE_DATE for the date list.
     */
    private List<DecorableMetadataUI> createPropertyEditors(
        List<PropertyDescriptor> pPropertyDescriptorList,
        List<PropertyDescriptor> pPropertyDescriptors)
    {
        List<DecorableMetadataUI> editors = new ArrayList<DecorableMetadataUI>();

        for (PropertyDescriptor propertyDescriptor : pPropertyDescriptorList)
        {
            if (pPropertyDescriptors.contains(propertyDescriptor))
            {
                editors.add(createPropertyEditor(propertyDescriptor));
                pPropertyDescriptors.remove(propertyDescriptor);
            }
        }
        return editors;
    }

    private void addPropertyRow(List<DecorableMetadataUI> pPropertyEditorUIs)
    {
        for (DecorableMetadataUI editorUI : pPropertyEditorUIs)
        {
            // The decorator depends on the editor's own descriptor, not on the section the editor
            // was listed in.
            MetadataUIDecorator metadataUIDecorator = getMetadataUIDecorator(editorUI.getPropertyDescriptor());
            metadataUIDecorator.decorate(editorUI);
        }
    }

    private MetadataUIDecorator getMetadataUIDecorator(PropertyDescriptor pPropertyDescriptor)
    {
        // Default unless the descriptor equals DISPLAY_URI or AUTHORS.
        MetadataUIDecorator uiDecorator = mDefaultUIDecorator;
        if (ContentDescriptorArchetypes.DISPLAY_URI.equals(pPropertyDescriptor))
        {
            uiDecorator = mUrlMetadataDecorator;
        }
        else if (ContentDescriptorArchetypes.AUTHORS.equals(pPropertyDescriptor))
        {
            uiDecorator = mAuthorsUIDecorator;
        }
        return uiDecorator;
    }

    private DecorableMetadataUI createPropertyEditor(
        PropertyDescriptor pPropertyDescriptor)
    {
        // The binding is made for the content descriptor's own descriptor of the same name, not
        // for the archetype passed in.
        AbstractPropertyBinding binding = mPropertyEditorSupport.createPropertyBinding(
                mContentEditor.getContentDescriptor().getPropertyDescriptor(
                    pPropertyDescriptor.getName()));
        DecorableMetadataUI metadataEditorUI;

        // Of the date properties only published, activate and expire dates get the popup editor;
        // create and last-modified dates fall through to the default editor.
        if (pPropertyDescriptor.equals(ContentDescriptorArchetypes.PUBLISHED_DATE)
            || pPropertyDescriptor.equals(ContentDescriptorArchetypes.ACTIVATE_DATE)
            || pPropertyDescriptor.equals(ContentDescriptorArchetypes.EXPIRE_DATE))
        {
            metadataEditorUI = new TimeMetadataUI(binding,
                    mResourceRecorder.createChild());
            // Lock labels are recorded only for time and author editors.
            mLockLabels.put(binding, metadataEditorUI.getLabel());
        }
        else if (pPropertyDescriptor.equals(ContentDescriptorArchetypes.AUTHORS))
        {
            // Requires the AUTHORS binding to be a ListPropertyBinding, otherwise the cast throws
            // ClassCastException; this editor gets the recorder itself, not a child.
            metadataEditorUI = new AuthorsMetadataUI((ListPropertyBinding) binding,
                    mResourceRecorder);
            mLockLabels.put(binding, metadataEditorUI.getLabel());
        }
        else
        {
            metadataEditorUI = new DefaultMetadataUI(binding,
                    mResourceRecorder.createChild());
        }

        // Added to the recorder that dispose later empties through disposeAll.
        mResourceRecorder.add(metadataEditorUI);
        return metadataEditorUI;
    }

    public void initState()
    {
    }

    @Override
    public JComponent getRootComponent()
    {
        // Null until initComponents has run.
        return mRootPanel;
    }

    /**
     * @return mLockLabels The labels that represent the rendering of lock
     *         status for this UI.
     */
    public Map<AbstractPropertyBinding, JLabel> getLockLabels()
    {
        // Returns the field itself, so callers see later additions and the clearing done by
        // dispose.
        return mLockLabels;
    }

    /**
     * Strategy for placing one editor into the form; implementations share mBuilder and append
     * rows at its current position.
     */
    private static interface MetadataUIDecorator
    {
        void decorate(DecorableMetadataUI pDecorableMetadataUI);
    }
}
