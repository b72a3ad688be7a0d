// Stand-in for the XMLmind spell checker's SpellException.
package com.xmlmind.spellcheck.engine;

public class SpellException extends Exception {

    public SpellException(String pMessage) {
        super(pMessage);
    }
}
