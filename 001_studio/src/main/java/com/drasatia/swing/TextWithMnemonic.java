package com.drasatia.swing;

import java.awt.event.KeyEvent;

/**
 * A label text in which "&amp;" marks the mnemonic character and "&amp;&amp;" stands for a literal
 * "&amp;", e.g. "Save &amp;as" is shown as "Save as" with mnemonic "a".
 */
public class TextWithMnemonic {

    private final String mText;

    private final int mMnemonicIndex;

    public TextWithMnemonic(String pText) {
        StringBuilder text = new StringBuilder(pText.length());
        int mnemonicIndex = -1;
        for (int i = 0; i < pText.length(); i++) {
            char c = pText.charAt(i);
            // A trailing "&" has no character after it and is kept as a literal.
            if (c == '&' && i + 1 < pText.length()) {
                c = pText.charAt(++i);
                // Only the first marked character becomes the mnemonic; later markers are dropped,
                // but their characters are kept.
                if (c != '&' && mnemonicIndex < 0) {
                    // The index counts in the output text: "A&&B&c" becomes "A&Bc" with index 3.
                    mnemonicIndex = text.length();
                }
            }
            text.append(c);
        }
        mText = text.toString();
        mMnemonicIndex = mnemonicIndex;
    }

    /**
     * @return the text without mnemonic markers.
     */
    public String getText() {
        return mText;
    }

    /**
     * @return the index of the mnemonic character in {@link #getText()}, or -1 if there is none.
     */
    public int getMnemonicIndex() {
        return mMnemonicIndex;
    }

    /**
     * @return the key code of the mnemonic character, or 0 if there is none.
     */
    public int getMnemonic() {
        // The extended key code also covers characters that have no VK_ constant.
        return mMnemonicIndex < 0 ? 0 : KeyEvent.getExtendedKeyCodeForChar(mText.charAt(mMnemonicIndex));
    }
}
