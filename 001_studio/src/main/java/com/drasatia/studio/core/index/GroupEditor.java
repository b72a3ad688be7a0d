/*
 * Edits a group element of the index page. On top of the area-defined options it binds three
 * targets: the group's descriptor, the property's options map and the group's own options map.
 * initModels creates the group options binding after the superclass models. initState then binds
 * all three bindings to the original property. getOptionBindings merges the inherited option
 * bindings with the group's own, and writeToImpl additionally writes the group's options into the
 * target group.
 */
package com.drasatia.studio.core.index;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorBuilder;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.Property;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.PropertyGroup;
import com.drasatia.domain.index.Group;
import com.drasatia.domain.index.GroupDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.binding.MapPropertyBinding;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.binding.Binding;

import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.undo.UndoManager;

/**
 * Implementation of a {@link NodeEditor} for group elements from the index page.
 */
public final class GroupEditor extends ElementEditor<Group>{

    /**
     * Bound to the group's own options map, as distinct from mOptionsBinding, which covers the
     * area-defined options stored on the property.
     */
    private MapPropertyBinding mGroupOptionsBinding;

    public GroupEditor(
    			final IndexPageTreeModel pIndexPageTreeModel, 
    			final Property<Group> pOriginalProperty, 
                final UndoManager pUndoManager, 
                final ResourceRecorder pResourceRecorder, 
                final PropertyEditorFactory pPropertyEditorFactory) {

    	super(pIndexPageTreeModel, pOriginalProperty, pUndoManager, pResourceRecorder, pPropertyEditorFactory);

    	// Runs last in the constructor, after the superclass has set mOriginalValue, which
    	// initModels and initState read.
    	SwingHelper.initialize(this);
    }

    /**
     * Inits the models, mainly for the privat group options descriptors.
     */
    @Override
    public void initModels() {
    	
        // The superclass models are built first. The group binding is then made against the
        // original property, using the options descriptor of the group descriptor.
        super.initModels();
        mGroupOptionsBinding = createFakeMapPropertyBinding(
        		mOriginalValue, 
        		mOriginalValue.getValue().getDescriptor().getOptionsDescriptor());
    }

    /**
     * Returns the content which bindings will be based on.
     */
    @Override
    protected ContentSummary createContent() {
        //The group descriptor
        final GroupDescriptor desc = mOriginalValue.getValue().getDescriptor();
        // The group's options descriptor becomes the single property of the content descriptor
        // built below. The link carries the group descriptor's label as its text.
        final MapPropertyDescriptor optPropDesc = desc.getOptionsDescriptor();

        //The ContentDescriptor with a dummy name
        final ContentDescriptor cd = new ContentDescriptorBuilder("dummy")
                .setLabel("dummay")
                .addPropertyGroup(new PropertyGroup("COM.DRASATIA.DEFAULT", Arrays.asList((PropertyDescriptor)optPropDesc)))
                .setTitleDescriptor(optPropDesc.getName())
                .toContentDescriptor();

        //The Link for the ContentSummary
        final Link link = new Link(
                URI.create("foo"), 
                "relation", 
                "text/html", 
                desc.getLabel());

        //Build and return the ContentSummary
        return new ContentSummary(cd, link);
    }

    /**
     * Returns the content bindings: group + private options + group options.
     */
    @Override
    protected Map<String, AbstractPropertyBinding> getOptionBindings() {
        // Copying into a LinkedHashMap keeps the superclass order and appends the group bindings
        // after it. A group option with the same name replaces the earlier binding but keeps that
        // earlier position. For example, with inherited a and b and group options b and c, the
        // result is a, b (the group's binding), c.
        final Map<String, AbstractPropertyBinding> bindings = new LinkedHashMap<String, AbstractPropertyBinding>(super.getOptionBindings());
        // Iterating the map binding yields its child bindings, keyed here by property name.
        for (final AbstractPropertyBinding binding : mGroupOptionsBinding) {
            bindings.put(binding.getPropertyDescriptor().getName(), binding);
        }
        return bindings;
    }
    
    public MapPropertyBinding getGroupOptionsBinding() {
    	return mGroupOptionsBinding;
    }

    @Override
    protected List<Binding> getAllBindings() {
        // The fixed order is root, area options and then group options; ElementEditor.writeTo uses
        // this list when no matching property is found.
        return Arrays.<Binding>asList(
                getRootBinding(), 
                mOptionsBinding, 
                mGroupOptionsBinding);
    }

    /**
     * Bind the data which was loaded from the server to the model.
     */
    @Override
    public void initState() {
    	super.initState();
        // The root binding takes the group descriptor, mOptionsBinding takes the property's
        // options, and the group binding takes the group's own options.
        getRootBinding().bind(mOriginalValue.getValue().getDescriptor());
        mOptionsBinding.bind(mOriginalValue.getOptions());
        mGroupOptionsBinding.bind(mOriginalValue.getValue().getOptions());
    }

    @Override
    protected Group copyElement(final Group pValue) {
        // Uses the Group copy constructor to build the element copy needed for undo.
        return new Group(pValue);
    }

    @Override
    protected void writeToImpl(
            final Group pGroup,
            final boolean pIgnoreInvalid) {
        super.writeToImpl(pGroup, pIgnoreInvalid);
        // After the superclass step, the group's own option values are written into the target
        // group's options map.
        mGroupOptionsBinding.writeTo(pGroup.getOptions(), pIgnoreInvalid);
    }
}
