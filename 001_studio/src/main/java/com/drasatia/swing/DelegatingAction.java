package com.drasatia.swing;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * A global action (menu "Copy", "Delete", ...) that acts on whatever has the focus: it forwards to
 * the action registered under its action key in the action maps of the permanent focus owner and
 * its ancestors (up to the owner component, when one is given), and is enabled as that action is.
 * It follows every change of focus; {@link #updateDelegates()} makes all of them look again, e.g.
 * when an action map changes.
 */
public class DelegatingAction extends ConfiguredAction {

    private static final String FOCUS_PROPERTY = "permanentFocusOwner";

    private static final String ENABLED_PROPERTY = "enabled";

    /**
     * A weak set: an action referenced nowhere else drops out, and the shared static focus
     * listener does not keep it alive.
     */
    private static final Set<DelegatingAction> sInstances =
            Collections.newSetFromMap(new WeakHashMap<DelegatingAction, Boolean>());

    private static final PropertyChangeListener sFocusListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent pEvent) {
            updateDelegates();
        }
    };

    private final String mActionKey;

    private final Component mOwner;

    private final PropertyChangeListener mDelegateListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent pEvent) {
            // A null property name means several properties changed at once; such events are
            // ignored.
            if (pEvent.getPropertyName() != null) {
                syncProperties(pEvent.getPropertyName());
            }
        }
    };

    private Action mDelegate;

    private Component mDelegateComponent;

    /**
     * @param pResourceKey the base name of the resources of this action.
     * @param pActionKey the key of the actions to delegate to.
     * @param pOwner the component the focus must be in, or null for anywhere.
     */
    public DelegatingAction(String pResourceKey, String pActionKey, Component pOwner) {
        super(pResourceKey);
        mActionKey = pActionKey;
        mOwner = pOwner;

        final KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // One focus listener is shared by all instances and added only once, however many actions
        // are made.
        if (!Arrays.asList(focusManager.getPropertyChangeListeners(FOCUS_PROPERTY)).contains(sFocusListener)) {
            focusManager.addPropertyChangeListener(FOCUS_PROPERTY, sFocusListener);
        }
        sInstances.add(this);
        updateDelegate();
    }

    /**
     * Makes every delegating action look for its delegate again.
     */
    public static void updateDelegates() {
        // Copied first, so the weak set is not iterated while it may change.
        final List<DelegatingAction> instances = new ArrayList<DelegatingAction>(sInstances);
        for (DelegatingAction action : instances) {
            action.updateDelegate();
        }
    }

    /**
     * @return the action this action currently forwards to, or null.
     */
    public Action getDelegate() {
        return mDelegate;
    }

    public void actionPerformed(ActionEvent pEvent) {
        final Action delegate = mDelegate;
        // A disabled delegate is never performed, even when this action is invoked directly.
        if (delegate == null || !delegate.isEnabled()) {
            return;
        }
        // A direct call without an event gets a new event, with the delegate's component as source
        // and the action key as command.
        if (pEvent == null) {
            delegate.actionPerformed(new ActionEvent(mDelegateComponent, ActionEvent.ACTION_PERFORMED, mActionKey));
            return;
        }
        // The delegate sees the event as coming from the component it is registered for, as with a
        // key binding; the event itself is passed on since it may carry more (a parameter).
        final Object source = pEvent.getSource();
        pEvent.setSource(mDelegateComponent);
        try {
            delegate.actionPerformed(pEvent);
        } finally {
            // The source is restored even if the delegate throws, so other listeners of the same
            // event see the original source.
            pEvent.setSource(source);
        }
    }

    /**
     * Copies the given properties from the delegate ("enabled" sets the enabled state).
     *
     * @param pKeys the property keys.
     */
    protected void syncProperties(String... pKeys) {
        for (String key : pKeys) {
            if (ENABLED_PROPERTY.equals(key)) {
                // Without a delegate this action is disabled.
                setEnabled(mDelegate != null && mDelegate.isEnabled());
            } else {
                // Without a delegate any other key is cleared.
                putValue(key, mDelegate == null ? null : mDelegate.getValue(key));
            }
        }
    }

    private void updateDelegate() {
        Action delegate = null;
        Component delegateComponent = null;
        final Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
        if (focusOwner != null && (mOwner == null || SwingUtilities.isDescendingFrom(focusOwner, mOwner))) {
            // Walks up from the focus owner and stops at the first action found, or after checking
            // the owner component, so the nearest registration wins.
            for (Component c = focusOwner; c != null && delegate == null; c = c == mOwner ? null : c.getParent()) {
                if (c instanceof JComponent) {
                    final Action action = ((JComponent) c).getActionMap().get(mActionKey);
                    // Skips itself, so registering this action in an action map under its own key
                    // does not make it its own delegate.
                    if (action != null && action != this) {
                        delegate = action;
                        delegateComponent = c;
                    }
                }
            }
        }

        // The listener moves only when the delegate changes, so the same delegate is never
        // listened to twice.
        if (delegate != mDelegate) {
            if (mDelegate != null) {
                mDelegate.removePropertyChangeListener(mDelegateListener);
            }
            mDelegate = delegate;
            if (mDelegate != null) {
                mDelegate.addPropertyChangeListener(mDelegateListener);
            }
        }
        // Updated even when the delegate stays the same, since the same action may be registered
        // on another component.
        mDelegateComponent = delegateComponent;
        // Enabled and selected state are synced on every look, so a lost delegate leaves this
        // action disabled and unselected.
        syncProperties(ENABLED_PROPERTY, SELECTED_KEY);
    }
}
