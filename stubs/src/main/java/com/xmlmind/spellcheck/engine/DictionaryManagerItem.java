// Stand-in for the XMLmind spell checker's DictionaryManagerItem: a language a dictionary is there for.
package com.xmlmind.spellcheck.engine;

public class DictionaryManagerItem {

    public String name;

    public DictionaryManagerItem(String pName) {
        name = pName;
    }
}
