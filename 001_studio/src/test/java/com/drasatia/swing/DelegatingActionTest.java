/*
 * Checks that a DelegatingAction finds its delegate by looking up its action-map key from the
 * permanent focus owner upward, only among components inside the owner it was given, and that it
 * takes on that delegate's enabled state. A private KeyboardFocusManager subclass sets the
 * permanent focus owner directly, so no window has to be shown. After each test the previous focus
 * manager is put back, because the current manager is process-wide.
 */
package com.drasatia.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

public class DelegatingActionTest {

    /**
     * setGlobalPermanentFocusOwner is protected in KeyboardFocusManager; this subclass makes it
     * callable from the test.
     */
    private static class FocusManager extends DefaultKeyboardFocusManager {
        void focus(Component pComponent) {
            setGlobalPermanentFocusOwner(pComponent);
        }
    }

    /**
     * Records the source at call time, because the test sees the same event object with its
     * original source again after forwarding.
     */
    private static class RecordingAction extends AbstractAction {
        final List<ActionEvent> mEvents = new ArrayList<ActionEvent>();
        final List<Object> mSources = new ArrayList<Object>();

        public void actionPerformed(ActionEvent pEvent) {
            mEvents.add(pEvent);
            mSources.add(pEvent.getSource());
        }
    }

    /**
     * Captured when the test instance is created, so restoreFocusManager can put back the manager
     * that was current before this test.
     */
    private final KeyboardFocusManager mOriginal = KeyboardFocusManager.getCurrentKeyboardFocusManager();

    @After
    public void restoreFocusManager() {
        KeyboardFocusManager.setCurrentKeyboardFocusManager(mOriginal);
    }

    @Test
    public void theActionForwardsToTheActionOfItsKeyWhereTheFocusIs() {
        final FocusManager focusManager = new FocusManager();
        KeyboardFocusManager.setCurrentKeyboardFocusManager(focusManager);

        final JPanel owner = new JPanel();
        final JPanel editor = new JPanel();
        final JTextField editorField = new JTextField();
        // A text field despite its name; it sits beside editor inside owner, so focus there finds
        // listAction instead of editorAction.
        final JTextField list = new JTextField();
        final JTextField outside = new JTextField();
        editor.add(editorField);
        owner.add(editor);
        owner.add(list);
        // outside has its own parent and is not under owner, so focus on it must give no delegate.
        new JPanel().add(outside);
        final RecordingAction editorAction = new RecordingAction();
        final RecordingAction listAction = new RecordingAction();
        listAction.setEnabled(false);
        editor.getActionMap().put("remove", editorAction);
        list.getActionMap().put("remove", listAction);

        // There is no focus owner yet, so there is no delegate and the action is disabled.
        final DelegatingAction action = new DelegatingAction("", "remove", owner);
        assertNull(action.getDelegate());
        assertFalse(action.isEnabled());

        // found in the action map of an ancestor of the focus owner
        focusManager.focus(editorField);
        assertSame(editorAction, action.getDelegate());
        assertTrue(action.isEnabled());
        final ActionEvent event = new ActionEvent("menu item", ActionEvent.ACTION_PERFORMED, "remove");
        action.actionPerformed(event);
        // the event itself (it may carry a parameter), as coming from where the delegate is registered
        assertSame(event, editorAction.mEvents.get(0));
        assertSame(editor, editorAction.mSources.get(0));
        // After forwarding, the caller's event carries its own source again.
        assertEquals("menu item", event.getSource());

        // follows the focus, and the enabled state of the delegate
        focusManager.focus(list);
        assertSame(listAction, action.getDelegate());
        assertFalse(action.isEnabled());
        // Enabling the delegate enables the delegating action as well, without any change of
        // focus.
        listAction.setEnabled(true);
        assertTrue(action.isEnabled());

        // nothing outside the owner
        focusManager.focus(outside);
        assertNull(action.getDelegate());
        assertFalse(action.isEnabled());
    }
}
