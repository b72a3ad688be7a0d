package com.drasatia.studio.core.index;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Property;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.index.Teaser;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.SwingHelper;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.UndoManager;

/**
 * Implementation of a {@link NodeEditor} for teasers of the index page: edits the summary
 * fields of the teaser and the options its area gives it.
 */
public final class TeaserEditor extends ElementEditor<Teaser> {

    public TeaserEditor(
                final IndexPageTreeModel pIndexPageTreeModel,
                final Property<Teaser> pOriginalProperty,
                final UndoManager pUndoManager,
                final ResourceRecorder pResourceRecorder,
                final PropertyEditorFactory pPropertyEditorFactory) {

        super(pIndexPageTreeModel, pOriginalProperty, pUndoManager, pResourceRecorder, pPropertyEditorFactory);

        SwingHelper.initialize(this);
    }

    /**
     * The bindings work on the summary of the teaser itself.
     */
    @Override
    protected ContentSummary createContent() {
        // The teaser's own summary is returned, not a copy, so the bindings read the live fields
        // of the original teaser.
        return mOriginalValue.getValue().getSummary();
    }

    /**
     * The fields of the summary; content summary lists are not shown.
     */
    @Override
    protected List<PropertyDescriptor> createPropertyDescriptors() {
        // The order of the summary's descriptors is kept.
        final List<PropertyDescriptor> descriptors = new ArrayList<PropertyDescriptor>();
        for (final PropertyDescriptor descriptor : mContentSummary.getDescriptor()) {
            if (!ContentDescriptor.isContentSummaryList(descriptor)) {
                descriptors.add(descriptor);
            }
        }
        return descriptors;
    }

    @Override
    public void initState() {
        // The base state is set up first. Then the summary fields are bound to the summary, and
        // the options to the property's options rather than the element's.
        super.initState();
        getRootBinding().bind(mContentSummary);
        mOptionsBinding.bind(mOriginalValue.getOptions());
    }

    @Override
    protected Teaser copyElement(final Teaser pValue) {
        return new Teaser(pValue);
    }

    @Override
    protected void writeToImpl(
            final Teaser pTeaser,
            final boolean pIgnoreInvalid) {
        // The base fields are written first and then the summary fields. pIgnoreInvalid is passed
        // to both.
        super.writeToImpl(pTeaser, pIgnoreInvalid);
        getRootBinding().writeTo(pTeaser.getSummary(), pIgnoreInvalid);
    }
}
