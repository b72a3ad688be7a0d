// Stand-in for the XMLmind spell checker's EditableWord: a change to an editable dictionary; a type below
// 0 removes the word, any other adds it.
package com.xmlmind.spellcheck.engine;

public class EditableWord {

    public int type;
    public String word;
}
