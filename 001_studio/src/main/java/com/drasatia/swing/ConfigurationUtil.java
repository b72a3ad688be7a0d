package com.drasatia.swing;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.ResourceMap;

/**
 * Configures actions from resources. For a base name <code>b</code> the keys are
 * <code>b.Action.text</code> (the name, "&amp;" marking the mnemonic), <code>b.Action.shortDescription</code>,
 * <code>b.Action.accelerator</code> (a {@link KeyStroke} string) and <code>b.Action.icon</code>.
 * A property whose key is absent is left as it is.
 */
public final class ConfigurationUtil {

    private ConfigurationUtil() {
    }

    public static void configureAction(Action pAction, String pBaseName, ResourceMap pResourceMap) {
        // An empty base name or a missing resource map configures nothing, and the action keeps
        // every value it has.
        if (StringUtils.isEmpty(pBaseName) || pResourceMap == null) {
            return;
        }
        final String prefix = pBaseName + ".Action.";

        final String text = pResourceMap.getString(prefix + "text");
        if (text != null) {
            configureAction(pAction, new TextWithMnemonic(text));
        }
        final String description = pResourceMap.getString(prefix + "shortDescription");
        if (description != null) {
            pAction.putValue(Action.SHORT_DESCRIPTION, description);
        }
        final KeyStroke accelerator = pResourceMap.getKeyStroke(prefix + "accelerator");
        if (accelerator != null) {
            pAction.putValue(Action.ACCELERATOR_KEY, accelerator);
        }
        final Icon icon = pResourceMap.getIcon(prefix + "icon");
        if (icon != null) {
            pAction.putValue(Action.SMALL_ICON, icon);
        }
    }

    /**
     * Sets the name and the mnemonic together. A negative mnemonic index means the text marks no
     * mnemonic.
     */
    public static void configureAction(Action pAction, TextWithMnemonic pText) {
        final int index = pText.getMnemonicIndex();
        // Without a mnemonic, both mnemonic keys are set to null, so a mnemonic from an earlier
        // text does not stay on the action.
        pAction.putValue(Action.MNEMONIC_KEY, index < 0 ? null : pText.getMnemonic());
        pAction.putValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY, index < 0 ? null : index);
        pAction.putValue(Action.NAME, pText.getText());
    }
}
