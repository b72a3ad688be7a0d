/*
 * Edits a date/time property as a read-only text view of the value plus a small button that opens
 * a popup holding a DateTimeEditorUI. The button's action is enabled only while the binding is
 * bound and not read-only; binding updates and changes of the readOnly property re-check this, and
 * binding updates also recolor the label by validity and modification. Each time the popup is
 * shown the editor inside is synced, and the popup is placed under the text view, pulled up and
 * left to stay inside the window. initCommands must precede initComponents, which must precede
 * initListeners and initLayout, since each uses objects the earlier one creates.
 */
package com.drasatia.studio.core.editors.metadata;

import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.core.editors.PropertyAsReadOnlyTextPropertyEditorUI;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.dialog.PopupDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * The {@link TimeMetadataUI} is the metadata UI responsible for the editing of a date/time property
 * such as the activation date. It shows the date/time as read-only text together with a
 * {@link JButton} that opens the date/time picker in a popup.
 */
public class TimeMetadataUI
    implements DecorableMetadataUI
{

    private static final Color LABEL_FRONT_COLOR = new Color(102, 102, 102);

    /**
     * Parent of the child recorders for the read-only view and the popup editor; dispose empties
     * it unless it is already disposed.
     */
    private final ResourceRecorder mResourceRecorder;
    private JLabel mLabel;
    private final AbstractPropertyBinding mBinding;
    /**
     * Built from mShowPopupAction, so its enabled state follows the action.
     */
    private JButton mDateTImeControlButton;
    private PopupDialog mDateTimeEditorPopup;
    private PropertyEditorUI mPropertyEditorUI;
    private DateTimeEditorUI mDateTimeEditorUI;
    private BindingListener<Object> mBindingListener;
    private PropertyChangeListener mPropertyChangeListener;
    private ComponentListener mPopupListener;
    private ShowPopupAction mShowPopupAction;

    public TimeMetadataUI(AbstractPropertyBinding pBinding, ResourceRecorder pResourceRecorder)
    {
        mBinding = pBinding;
        mResourceRecorder = pResourceRecorder;

        SwingHelper.initialize(this);
    }

    @Override
    public PropertyDescriptor getPropertyDescriptor()
    {
        return mBinding.getPropertyDescriptor();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractPropertyBinding getBinding()
    {
        return mBinding;
    }

    public void initModels()
    {
        // Read-only text view that getRootComponent returns and that the popup is positioned
        // against.
        mPropertyEditorUI = new PropertyAsReadOnlyTextPropertyEditorUI(mBinding, mResourceRecorder.createChild());
        mResourceRecorder.add(mPropertyEditorUI);
    }

    public void initCommands()
    {
        mShowPopupAction = new ShowPopupAction();
    }

    public void initComponents()
    {
        mLabel = new JLabel(mBinding.getPropertyDescriptor().getLabel() + ":");
        mLabel.setForeground(LABEL_FRONT_COLOR);
        mLabel.setHorizontalTextPosition(SwingConstants.LEADING);
        mLabel.setHorizontalAlignment(SwingConstants.LEADING);
        mLabel.setOpaque(false);

        mDateTimeEditorPopup = new PopupDialog();
        mDateTimeEditorUI = new DateTimeEditorUI(mResourceRecorder.createChild(), mBinding);
        final ComponentFactory factory = ComponentFactory.getInstance();
        // The action must already exist from initCommands.
        mDateTImeControlButton = factory.createButton(mShowPopupAction);
        // Border, fill and focus are removed so only the action's content shows, with a hand
        // cursor as a click hint.
        mDateTImeControlButton.setBorder(BorderFactory.createEmptyBorder());
        mDateTImeControlButton.setOpaque(false);
        mDateTImeControlButton.setFocusable(false);
        mDateTImeControlButton.setContentAreaFilled(false);
        mDateTImeControlButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    public void initListeners()
    {
        mBindingListener = new BindingListener<Object>() {
            public void bindingUpdated(BindingEvent<Object> pEvent)
            {
                setComponentState();
                // Red when the new state is invalid; otherwise blue for a modification and gray
                // for an unchanged value.
                mLabel.setForeground(pEvent.getNewState().isValid() ? pEvent.getNewState()
                        .isModification() ? Color.BLUE : LABEL_FRONT_COLOR
                        : Color.RED);
            }
        };
        mPropertyChangeListener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent pEvent)
            {
                setComponentState();
            }
        };
        mBinding.addBindingListener(mBindingListener);
        // Read-only can change without a binding event, so it is watched separately.
        mBinding.addPropertyChangeListener("readOnly",
                mPropertyChangeListener);

        mPopupListener = new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent pComponentEvent)
            {
                // Refreshes the popup's editor whenever the popup opens.
                mDateTimeEditorUI.syncDateTimeUI();
            }
        };
        mDateTimeEditorPopup.addComponentListener(mPopupListener);
    }

    public void initLayout()
    {
        mDateTimeEditorPopup.add(mDateTimeEditorUI.getRootComponent());
    }

    public void initState()
    {
        setComponentState();
    }

    private void setComponentState()
    {
        // Enabled only when the binding is bound and not read-only; the button follows through the
        // action.
        boolean isEnabled = mBinding.getState() != BindingState.UNBOUND
                && !mBinding.isReadOnly();
        mShowPopupAction.setEnabled(isEnabled);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JComponent getRootComponent()
    {
        return mPropertyEditorUI.getRootComponent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose()
    {
        // Removes the same listener objects added in initListeners before the recorder is emptied.
        mBinding.removeBindingListener(mBindingListener);
        mBinding.removePropertyChangeListener("readOnly",
                mPropertyChangeListener);
        mDateTimeEditorPopup.removeComponentListener(mPopupListener);
        if (!mResourceRecorder.isDisposed())
        {
            mResourceRecorder.disposeAll();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JLabel getLabel()
    {
        return mLabel;
    }

    @Override
    public JComponent getEditControl()
    {
        return mDateTImeControlButton;
    }

    private class ShowPopupAction
        extends StudioAction
    {
        public ShowPopupAction()
        {
            super("com.drasatia.studio.core.editors.metadata.TimeMetadataUI.ShowPopupAction");
        }

        @Override
        public void actionPerformed(ActionEvent pEvent)
        {
            // A click while the popup is open does nothing, so the popup is not moved.
            if (!mDateTimeEditorPopup.isVisible())
            {
                JComponent component = mPropertyEditorUI.getRootComponent();
                Point location = getPopupLocation(component, mDateTimeEditorPopup);
                mDateTimeEditorPopup.show(component, location.x, location.y);
            }
        }
    }

    /**
     * Get the location, relative to the invoker, at which the popup is shown: just underneath the
     * invoker, moved up and left where needed so the popup stays inside the invoker's window.
     *
     * @param pInvoker The component the popup is shown for.
     * @param pPopup The popup.
     * @return The popup location in the invoker's coordinate space.
     */
    private static Point getPopupLocation(Component pInvoker, PopupDialog pPopup)
    {
        // try to place the popup just underneath the component
        Point location = new Point(0, pInvoker.getHeight());

        // Screen position of the invoker, compared against the window bounds, which are also in
        // screen coordinates.
        Point invokerLocationOnScreen = pInvoker.getLocationOnScreen();

        // get the mainframe or dialog
        Window window = (Window) SwingHelper.getAncestorOfClass(Window.class, pInvoker);
        Rectangle mainframeBounds = window.getBounds();

        Dimension popupSize = pPopup.getPreferredSize();

        // Only pulls left, never right. Example: window at x 0 and 1000 wide, invoker at screen x
        // 900, popup 200 wide: min(0, 1000 - 1100) = -100, so the popup's right edge meets the
        // window's right edge.
        location.x = Math.min(location.x, (mainframeBounds.x + mainframeBounds.width)
                - (invokerLocationOnScreen.x + popupSize.width));
        // Same for height: window at y 0 and 800 high, invoker at screen y 700 and 20 high, popup
        // 150 high: min(20, 800 - 850) = -50, so the popup starts 50 above the invoker's top and
        // ends at the window's bottom.
        location.y = Math.min(location.y, (mainframeBounds.y + mainframeBounds.height)
                - (invokerLocationOnScreen.y + popupSize.height));

        return location;
    }

}
