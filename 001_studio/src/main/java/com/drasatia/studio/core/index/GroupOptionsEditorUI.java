package com.drasatia.studio.core.index;

import com.drasatia.domain.Property;
import com.drasatia.domain.index.Element;
import com.drasatia.domain.index.Group;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.binding.MapPropertyBinding;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Option editor for group elements, showing inherited area options
 * together with the group's own options.
 */
public class GroupOptionsEditorUI extends ElementOptionsEditorUI implements UIInitSequence {

    /** Bindings built against the group's own options */
    private MapPropertyBinding mGroupOptionsBinding;

    /**
     * Constructs a new GroupOptionsEditorUI instance.
     *
     * @param pProperty the property which hold the group instance to use to bind to
     * @param pRecorder the recorder to use for loading resources
	 * @param pPropertyEditorFactory PropertyEditor factory
     */
    public GroupOptionsEditorUI(
    		final Property<? extends Element> pProperty, 
    		final ResourceRecorder pRecorder, 
    		final PropertyEditorFactory pPropertyEditorFactory) {

        super(pProperty, pRecorder, pPropertyEditorFactory);

        // Must run before SwingHelper.initialize, because getOptionsDescriptor reads
        // mGroupOptionsBinding without a null check.
        createGroupOptionsBinding();

        SwingHelper.initialize(this);

    }

    protected void createGroupOptionsBinding() {
        // The property must hold a Group. Any other element throws ClassCastException.
        final Group group = (Group) mProperty.getValue();
        mGroupOptionsBinding = createFakeMapPropertyBinding(mProperty, group.getDescriptor().getOptionsDescriptor());
    }

    @Override
    public void initCommands() {

    }

    @Override
    protected Map<String, AbstractPropertyBinding> getOptionsDescriptor() {
        // Area options come first, then group options. A group option with the same name replaces
        // the area binding but keeps its position.
        final Map<String, AbstractPropertyBinding> oops =  new LinkedHashMap<String, AbstractPropertyBinding>();
        final MapPropertyBinding areaOptionsBinding = getAreaOptionsBinding();
        if(areaOptionsBinding != null) {
            for (final AbstractPropertyBinding binding : areaOptionsBinding.getChildBindings()) {
                oops.put(binding.getPropertyDescriptor().getName(), binding);
            }
        }
        for (final AbstractPropertyBinding binding : mGroupOptionsBinding.getChildBindings()) {
            oops.put(binding.getPropertyDescriptor().getName(), binding);
        }
        return oops;
    }

    /**
     * Initializes the models and recreates the group options binding.
     */
    @Override
    public void initModels() {
        super.initModels();
        // super.initModels still sees the binding made in the constructor. The replacement built
        // here is the one used by initLayout and initState.
        createGroupOptionsBinding();
    }

    /**
     * Returns the group specific options
     * @return the group option binding
     * @see #getAreaOptionsBinding()
     */
    public MapPropertyBinding getGroupOptionsBinding() {
        return mGroupOptionsBinding;
    }

    /**
     * Binds the inherited options and the group's own options
     */
    @Override
    public void initState() {
        super.initState();
        // Binds the group's own options map, separate from the area options bound in
        // super.initState.
        if(mGroupOptionsBinding != null) {
            final Group bean = (Group) mProperty.getValue();
            mGroupOptionsBinding.bind(bean.getOptions());
        }
    }

}
