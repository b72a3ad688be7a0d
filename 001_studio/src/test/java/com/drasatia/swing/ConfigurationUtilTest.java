/*
 * Checks how ConfigurationUtil.configureAction turns a TextWithMnemonic into an action's name,
 * mnemonic key and displayed mnemonic index.
 */
package com.drasatia.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.junit.Test;

public class ConfigurationUtilTest {

    @Test
    public void anAmpersandMarksTheMnemonicAndTwoStandForOne() {
        final Action action = new AbstractAction() {
            public void actionPerformed(ActionEvent pEvent) {
            }
        };
        // The single ampersand before a makes VK_A the mnemonic at index 5 of the shown name, and
        // the doubled ampersand becomes one literal ampersand.
        ConfigurationUtil.configureAction(action, new TextWithMnemonic("Save &as && close"));
        assertEquals("Save as & close", action.getValue(Action.NAME));
        assertEquals(KeyEvent.VK_A, action.getValue(Action.MNEMONIC_KEY));
        assertEquals(5, action.getValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY));

        ConfigurationUtil.configureAction(action, new TextWithMnemonic("R&&D"));
        assertEquals("R&D", action.getValue(Action.NAME));
        // With only an escaped ampersand there is no mnemonic, so no displayed index is set.
        assertNull(action.getValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY));
    }
}
