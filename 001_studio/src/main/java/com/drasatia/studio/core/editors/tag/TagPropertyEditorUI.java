/*
 * Edits one tag as a single row holding a drag handle, the tag label, a rating bar for relevance
 * and a remove button. The binding's value and the rating bar are kept in step in both directions,
 * and the mIgnoreEvents flag stops one direction's update from echoing back through the other.
 * Changes to the selected, hover and drag-hover properties and to the binding's readOnly property
 * all go through one listener that recomputes enablement and visibility. The constructor stores
 * its three collaborators before handing the object to SwingHelper.initialize, and dispose
 * detaches the listeners and disposes everything in the resource recorder.
 */
package com.drasatia.studio.core.editors.tag;

import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.TagRelation;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.editors.VerticalDragHandleUI;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.RatingBar;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.UIManager;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.jdesktop.beans.AbstractBean;

/**
 * Property editor UI for Tags.
 */
final class TagPropertyEditorUI extends AbstractBean implements PropertyEditorUI {

    /**
     * Selected property.
     */
    private static final String SELECTED_PROPERTY = "selected";

    /**
     * Hover property.
     */
    private static final String HOVER_PROPERTY = "hover";

    /**
     * Drag hover property.
     */
    private static final String DRAG_HOVER_PROPERTY = "drag-hover";

    /**
     * Property which keeps state of the rating.
     */
    public static final String RATING_PROPERTY = "rating";

    /**
     * Binding.
     */
    private final AbstractPropertyBinding mBinding;

    /**
     * Remove tag action.
     */
    private final Action mRemoveTagAction;

    /**
     * Resource recorder; a collection of disposable objects and listeners.
     */
    private final ResourceRecorder mResourceRecorder;

    /**
     * Root panel.
     */
    private JPanel mRootPanel;

    /**
     * Label.
     */
    private JLabel mTagLabel;

    /**
     * Remove tag button.
     */
    private JButton mRemoveTagButton;

    /**
     * Selected.
     */
    private boolean mSelected = false;

    /**
     * Hover.
     */
    private boolean mHover = false;

    /**
     * Drag activated?
     */
    private boolean mDragActivated = false;

    /**
     * Ignore events?
     */
    private boolean mIgnoreEvents = false;

    /**
     * Rating bar.
     */
    private RatingBar mRatingBar;

    /**
     * Drag handle.
     */
    private VerticalDragHandleUI mDragHandleUI;

    /**
     * State listener.
     */
    private PropertyChangeListener mStateListener;

    /**
     * Binding listener.
     */
    private BindingListener<Object> mBindingListener;

    /**
     * Binding value listener.
     */
    private PropertyChangeListener mBindingValueListener;

    /**
     * Rating listener.
     */
    private PropertyChangeListener mRatingListener;

    /**
     * Create a new tag property editor UI.
     * @param pBinding tag binding.
     * @param pRemoveTagAction remove tag UI action.
     * @param pResourceRecorder resource recorder; a collection of disposable objects and
     *            listeners.
     */
    public TagPropertyEditorUI(AbstractPropertyBinding pBinding, Action pRemoveTagAction,
            ResourceRecorder pResourceRecorder) {
        // A null argument makes Validate throw IllegalArgumentException before any field is set.
        Validate.notNull(pBinding, "Binding may not be null");
        Validate.notNull(pRemoveTagAction, "RemoveTagAction may not be null");
        Validate.notNull(pResourceRecorder, "ResourceRecorder may not be null");
        mBinding = pBinding;
        mRemoveTagAction = pRemoveTagAction;
        mResourceRecorder = pResourceRecorder;
        // The init methods read mBinding, mRemoveTagAction and mResourceRecorder, so these fields
        // are assigned before this call.
        SwingHelper.initialize(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PropertyDescriptor getPropertyDescriptor() {
        return mBinding.getPropertyDescriptor();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractPropertyBinding getBinding() {
        return mBinding;
    }

    public void initModels() {
        // Do nothing
    }

    public void initCommands() {
        // Do nothing
    }

    public void initComponents() {
        mRootPanel = new JPanel();

        mTagLabel = new JLabel();

        mDragHandleUI = new VerticalDragHandleUI();

        // The button is built from the caller's remove action, whose SELECTED_KEY is later set
        // from mSelected in setComponentState.
        mRemoveTagButton = ComponentFactory.getInstance().createButton(mRemoveTagAction);

        // The rate level of this bar is what the tag relevance string is converted to and from
        // through TagRelevanceUtil.
        mRatingBar = new RatingBar(4, 5);
        mRatingBar.getRootComponent().setOpaque(false);

        // Register the drag handle so it gets disposed together with this editor.
        mResourceRecorder.add(mDragHandleUI);
    }

    public void initListeners() {
        // A binding update may change the binding state as well as the value, so both the shown
        // value and the enablement are refreshed.
        mBindingListener = new BindingListener<Object>() {

            public void bindingUpdated(BindingEvent<Object> pEvent) {
                setValueFromBinding();
                setComponentState();
            }
        };
        mBinding.addBindingListener(mBindingListener);

        mBindingValueListener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent pEvent) {
                setValueFromBinding();
            }
        };
        // Value changes only need redisplay, since they do not alter whether the editor is
        // enabled.
        mBinding.addPropertyChangeListener("value", mBindingValueListener);

        // If the user changes the rating level, keep track of this, while at the same
        // time making sure the underlying property value gets updated.
        mRatingListener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent pEvent) {
                // This runs on every rate change; setValueToBinding returns at once while
                // mIgnoreEvents is set, so a rate level pushed in by setValueFromBinding is not
                // written back.
                setValueToBinding();
                // RATING_PROPERTY is fired only for rate changes that did not come from
                // setValueFromBinding.
                if (!mIgnoreEvents) {
                    firePropertyChange(TagPropertyEditorUI.RATING_PROPERTY, //
                            pEvent.getOldValue(), pEvent.getNewValue());
                }
            }
        };
        mRatingBar.addPropertyChangeListener("rateValue", mRatingListener);

        // Mouse hover listener.
        SwingHelper.addMouseHoverListener(mRootPanel, HOVER_PROPERTY,
                new PropertyChangeListener() {

                    @Override
                    public void propertyChange(PropertyChangeEvent pEvent) {
                        setHover((Boolean) pEvent.getNewValue());
                    }
                });

        mStateListener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent pEvent) {
                setComponentState();
            }
        };
        // One listener serves four sources: the binding's readOnly flag and this bean's selected,
        // hover and drag-hover properties.
        mBinding.addPropertyChangeListener("readOnly", mStateListener);
        addPropertyChangeListener(SELECTED_PROPERTY, mStateListener);
        addPropertyChangeListener(HOVER_PROPERTY, mStateListener);
        addPropertyChangeListener(DRAG_HOVER_PROPERTY, mStateListener);
    }

    public void initLayout() {
        mRootPanel.setOpaque(false);

        mRemoveTagButton.setContentAreaFilled(false);
        mRemoveTagButton.setBorder(BorderFactory.createEmptyBorder());
        mRemoveTagButton.setOpaque(false);
        mRemoveTagButton.setFocusable(false);

        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.add(mRemoveTagButton);
        toolbar.setOpaque(false);

        CellConstraints cellConstraints = new CellConstraints();
        // Components sit in the odd columns 1, 3, 5 and 7, with the even columns as 2dlu gaps;
        // only the label column grows, and the single row is at least 16dlu high.
        mRootPanel.setLayout(new FormLayout("p, 2dlu, l:65dlu:g(.61), 2dlu, p, 2dlu, 10dlu, 2dlu",
                "c:max(16dlu;p)"));
        mRootPanel.add(mDragHandleUI.getRootComponent(), cellConstraints.xy(1, 1, "f, f"));
        mRootPanel.add(mTagLabel, cellConstraints.xy(3, 1));
        mRootPanel.add(mRatingBar.getRootComponent(), cellConstraints.xy(5, 1));
        mRootPanel.add(toolbar, cellConstraints.xy(7, 1));
    }

    public void initState() {
        setValueFromBinding();
        setComponentState();
    }

    @Override
    public JComponent getRootComponent() {
        return mRootPanel;
    }

    @Override
    public void dispose() {
        mBinding.removePropertyChangeListener(mStateListener);
        mBinding.removePropertyChangeListener(mBindingValueListener);
        mBinding.removeBindingListener(mBindingListener);
        mRatingBar.removePropertyChangeListener(mRatingListener);
        removePropertyChangeListener(mStateListener);

        // This disposes the drag handle that initComponents recorded.
        mResourceRecorder.disposeAll();
    }

    /**
     * Set drag activated.
     * @param pDragActivated drag activated.
     */
    public void setDragActivated(boolean pDragActivated) {
        // The old value is captured before assignment so listeners, including the state listener
        // that shows or hides the drag handle, receive both states.
        Boolean b = mDragActivated;
        mDragActivated = pDragActivated;
        firePropertyChange(DRAG_HOVER_PROPERTY, b, pDragActivated);
    }

    /**
     * Set selected.
     * @param pSelected selected.
     */
    public void setSelected(boolean pSelected) {
        Boolean b = mSelected;
        mSelected = pSelected;
        firePropertyChange(SELECTED_PROPERTY, b, pSelected);
    }

    /**
     * Set hover.
     * @param pHover hover.
     */
    private void setHover(boolean pHover) {
        Boolean b = mHover;
        mHover = pHover;
        firePropertyChange(HOVER_PROPERTY, b, pHover);
    }

    /**
     * Set value from binding.
     */
    private void setValueFromBinding() {
        // An unbound binding or a null value leaves the label and rating unchanged, and the guard
        // also stops re-entry while the editor itself is writing to the binding.
        if (mIgnoreEvents || mBinding.getState() == BindingState.UNBOUND
                || mBinding.getValue() == null) {
            return;
        }

        // Setting the rate level below fires a rateValue change; with this flag set, the rating
        // listener neither writes back to the binding nor fires RATING_PROPERTY.
        mIgnoreEvents = true;

        // Set binding value.
        TagRelation tag = (TagRelation) mBinding.getValue();

        String label = tag.getLabel();
        String title = tag.getTitle();
        // A blank or missing title falls back to the label, so the tooltip always shows some text
        // for the tag.
        String tooltip = StringUtils.isNotBlank(title) ? title : label;
        mTagLabel.setText(label);
        // Wrapping in html tags makes Swing render the tooltip text as HTML.
        mTagLabel.setToolTipText("<html>" + tooltip + "</html>");

        // For example a relevance of "0.5" becomes 50, then ceil(2.5) - 1 gives level 2; writing
        // level 2 back yields 3 * 0.2, formatted as "0.6", so a value need not survive a round
        // trip unchanged.
        int relevance = TagRelevanceUtil.convertToInteger(tag.getRelevance());
        mRatingBar.setRateLevel(relevance);

        mIgnoreEvents = false;
    }

    /**
     * Set value to binding.
     */
    private void setValueToBinding() {
        // A read-only or unbound binding is never written, even though the rating bar can still
        // report changes.
        if (mIgnoreEvents || mBinding.getState() == BindingState.UNBOUND
                || mBinding.isReadOnly()) {
            return;
        }

        // Get a copy of the original tag and replace its relevance.
        TagRelation value = (TagRelation) mBinding.getValue();
        // A new relation is built from the term, scheme and label instead of changing the
        // binding's current value, so the binding receives a different object.
        TagRelation tag = new TagRelation(value.getTerm(), value.getScheme(), value //
                .getLabel());

        String relevance = TagRelevanceUtil.convertToDouble(mRatingBar.getRateLevel());
        tag.setRelevance(relevance);

        // Update binding with changed value.
        mIgnoreEvents = true;
        mBinding.setValue(tag);
        mIgnoreEvents = false;
    }

    /**
     * Set component state - enablement etc.
     */
    private void setComponentState() {
        // The editor counts as enabled only when the binding is bound and not read-only; every
        // rule below depends on this.
        boolean enabled = (mBinding.getState() != BindingState.UNBOUND && !mBinding.isReadOnly());
        mRatingBar.setEnabled(enabled);
        mTagLabel.setEnabled(enabled);

        // Drag handle - background for handle area.
        mDragHandleUI.setHidden(!enabled || !mDragActivated);
        mDragHandleUI.setOpaque(enabled && mHover);
        // A null background lets the handle inherit its parent's colour once hover ends or the
        // editor is disabled.
        if (enabled && mHover) {
            mDragHandleUI.setBackground(UIManager.getColor("List.selectionBackground"));
        } else {
            mDragHandleUI.setBackground(null);
        }
        mDragHandleUI.setSelected(enabled && (mHover || mSelected));

        // The remove button appears only for an enabled editor that is hovered or selected.
        mRemoveTagButton.setVisible(enabled && (mHover || mSelected));

        // The action's selected state follows mSelected whether or not the editor is enabled.
        mRemoveTagAction.putValue(Action.SELECTED_KEY, mSelected);
    }
}
