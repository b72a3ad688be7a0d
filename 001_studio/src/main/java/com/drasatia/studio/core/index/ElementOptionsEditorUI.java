package com.drasatia.studio.core.index;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorBuilder;
import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.Property;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.PropertyGroup;
import com.drasatia.domain.index.Area;
import com.drasatia.domain.index.Element;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.binding.BindingFactory;
import com.drasatia.studio.core.binding.MapPropertyBinding;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.util.Arrays;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;

import org.apache.commons.lang.Validate;

/** 
 * Base class for group and teaser option editors. 
 */
public abstract class ElementOptionsEditorUI implements UIInitSequence {
    /** The JPanel where the properties will be laid out in two columns	 */
    private JPanel mRootPanel;
    /** The property which holds the values and the bindings to write */
    protected Property<? extends Element> mProperty;
    
    /** Bindings built against options which apply to element */
    protected MapPropertyBinding mAreaOptionsBinding;
    /** Recorder shared with caller */
    protected final ResourceRecorder mRecorder;
    /** Factory used when building the descriptors */
    protected final PropertyEditorFactory mPropertyEditorFactory;

    /**
     * Constructs a new ElementOptionsEditorUI instance.
     * @param pProperty the property which hold the group instance to use to bind to
     * @param pRecorder the recorder to use for loading resources
     * @param pPropertyEditorFactory PropertyEditor factory
     */
    public ElementOptionsEditorUI(
            final Property<? extends Element> pProperty, 
            final ResourceRecorder pRecorder, 
            final PropertyEditorFactory pPropertyEditorFactory) {

        // All three arguments are required. Validate throws IllegalArgumentException for a null.
        Validate.notNull(pProperty, "Property may not be null");
        Validate.notNull(pRecorder, "Recorder may not be null");
        Validate.notNull(pPropertyEditorFactory, "PropertyEditor factory may not be null");

        mRecorder = pRecorder.createChild();
        mProperty = pProperty;
        mPropertyEditorFactory = pPropertyEditorFactory;

        // Built in the constructor, before any init step, so subclasses can rely on it during
        // initialization. It is null when the element has no parent area.
        mAreaOptionsBinding = createAreaOptionsBinding();
    }
    /**
     * Returns the root component for the editor ui.
     * @return the root component for the editor ui
     */
    public JComponent getRootComponent() {
        return mRootPanel;
    }

    /**
     * Initializes components by creating the root panel.
     */
    public void initComponents() {
    	// getRootComponent returns null until this runs, and initLayout adds into this panel, so
    	// initComponents must come first.
    	mRootPanel = new JPanel();
    }

    /**
     * Initializes the commands. Does nothing by default.
     */
    public void initCommands() {
    }

    /**
     * Initializes the listeners. Does nothing by default.
     */
    public void initListeners() {
    }

    /**
     * Initializes the properties
     */
    public void initModels() {
        // The returned map is discarded. The call only runs the subclass's getOptionsDescriptor.
        getOptionsDescriptor();
    }

    /**
     * Returns a map of instantiated options properties.
     * Note that this will be called multiple times so the
     * best option is to keep option bindings
     * because the options might shift during editor
     * runtime.
     * @return a map of PropertyDescriptors
     */
    protected abstract Map<String, AbstractPropertyBinding> getOptionsDescriptor();

    /**
     * Initializing layout of the options fields.
     * Properties will be rendered in a two column format.
     */
    public void initLayout() {

        final Map<String, AbstractPropertyBinding> optionsDescriptorMap = getOptionsDescriptor();

        // Three columns: right-aligned labels 50dlu wide, a 3dlu gap, and an editor column that
        // fills and grows. Layout starts with one preferred-height row.
        final PanelBuilder pb = new PanelBuilder(new FormLayout("right:50dlu,3dlu,f:0:g"), mRootPanel);
        pb.appendRow("f:p");
        for (final AbstractPropertyBinding binding : optionsDescriptorMap.values()) {

            final PropertyEditorUI ui = mPropertyEditorFactory.createPropertyEditor(binding, mRecorder);
            final JLabel label = new JLabel(binding.getPropertyDescriptor().getLabel());

            label.setLabelFor(ui.getRootComponent());
            label.setToolTipText(binding.getPropertyDescriptor().getLabel());
            pb.add(label);
            // Skips the gap column so the editor lands in the third column.
            pb.nextColumn(2);

            //Very simple fix to bound text areas and to keep the other
        	// components from being too obtrusive
            if(ui.getRootComponent() instanceof JTextArea) {
                ui.getRootComponent().setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
            }
        	pb.add(ui.getRootComponent());
        	// Each option adds a 2dlu spacer row and a fresh row for the next pair. So n options
        	// give 2n+1 rows: 3 options give 7 rows, the last one empty.
        	pb.appendRow("f:2dlu");
        	pb.nextLine();
        	pb.appendRow("f:p");
        	pb.nextLine();

        }
    }

    /**
     * Binds the bindings to inividual properties
     */
    public void initState() {
        // getRootBinding returns mAreaOptionsBinding, so binding happens only when the element had
        // a parent area.
        if(getRootBinding() != null) {
            mAreaOptionsBinding.bind(mProperty.getOptions());
        }
    }

    /**
     * Returns a binding which will be the root binding which will
     * be persisted to the teaser options.
     * @return a binding which will be the root binding
     */
    protected MapPropertyBinding createAreaOptionsBinding() {
        // Returns null when there is no property or the element has no parent area, so callers
        // must check for null.
        if(mProperty == null) {
            return null;
        }
        // The property must hold an element. A null value throws here.
        final Area parent = mProperty.getValue().getParent();
        if(parent == null) {
            return null;
        }
        final MapPropertyDescriptor optionPropertyDescriptors = parent.getDescriptor().getOptionPropertyDescriptor();
        return createFakeMapPropertyBinding(mProperty, optionPropertyDescriptors);
    }

    /**
     * Returns the root binding reference
     * @return the root binding
     */
    protected MapPropertyBinding getAreaOptionsBinding() {
        return mAreaOptionsBinding;
    }

    /**
     * Returns the binding which is rooted to the map of the current client property
     * @return the bined property
     */
    public MapPropertyBinding getRootBinding() {
       return mAreaOptionsBinding;
    }

    /**
     * Builds a ContentDescriptor which resembles the one used by maps etc to edit
     * healthy properties. Needed to build the binding against the properties.
     * @param pContext context the binding is built against
     * @param pOptionPropertyDescriptor map for the options
     * @return a new MapPropertyBinding for supplied descriptor
     */
    protected final MapPropertyBinding createFakeMapPropertyBinding(
            final Object pContext, 
            final MapPropertyDescriptor pOptionPropertyDescriptor) {

        //The ContentDescriptor with a dummy name
        final ContentDescriptor cd = new ContentDescriptorBuilder("dummy")
                .setLabel("dummay")
                .addPropertyGroup(new PropertyGroup("COM.DRASATIA.DEFAULT", Arrays.asList((PropertyDescriptor)pOptionPropertyDescriptor)))
                .setTitleDescriptor(pOptionPropertyDescriptor.getName())
                .toContentDescriptor();

        // The wrapper descriptor holds only the single map property, so that BindingFactory can
        // build a binding for it. The cast expects a map binding back for a map descriptor.
        return (MapPropertyBinding) BindingFactory.createBindingFor(cd, pOptionPropertyDescriptor, pContext);
    }
}
